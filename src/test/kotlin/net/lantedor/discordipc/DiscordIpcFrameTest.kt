/*
 * Checks DiscordIpcFrame's wire format and the values it refuses. A frame is an 8-byte
 * little-endian header, opcode then payload length, followed by the UTF-8 JSON payload.
 */
package net.lantedor.discordipc

import com.google.gson.JsonObject
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.lantedor.discordipc.DiscordIpcFrame.Opcode
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DiscordIpcFrameTest {
    private fun header(opcode: Int, length: Int) =
        ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(opcode).putInt(length).flip()

    @Test
    fun `encode writes a little-endian header and decode reads it back`() {
        val frame = DiscordIpcFrame(Opcode.PING, JsonObject().apply { addProperty("n", 1) })

        val encoded = frame.encode()

        val bytes = ByteArray(encoded.remaining()).also { encoded.duplicate().get(it) }
        // Opcode 3 for PING, then length 7 for the seven bytes of {"n":1}, each written as four
        // bytes lowest first.
        assertArrayEquals(byteArrayOf(3, 0, 0, 0, 7, 0, 0, 0) + """{"n":1}""".toByteArray(), bytes)
        val (opcode, size) = DiscordIpcFrame.decodeHeader(encoded.slice(0, 8))
        // slice() leaves encoded's position alone, so position(8) and limit(8 + size) then select
        // just the payload.
        assertEquals(frame, DiscordIpcFrame.decode(opcode, encoded.position(8).limit(8 + size)))
    }

    @Test
    fun `bad headers and payloads are refused`() {
        // Opcode 5, a negative length and a length one past MAX_PAYLOAD_SIZE are all refused by
        // decodeHeader alone.
        assertThrows<IOException> { DiscordIpcFrame.decodeHeader(header(5, 0)) }
        assertThrows<IOException> { DiscordIpcFrame.decodeHeader(header(1, -1)) }
        assertThrows<IOException> { DiscordIpcFrame.decodeHeader(header(1, DiscordIpcFrame.MAX_PAYLOAD_SIZE + 1)) }
        // Truncated JSON and a JSON array both fail as IOException, since the payload must be one
        // whole JSON object.
        assertThrows<IOException> { DiscordIpcFrame.decode(Opcode.FRAME, ByteBuffer.wrap("{".toByteArray())) }
        assertThrows<IOException> { DiscordIpcFrame.decode(Opcode.FRAME, ByteBuffer.wrap("[1]".toByteArray())) }
        val oversized = JsonObject().apply { addProperty("data", "x".repeat(DiscordIpcFrame.MAX_PAYLOAD_SIZE)) }
        // An oversized payload fails on encode with IllegalArgumentException, not IOException.
        assertThrows<IllegalArgumentException> { DiscordIpcFrame(Opcode.FRAME, oversized).encode() }
    }
}
