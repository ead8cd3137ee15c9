package net.lantedor.discordipc

import java.io.Closeable
import java.nio.file.Path

/** Connection to a Discord IPC endpoint that exchanges whole frames. */
internal interface DiscordIpcTransport : Closeable {
    val isOpen: Boolean

    /** Blocks until the next complete IPC frame can be read. */
    fun read(): DiscordIpcFrame

    /** Writes the complete frame. */
    fun write(frame: DiscordIpcFrame)

    /**
     * A single abstract method, so a lambda can serve as the factory.
     */
    fun interface Factory {
        fun open(path: Path): DiscordIpcTransport
    }
}
