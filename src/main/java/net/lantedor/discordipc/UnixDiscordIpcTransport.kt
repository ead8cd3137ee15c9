/*
 * Carries Discord IPC frames over a Unix domain socket that is connected during construction. Each
 * read takes a fixed-size header whose decoded length sizes the payload buffer. Writes are
 * serialized by a lock, while reads take no lock.
 */
package net.lantedor.discordipc

import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class UnixDiscordIpcTransport(path: Path) : DiscordIpcTransport {

    private val closed = AtomicBoolean()
    private val writeLock = ReentrantLock()
    private val channel: SocketChannel

    init {
        channel = SocketChannel.open(StandardProtocolFamily.UNIX)
        channel.connect(UnixDomainSocketAddress.of(path))
        channel.configureBlocking(true)
    }

    /**
     * Turns false once close has run, or once the socket is no longer open or connected. The write
     * path checks this before sending.
     */
    override val isOpen: Boolean
        get() = !closed.get() && channel.isOpen && channel.isConnected

    override fun read(): DiscordIpcFrame {
        val header = ByteBuffer.allocate(DiscordIpcFrame.HEADER_SIZE)
        channel.readFully(header)
        // flip switches the filled buffer from writing to reading, so decoding starts at its first
        // byte. The payload buffer is flipped the same way.
        val (opcode, payloadLength) = DiscordIpcFrame.decodeHeader(header.flip())
        val payload = ByteBuffer.allocate(payloadLength)
        channel.readFully(payload)
        return DiscordIpcFrame.decode(opcode, payload.flip())
    }

    override fun write(frame: DiscordIpcFrame) {
        writeLock.withLock {
            ensureOpen()
            channel.writeFully(frame.encode())
        }
    }

    override fun close() {
        // compareAndSet lets only the first close call close the channel. Later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            channel.close()
        }
    }

    private fun ensureOpen() {
        if (!isOpen) {
            throw IOException("Discord IPC transport is closed")
        }
    }
}
