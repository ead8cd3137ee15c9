/*
 * Shared helpers for the IPC client: creating the reader thread, choosing a transport for the
 * platform, closing transports quietly, reading fields from Discord JSON payloads, and the common
 * logger.
 */
@file:JvmName("DiscordIpcClientKt")

package net.lantedor.discordipc

import com.google.gson.JsonObject
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * A daemon thread, so a reader blocked on the pipe does not keep the JVM running.
 */
internal fun createReaderExecutor(): ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "Discord IPC").apply {
        isDaemon = true
    }
}

internal fun transportFactory(platform: DiscordIpcPlatform) = DiscordIpcTransport.Factory { path ->
    when (platform) {
        DiscordIpcPlatform.WINDOWS -> WindowsDiscordIpcTransport(path)
        DiscordIpcPlatform.UNIX -> UnixDiscordIpcTransport(path)
        // Thrown when a path is opened, so connect counts it as a pipe failure and ends with
        // NoDiscordClientException.
        DiscordIpcPlatform.UNSUPPORTED -> throw IOException("Unsupported Discord IPC platform: $platform")
    }
}

/**
 * Close errors are swallowed and logged only at debug level.
 */
internal fun closeSafely(transport: DiscordIpcTransport) {
    runCatching { transport.close() }.onFailure { exception ->
        LOGGER.debug("Failed to close Discord IPC transport", exception)
    }
}

/**
 * Returns null for a missing field, JSON null, an object or an array; numbers and booleans come
 * back as strings.
 */
internal fun JsonObject.string(name: String): String? {
    val value = get(name) ?: return null
    if (value.isJsonNull || !value.isJsonPrimitive) return null
    return value.asString
}

/**
 * Reads from the nested data object if there is one, otherwise from the payload itself. For
 * example, {"code":5,"message":"x"} gives "x (code 5)", and with neither field it gives the
 * fallback.
 */
internal fun errorMessage(payload: JsonObject, fallback: String): String {
    val error = payload.getAsJsonObject("data") ?: payload
    val code = error.get("code")?.takeIf { it.isJsonPrimitive }?.asInt
    val message = error.string("message") ?: fallback
    return if (code == null) message else "$message (code $code)"
}

/**
 * Named after DiscordIpcClient and shared by the client and these helpers.
 */
internal val LOGGER: Logger = LogManager.getLogger(DiscordIpcClient::class.java)
