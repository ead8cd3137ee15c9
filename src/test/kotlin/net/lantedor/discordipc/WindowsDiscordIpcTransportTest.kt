/*
 * Checks WindowsDiscordIpcTransport against a plain file: it reads back a frame written there with
 * encode() and refuses writes after close().
 */
package net.lantedor.discordipc

import com.google.gson.JsonObject
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** No named pipe exists here, so a regular file holding an encoded frame stands in for one. */
class WindowsDiscordIpcTransportTest {
    @Test
    fun `reads a whole frame and refuses writes once closed`(@TempDir dir: Path) {
        val frame = DiscordIpcFrame(DiscordIpcFrame.Opcode.FRAME, JsonObject().apply { addProperty("evt", "READY") })
        val file = Files.createFile(dir.resolve("pipe"))
        // The writing channel is closed before the transport opens the file, so the whole frame is
        // already there to read.
        FileChannel.open(file, StandardOpenOption.WRITE).use { it.writeFully(frame.encode()) }
        val transport = WindowsDiscordIpcTransport(file)

        // read() parses the header and payload into a frame equal to the one written.
        assertEquals(frame, transport.read())
        transport.close()

        assertThrows<IOException> { transport.write(frame) }
    }
}
