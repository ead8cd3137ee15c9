package net.lantedor.discordipc

import java.util.Locale

/** Coarse platform family used to pick the IPC pipe layout. */
enum class DiscordIpcPlatform {
    WINDOWS,
    UNIX,

    /** Neither Windows, macOS nor Linux. */
    UNSUPPORTED;

    companion object {
        @JvmStatic
        fun current(): DiscordIpcPlatform {
            // Locale.ROOT keeps the match independent of the default locale's case rules.
            val osName = System.getProperty("os.name").lowercase(Locale.ROOT)
            return when {
                // macOS and Linux share the unix socket layout. Checked before "win", which
                // "darwin" contains.
                osName.contains("mac") || osName.contains("darwin") || osName.contains("linux") -> UNIX
                osName.contains("win") -> WINDOWS
                else -> UNSUPPORTED
            }
        }
    }
}
