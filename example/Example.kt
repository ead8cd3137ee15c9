/*
 * Runs the library from the command line. It connects, publishes a lobby activity and then a match
 * activity, and sends that same match activity a second time. It then prints the client's state.
 * Both activities share one start time and one button. `use` closes the client when the block
 * ends, and a NoDiscordClientException is printed with its cause instead of leaving main.
 */
package net.lantedor.discordipc.example

import java.time.Instant
import net.lantedor.discordipc.DiscordActivity
import net.lantedor.discordipc.DiscordIpcClient
import net.lantedor.discordipc.NoDiscordClientException

/** Publishes two activities with the application id given as the first argument, then closes. */
fun main(args: Array<String>) {
    // A missing or non-numeric first argument gives null here, so requireNotNull throws
    // IllegalArgumentException with the usage text: "abc" fails, while "123" gives 123L.
    val applicationId = requireNotNull(args.firstOrNull()?.toLongOrNull()) { "Usage: Example <application id>" }
    try {
        DiscordIpcClient(applicationId).use { client ->
            client.connect()
            // One instant is shared, so both activities carry the same start timestamp and differ
            // only in state, details and large image.
            val started = Instant.now()
            val website = DiscordActivity.Button("Website", "https://example.com")
            client.sendActivity(
                DiscordActivity(
                    state = "In the lobby",
                    details = "Waiting for players",
                    startTimestamp = started,
                    largeImage = DiscordActivity.Image("lobby", "The lobby"),
                    buttons = listOf(website),
                )
            )
            val match = DiscordActivity(
                state = "In a match",
                details = "Ranked",
                startTimestamp = started,
                largeImage = DiscordActivity.Image("harbour", "Harbour"),
                buttons = listOf(website),
            )
            client.sendActivity(match)
            // Unchanged, so the client skips it.
            client.sendActivity(match)
            println("State: ${client.state}")
        }
    } catch (exception: NoDiscordClientException) {
        println(exception)
        println("Cause: ${exception.cause}")
    }
}
