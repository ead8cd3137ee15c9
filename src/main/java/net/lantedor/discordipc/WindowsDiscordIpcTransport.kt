/*
 * Carries Discord IPC frames over a path that is opened as a file channel for both reading and
 * writing. Reads poll the channel size every 50 ms until bytes appear, then fill a header buffer
 * and a payload buffer sized by the decoded header. Writes are serialized by a lock, and a polling
 * read that sees close has run fails with EOFException.
 */
package net.lantedor.discordipc

import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.EnumSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class WindowsDiscordIpcTransport(path: Path) : DiscordIpcTransport {

    private val closed = AtomicBoolean()
    private val writeLock = ReentrantLock()
    private val channel: FileChannel = FileChannel.open(path, READ_WRITE_OPTIONS)

    /**
     * Only the closed flag counts here, so a channel that failed without close being called still
     * reports open.
     */
    override val isOpen: Boolean
        get() = !closed.get()

    override fun read(): DiscordIpcFrame {
        val header = ByteBuffer.allocate(DiscordIpcFrame.HEADER_SIZE)
        readFully(header)
        val (opcode, payloadLength) = DiscordIpcFrame.decodeHeader(header.flip())
        val payload = ByteBuffer.allocate(payloadLength)
        readFully(payload)
        return DiscordIpcFrame.decode(opcode, payload.flip())
    }

    override fun write(frame: DiscordIpcFrame) {
        writeLock.withLock {
            ensureOpen()
            channel.writeFully(frame.encode())
        }
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            channel.close()
        }
    }

    private fun ensureOpen() {
        if (closed.get()) {
            throw IOException("Discord IPC transport is closed")
        }
    }

    /*
     * Polls the pipe until data is available, then reads until the buffer
     * is full or the transport is closed.
     */
    private fun readFully(buffer: ByteBuffer) {
        while (buffer.hasRemaining()) {
            // A size of zero is taken to mean no bytes are waiting. The thread sleeps 50 ms at a
            // time, so close is noticed within one interval.
            while (!closed.get() && channel.size() == 0L) {
                try {
                    Thread.sleep(POLL_INTERVAL_MS)
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag that catching the exception cleared, so callers
                    // still see it.
                    Thread.currentThread().interrupt()
                    throw InterruptedIOException("Discord IPC read interrupted")
                }
            }

            if (closed.get()) {
                throw EOFException("Discord IPC transport is closed")
            }

            // A negative count means end of stream. A short read leaves bytes remaining, so the
            // outer loop polls again.
            if (channel.read(buffer) < 0) {
                throw EOFException("Discord IPC pipe closed before the frame was complete")
            }
        }
    }

    private companion object {
        const val POLL_INTERVAL_MS = 50L

        private val READ_WRITE_OPTIONS = EnumSet.of(StandardOpenOption.READ, StandardOpenOption.WRITE)
    }
}
