@file:JvmName("DiscordIpcTransportKt")

package net.lantedor.discordipc

import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.channels.ReadableByteChannel
import java.nio.channels.WritableByteChannel

/**
 * Channel reads are not guaranteed to fill the requested buffer, and the frame
 * boundary is recovered from the length prefix, so every read must gather its
 * bytes until the target buffer is full.
 */
internal fun ReadableByteChannel.readFully(buffer: ByteBuffer) {
    while (buffer.hasRemaining()) {
        // A negative count means end of stream. A zero-byte read simply loops again.
        if (read(buffer) < 0) {
            throw EOFException("Discord IPC channel closed before the frame was complete")
        }
    }
}

internal fun WritableByteChannel.writeFully(buffer: ByteBuffer) {
    while (buffer.hasRemaining()) {
        // A single write may take only part of the buffer, so this loops until nothing remains.
        write(buffer)
    }
}
