/*
 * Checks how DiscordIpcPlatform.current() maps the os.name system property. Windows maps to
 * WINDOWS, Mac and Linux names map to UNIX, and FreeBSD maps to UNSUPPORTED.
 */
package net.lantedor.discordipc

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DiscordIpcPlatformTest {
    @Test
    fun `current maps os names to platforms`() {
        // os.name is changed for the whole JVM, so it is saved here and restored in finally, even
        // when an assertion fails.
        val original = System.getProperty("os.name")
        try {
            val platforms = listOf("Windows 11", "Mac OS X", "Darwin", "Linux", "FreeBSD").associateWith {
                System.setProperty("os.name", it)
                DiscordIpcPlatform.current()
            }

            val unix = DiscordIpcPlatform.UNIX
            val expected = mapOf(
                "Windows 11" to DiscordIpcPlatform.WINDOWS, "Mac OS X" to unix, "Darwin" to unix, "Linux" to unix,
                "FreeBSD" to DiscordIpcPlatform.UNSUPPORTED,
            )
            assertEquals(expected, platforms)
        } finally {
            System.setProperty("os.name", original)
        }
    }
}
