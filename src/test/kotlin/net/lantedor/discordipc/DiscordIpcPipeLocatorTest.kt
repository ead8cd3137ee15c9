/*
 * Checks the candidate IPC paths that DiscordIpcPipeLocator.locate returns for each platform,
 * given an environment map and a folder-exists check.
 */
package net.lantedor.discordipc

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DiscordIpcPipeLocatorTest {
    @Test
    fun `unix roots are ordered, de-duplicated and end with tmp`() {
        // TMP repeats TMPDIR with a trailing slash and TEMP is blank, so neither adds a folder.
        val environment =
            mapOf("XDG_RUNTIME_DIR" to "/run/user/1", "TMPDIR" to "/var/tmp", "TMP" to "/var/tmp/", "TEMP" to " ")
        val sandbox = Path.of("/var/tmp/app/com.discordapp.Discord")

        val candidates =
            DiscordIpcPipeLocator.locate(DiscordIpcPlatform.UNIX, environment, "/run/user/1") { it == sandbox }

        val directories = listOf("/run/user/1", "/var/tmp", sandbox.toString(), "/tmp")
        // Four folders times ten names, discord-ipc-0 to discord-ipc-9, gives 40 paths, folder by
        // folder.
        assertEquals(directories.flatMap { directory -> (0..9).map { "$directory/discord-ipc-$it" } }, candidates)
    }

    @Test
    fun `windows has ten pipes and unsupported none`() {
        // Even with an empty environment, Windows gives ten fixed pipe names; UNSUPPORTED gives
        // none.
        val windows = DiscordIpcPipeLocator.locate(DiscordIpcPlatform.WINDOWS, emptyMap(), null) { true }
        val unsupported = DiscordIpcPipeLocator.locate(DiscordIpcPlatform.UNSUPPORTED, emptyMap(), "/tmp") { true }

        assertEquals((0..9).map { """\\.\pipe\discord-ipc-$it""" }, windows)
        assertEquals(emptyList<String>(), unsupported)
    }
}
