/*
 * Checks how DiscordActivity becomes the JSON object that the client sends as args.activity, and
 * which values its constructors refuse. Expected JSON is parsed with Gson and compared as a
 * JsonElement, so spacing, line breaks and key order in the literals do not matter.
 */
package net.lantedor.discordipc

import com.google.gson.JsonParser
import java.time.Instant
import net.lantedor.discordipc.DiscordActivity.Button
import net.lantedor.discordipc.DiscordActivity.Image
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DiscordActivityTest {
    private val button = Button("Join", "https://example.com/join")

    @Test
    fun `toJson writes every field`() {
        val activity = DiscordActivity(
            type = DiscordActivity.Type.WATCHING,
            statusDisplayType = DiscordActivity.StatusDisplayType.DETAILS,
            state = "In a match",
            details = "Ranked",
            startTimestamp = Instant.ofEpochMilli(1_700_000_000_999),
            largeImage = Image("map", "Harbour"),
            smallImage = Image("rank", " "),
            buttons = listOf(button, Button("Watch", "https://example.com/watch")),
        )

        // WATCHING is written as type 3 and DETAILS as status_display_type 2. Start is 1700000000
        // because the 999 ms of 1_700_000_000_999 are dropped to whole seconds. small_text is
        // absent because its text is blank.
        val expected = """{"type":3,"status_display_type":2,"state":"In a match","details":"Ranked",
            "timestamps":{"start":1700000000},
            "assets":{"large_image":"map","large_text":"Harbour","small_image":"rank"},
            "buttons":[{"label":"Join","url":"https://example.com/join"},
                       {"label":"Watch","url":"https://example.com/watch"}]}"""
        assertEquals(JsonParser.parseString(expected), activity.toJson())
    }

    @Test
    fun `toJson leaves out blank text and empty buttons`() {
        val json = DiscordActivity(state = " ", details = "").toJson()

        // Blank state and empty details are left out, and with no timestamp, images or buttons
        // only the two type codes remain, both 0 by default.
        assertEquals(JsonParser.parseString("""{"type":0,"status_display_type":0}"""), json)
    }

    @Test
    fun `invalid fields are refused`() {
        // Two buttons pass, as the first test shows, but three are refused; a blank image key, a
        // blank label and an empty URL are refused as well.
        assertThrows<IllegalArgumentException> { DiscordActivity(buttons = listOf(button, button, button)) }
        assertThrows<IllegalArgumentException> { Image(" ") }
        assertThrows<IllegalArgumentException> { Button(" ", "https://example.com") }
        assertThrows<IllegalArgumentException> { Button("Join", "") }
    }
}
