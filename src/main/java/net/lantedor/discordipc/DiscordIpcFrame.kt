/*
 * Converts Discord IPC frames to and from bytes: an 8-byte little-endian header holding the opcode
 * and the payload length, followed by a UTF-8 JSON object. encode builds the whole datagram in one
 * buffer. Reading takes two steps: decodeHeader checks the header and returns the payload size,
 * then decode parses the payload bytes it is given.
 */
package net.lantedor.discordipc

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Discord IPC datagram: an opcode and its JSON payload.
 */
data class DiscordIpcFrame(val opcode: Opcode, val payload: JsonObject) {

    enum class Opcode(val value: Int) {
        HANDSHAKE(0), FRAME(1), CLOSE(2), PING(3), PONG(4);

        companion object {
            @JvmStatic
            @Throws(IOException::class)
            fun fromValue(value: Int): Opcode =
                entries.firstOrNull { it.value == value }
                    ?: throw IOException("Unknown Discord IPC opcode: $value")
        }
    }

    fun encode(): ByteBuffer {
        val encodedPayload = payload.toString().toByteArray(Charsets.UTF_8)
        // The limit of 1,048,576 applies to the UTF-8 byte count, not to the character count.
        require(encodedPayload.size <= MAX_PAYLOAD_SIZE) {
            "Discord IPC payload exceeds the $MAX_PAYLOAD_SIZE byte limit"
        }
        // Header: opcode and payload length, both little-endian
        return ByteBuffer.allocate(HEADER_SIZE + encodedPayload.size)
            .order(ByteOrder.LITTLE_ENDIAN).apply {
                // After the three puts, flip sets the position back to 0 and the limit to 8 + n,
                // so the buffer is ready to be written out.
                putInt(opcode.value)
                putInt(encodedPayload.size)
                put(encodedPayload)
            }.flip()
    }

    data class Header(val opcode: Opcode, val payloadSize: Int)

    companion object {
        const val HEADER_SIZE = 8

        const val MAX_PAYLOAD_SIZE = 1024 * 1024

        @JvmStatic
        fun decodeHeader(header: ByteBuffer): Header {
            require(header.remaining() == HEADER_SIZE) {
                "Discord IPC header must contain $HEADER_SIZE bytes"
            }
            // This changes the byte order of the caller's buffer.
            header.order(ByteOrder.LITTLE_ENDIAN)
            val opcode = Opcode.fromValue(header.int)
            val payloadSize = header.int
            // The size is read as a signed int, so bytes FF FF FF FF give -1, which is rejected
            // here.
            if (payloadSize < 0 || payloadSize > MAX_PAYLOAD_SIZE) {
                throw IOException("Invalid Discord IPC payload size: $payloadSize")
            }
            return Header(opcode, payloadSize)
        }

        @JvmStatic
        fun decode(opcode: Opcode, payload: ByteBuffer): DiscordIpcFrame {
            // This consumes every remaining byte and moves the position up to the limit.
            val bytes = ByteArray(payload.remaining())
            payload.get(bytes)
            val payloadJson = try {
                // Malformed JSON, or valid JSON that is not an object, throws a RuntimeException,
                // which is rethrown as an IOException.
                JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
            } catch (exception: RuntimeException) {
                throw IOException("Invalid Discord IPC JSON payload", exception)
            }
            return DiscordIpcFrame(opcode, payloadJson)
        }
    }
}
