package net.lantedor.discordipc

import java.io.IOException

/** Signals that no Discord IPC client could be reached. */
class NoDiscordClientException @JvmOverloads constructor(cause: Throwable? = null) :
    IOException("No Discord IPC client is available", cause)
