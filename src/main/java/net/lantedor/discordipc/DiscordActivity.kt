/*
 * Models a rich-presence activity as an immutable value and turns it into the JSON object sent
 * over Discord IPC. Construction validates input up front: the activity caps its button count, and
 * images and buttons reject blank keys, labels and URLs by throwing IllegalArgumentException.
 * toJson always writes the two enum codes. It adds each optional section only when it has content,
 * so null or blank strings and empty collections are left out rather than sent as empty values.
 */
package net.lantedor.discordipc

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.Instant

data class DiscordActivity(
    val type: Type = Type.PLAYING,
    val statusDisplayType: StatusDisplayType = StatusDisplayType.NAME,
    val state: String? = null,
    val details: String? = null,
    val startTimestamp: Instant? = null,
    val largeImage: Image? = null,
    val smallImage: Image? = null,
    val buttons: Collection<Button> = emptyList()
) {
    init {
        // Fails at construction, so a list of three buttons never reaches serialization.
        require(buttons.size <= MAX_BUTTONS) { "Discord activities support at most $MAX_BUTTONS buttons" }
    }

    internal fun toJson(): JsonObject {
        return JsonObject().apply {
            addProperty("type", type.value)
            addProperty("status_display_type", statusDisplayType.value)
            // A blank string is treated like null, and the key is left out entirely.
            state?.let { if (it.isNotBlank()) addProperty("state", it) }
            details?.let { if (it.isNotBlank()) addProperty("details", it) }
            startTimestamp?.let { timestamp ->
                add("timestamps", JsonObject().apply {
                    // Written as whole seconds since the epoch, so any fraction of a second in the
                    // Instant is dropped.
                    addProperty("start", timestamp.epochSecond)
                })
            }
            // The assets object is created only when at least one image exists, so an activity
            // without images sends no empty assets object.
            if (largeImage != null || smallImage != null) {
                add("assets", JsonObject().apply {
                    largeImage?.let {
                        addProperty("large_image", it.key)
                        it.tooltip?.let { tooltip ->
                            if (tooltip.isNotBlank()) addProperty("large_text", tooltip)
                        }
                    }
                    smallImage?.let {
                        addProperty("small_image", it.key)
                        it.tooltip?.let { tooltip ->
                            if (tooltip.isNotBlank()) addProperty("small_text", tooltip)
                        }
                    }
                })
            }
            if (buttons.isNotEmpty()) {
                add("buttons", JsonArray().apply {
                    // Buttons are written in the collection's iteration order.
                    buttons.forEach { button ->
                        add(JsonObject().apply {
                            addProperty("label", button.label)
                            addProperty("url", button.url)
                        })
                    }
                })
            }
        }
    }

    /**
     * The explicit value, not the ordinal, is what gets serialized, so reordering the constants
     * does not change the JSON.
     */
    enum class Type(val value: Int) {
        PLAYING(0),
        STREAMING(1),
        LISTENING(2),
        WATCHING(3),
        @Suppress("unused")
        CUSTOM(4),
        @Suppress("unused")
        COMPETING(5)
    }

    enum class StatusDisplayType(val value: Int) {
        NAME(0),
        STATE(1),
        DETAILS(2)
    }

    data class Image(
        val key: String,
        val tooltip: String? = null
    ) {
        init {
            require(key.isNotBlank()) { "Discord activity image key must not be blank" }
        }
    }

    data class Button(
        val label: String,
        val url: String
    ) {
        init {
            require(label.isNotBlank()) { "Discord activity button label must not be blank" }
            require(url.isNotBlank()) { "Discord activity button URL must not be blank" }
        }
    }

    private companion object {
        /**
         * Maximum number of buttons an activity may have.
         */
        const val MAX_BUTTONS = 2
    }
}
