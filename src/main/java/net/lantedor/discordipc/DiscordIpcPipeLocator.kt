package net.lantedor.discordipc

import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.util.function.Predicate

/**
 * Resolves where the Discord desktop client exposes its IPC endpoints.
 *
 * Candidate order:
 *   unix  → $XDG_RUNTIME_DIR, $TMPDIR, $TMP, $TEMP, java.io.tmpdir, /tmp
 *           each followed by its existing sandboxed-install subdirectories (snap, flatpak);
 *           within each root, discord-ipc-0 … discord-ipc-9.
 *   win32 → \\.\pipe\discord-ipc-0 … discord-ipc-9.
 *
 * Candidates are filesystem paths on unix and named pipes on Windows.
 */
object DiscordIpcPipeLocator {

    /** Environment variables consulted for the IPC root, in priority order. */
    private val environmentVariables = arrayOf("XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP")

    /** Sandboxed Discord installs that nest the IPC directory below a root. */
    private val sandboxSubdirectories = arrayOf("snap.discord", "app/com.discordapp.Discord")

    /**
     * Ten endpoints per directory, indices 0 through 9.
     */
    private const val MAX_PIPE_COUNT = 10

    fun locate(platform: DiscordIpcPlatform = DiscordIpcPlatform.current()): List<String> =
        locate(platform, System.getenv(), System.getProperty("java.io.tmpdir"), Files::isDirectory)

    /** Variant with injectable environment, temporary directory and directory check. */
    internal fun locate(
        platform: DiscordIpcPlatform,
        environment: Map<String, String>,
        javaTemporaryDirectory: String?,
        isDirectory: Predicate<Path>
    ): List<String> = when (platform) {
        DiscordIpcPlatform.WINDOWS -> {
            val pipes = ArrayList<String>(MAX_PIPE_COUNT)
            for (index in 0 until MAX_PIPE_COUNT) {
                // After Kotlin escaping this is \\.\pipe\discord-ipc-N.
                pipes.add("\\\\.\\pipe\\discord-ipc-$index")
            }
            pipes
        }
        DiscordIpcPlatform.UNIX -> locateUnix(environment, javaTemporaryDirectory, isDirectory)
        // An empty list means there are no candidates to try.
        DiscordIpcPlatform.UNSUPPORTED -> emptyList()
    }

    private fun locateUnix(
        environment: Map<String, String>,
        javaTemporaryDirectory: String?,
        isDirectory: Predicate<Path>
    ): List<String> {
        // Ordered and de-duplicated: an environment value may equal java.io.tmpdir.
        val roots = LinkedHashSet<Path>()
        for (variable in environmentVariables) {
            // Unset, blank or unparseable values are skipped, so a missing variable never adds a
            // root.
            toPathOrNull(environment[variable])?.let(roots::add)
        }
        toPathOrNull(javaTemporaryDirectory)?.let(roots::add)
        // /tmp is always the last root, even when no variable or property is set.
        roots.add(Path.of("/tmp"))

        // Every root is kept; its sandbox subdirectories are added only where they exist.
        val ipcDirectories = LinkedHashSet<Path>()
        for (root in roots) {
            // The root goes in before its sandbox subdirectories, so a socket directly in the root
            // is tried first.
            ipcDirectories.add(root)
            for (subdirectory in sandboxSubdirectories) {
                val sandboxRoot = root.resolve(subdirectory)
                if (isDirectory.test(sandboxRoot)) {
                    ipcDirectories.add(sandboxRoot)
                }
            }
        }

        // Example: /tmp as the only root plus both sandbox subdirectories present gives 3 × 10 =
        // 30 candidates.
        val candidates = ArrayList<String>()
        for (directory in ipcDirectories) {
            for (index in 0 until MAX_PIPE_COUNT) {
                candidates.add(directory.resolve("discord-ipc-$index").toString())
            }
        }
        return candidates
    }

    private fun toPathOrNull(value: String?): Path? {
        if (value.isNullOrBlank()) {
            return null
        }
        return try {
            // Relative values resolve against the working directory. Normalizing lets equal
            // directories collapse in the set.
            Path.of(value).toAbsolutePath().normalize()
        } catch (exception: InvalidPathException) {
            null
        }
    }
}
