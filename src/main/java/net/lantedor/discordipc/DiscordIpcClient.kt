/*
 * Keeps one Discord IPC connection open for an application id and sends activity updates over it.
 * connect() tries each pipe path in turn: it opens a transport, performs the handshake, then
 * publishes the transport under stateLock and starts a background reader. The reader answers PINGs
 * and logs ERROR events. On a CLOSE frame or any failure it hands the transport to disconnect,
 * which sets the state back to DISCONNECTED. sendActivity, close and disconnect change the shared
 * transport, state and lastActivityJson only under stateLock, while pipe I/O runs outside the
 * lock. Once close runs, the client stays CLOSED and connect throws.
 */
package net.lantedor.discordipc

import com.google.gson.JsonObject
import java.io.Closeable
import java.io.IOException
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * pipePaths is called again on every connect attempt, so pipes that appear after construction can
 * still be found.
 */
class DiscordIpcClient private constructor(
    private val applicationId: Long,
    private val readerExecutor: ExecutorService,
    private val pipePaths: () -> List<String>,
    private val transportFactory: DiscordIpcTransport.Factory,
) : Closeable {
    /**
     * Builds pipe lookup and transport opening from the platform. close shuts down readerExecutor,
     * so an executor passed in here ends when the client closes.
     */
    @JvmOverloads
    constructor(
        applicationId: Long,
        platform: DiscordIpcPlatform = DiscordIpcPlatform.current(),
        readerExecutor: ExecutorService = createReaderExecutor(),
    ) : this(
        applicationId,
        readerExecutor,
        { DiscordIpcPipeLocator.locate(platform) },
        net.lantedor.discordipc.transportFactory(platform),
    )

    /**
     * Lets code in this module replace pipe lookup and transport opening.
     */
    internal constructor(
        applicationId: Long,
        platform: DiscordIpcPlatform = DiscordIpcPlatform.current(),
        readerExecutor: ExecutorService = createReaderExecutor(),
        pipePaths: () -> List<String> = { DiscordIpcPipeLocator.locate(platform) },
        transportFactory: DiscordIpcTransport.Factory = net.lantedor.discordipc.transportFactory(platform),
    ) : this(applicationId, readerExecutor, pipePaths, transportFactory)

    /**
     * CLOSED is terminal: no code path leaves it.
     */
    enum class State { DISCONNECTED, CONNECTING, CONNECTED, CLOSED }

    /**
     * Every write happens under stateLock, and the field is volatile so the reader's catch block
     * can check it without the lock.
     */
    @Volatile
    var state = State.DISCONNECTED
        private set

    private val stateLock = ReentrantLock()
    private var transport: DiscordIpcTransport? = null
    private var readerTask: Future<*>? = null

    // Last activity sent on the current transport, used to skip unchanged updates
    private var lastActivityJson: String? = null

    /**
     * CONNECTING marks an attempt in progress, so a concurrent connect returns at once instead of
     * opening a second pipe while the lock is released for I/O.
     */
    fun connect() {
        stateLock.withLock {
            check(state != State.CLOSED) { "Discord IPC client is closed" }
            if (state == State.CONNECTED || state == State.CONNECTING) return
            state = State.CONNECTING
        }

        // Only the last failure is kept, as the cause of NoDiscordClientException; it stays null
        // when pipePaths() returns no paths.
        var pipeFailure: Throwable? = null
        for (pipePath in pipePaths()) {
            val candidate = try {
                transportFactory.open(Path.of(pipePath))
            } catch (exception: Exception) {
                pipeFailure = exception
                continue
            }
            try {
                handshake(candidate)
                // close may have run during the handshake; if so the check throws, and the catch
                // below closes the candidate.
                stateLock.withLock {
                    check(state != State.CLOSED) { "Discord IPC client was closed while connecting" }
                    transport = candidate
                    // Cleared so the first activity on a new transport is always written, even if
                    // it matches one sent on an earlier transport.
                    lastActivityJson = null
                    state = State.CONNECTED
                    startReader(candidate)
                }
                return
            } catch (exception: Exception) {
                pipeFailure = exception
                closeSafely(candidate)
            }
        }

        stateLock.withLock {
            // Keeps CLOSED in place if close ran during the attempt.
            if (state != State.CLOSED) {
                state = State.DISCONNECTED
            }
        }
        throw NoDiscordClientException(pipeFailure)
    }

    /**
     * Calling this twice with activities that serialize to the same JSON writes only once. It
     * throws IllegalStateException when not connected.
     */
    fun sendActivity(activity: DiscordActivity) {
        val activityJson = activity.toJson()
        val serializedActivity = activityJson.toString()

        val currentTransport = stateLock.withLock {
            check(state == State.CONNECTED) { "Discord IPC client is not connected" }
            // withLock is inline, so this return leaves sendActivity and releases the lock.
            if (serializedActivity == lastActivityJson) {
                return
            }
            checkNotNull(transport)
        }

        // Built outside the lock; pid is this JVM's process id, and each request gets a fresh
        // random nonce.
        val payload = JsonObject().apply {
            addProperty("cmd", "SET_ACTIVITY")
            add(
                "args",
                JsonObject().apply {
                    addProperty("pid", ProcessHandle.current().pid())
                    add("activity", activityJson)
                },
            )
            addProperty("nonce", UUID.randomUUID().toString())
        }

        try {
            currentTransport.write(DiscordIpcFrame(DiscordIpcFrame.Opcode.FRAME, payload))
            stateLock.withLock {
                // Records the activity only if no disconnect or reconnect replaced the transport
                // during the write, so a new transport is not marked as already showing it.
                if (transport === currentTransport && state == State.CONNECTED) {
                    lastActivityJson = serializedActivity
                }
            }
        } catch (exception: Exception) {
            // Drops the failed transport before rethrowing; the caller must connect again.
            disconnect(currentTransport)
            throw exception
        }
    }

    /**
     * A second call returns at once. The CLOSE frame is best effort, and failures writing it are
     * ignored.
     */
    override fun close() {
        val currentTransport = stateLock.withLock {
            if (state == State.CLOSED) return
            state = State.CLOSED
            lastActivityJson = null

            // Takes the old transport out while clearing the field, so no other path can close it
            // again.
            transport.also {
                transport = null
            }
        }
        currentTransport?.let {
            runCatching {
                it.write(DiscordIpcFrame(DiscordIpcFrame.Opcode.CLOSE, JsonObject()))
            }
            closeSafely(it)
        }
        // Cancelled only after the CLOSE write: interrupting a reader blocked on the socket would
        // close the channel before that write.
        readerTask?.cancel(true)
        readerTask = null

        // Also stops the reader thread; the executor cannot be reused afterwards.
        readerExecutor.shutdownNow()
    }

    /**
     * Sends version and client id, then blocks for exactly one reply. CLOSE becomes an IOException
     * carrying Discord's message and code. Any reply other than a READY dispatch frame is
     * rejected.
     */
    private fun handshake(candidate: DiscordIpcTransport) {
        candidate.write(
            DiscordIpcFrame(
                DiscordIpcFrame.Opcode.HANDSHAKE,
                JsonObject().apply {
                    addProperty("v", PROTOCOL_VERSION)
                    addProperty("client_id", applicationId.toString())
                }
            )
        )

        val response = candidate.read()
        if (response.opcode == DiscordIpcFrame.Opcode.CLOSE) {
            throw IOException(errorMessage(response.payload, "Discord rejected the IPC handshake"))
        }
        if (
            response.opcode != DiscordIpcFrame.Opcode.FRAME ||
            response.payload.string("cmd") != "DISPATCH" ||
            response.payload.string("evt") != "READY"
        ) {
            throw IOException("Unexpected Discord IPC handshake response")
        }
    }

    /**
     * The loop runs until the thread is interrupted, the transport closes or a read throws. A PING
     * is answered with a PONG carrying the same payload.
     */
    private fun startReader(currentTransport: DiscordIpcTransport) {
        readerTask?.cancel(true)
        readerTask = readerExecutor.submit {
            try {
                while (!Thread.currentThread().isInterrupted && currentTransport.isOpen) {
                    val frame = currentTransport.read()
                    when (frame.opcode) {
                        DiscordIpcFrame.Opcode.PING -> {
                            currentTransport.write(DiscordIpcFrame(DiscordIpcFrame.Opcode.PONG, frame.payload))
                        }

                        DiscordIpcFrame.Opcode.CLOSE -> {
                            throw IOException(errorMessage(frame.payload, "Discord closed the IPC connection"))
                        }

                        DiscordIpcFrame.Opcode.FRAME -> handleFrame(frame.payload)
                        DiscordIpcFrame.Opcode.PONG -> Unit
                        DiscordIpcFrame.Opcode.HANDSHAKE -> {
                            throw IOException("Unexpected Discord IPC handshake frame")
                        }
                    }
                }
            } catch (exception: Exception) {
                // A reader whose transport was already replaced, or which was stopped by close,
                // exits quietly instead of logging and tearing down the current connection.
                if (state != State.CLOSED && transport === currentTransport) {
                    LOGGER.warn("Discord IPC connection closed: ${exception.message}", exception)
                    disconnect(currentTransport)
                }
            }
        }
    }

    /**
     * Only ERROR events are acted on; other dispatches are ignored. A missing data object logs
     * "null".
     */
    private fun handleFrame(payload: JsonObject) {
        if (payload.string("evt") == "ERROR") {
            val data = payload.getAsJsonObject("data")
            LOGGER.warn("Discord IPC error: ${data?.let { error -> errorMessage(error, "Unknown error") }}")
        }
    }

    /**
     * Only the currently published transport is torn down, so when the sender and the reader both
     * fail, the transport is closed once. Reaching shouldClose means it is true.
     */
    private fun disconnect(currentTransport: DiscordIpcTransport) {
        val shouldClose = stateLock.withLock {
            if (transport !== currentTransport) return
            transport = null
            lastActivityJson = null
            if (state != State.CLOSED) {
                state = State.DISCONNECTED
            }
            true
        }
        if (shouldClose) {
            closeSafely(currentTransport)
        }
    }

    private companion object {
        /**
         * Sent as "v" in the handshake.
         */
        const val PROTOCOL_VERSION = 1
    }
}
