/*
 * Drives DiscordIpcClient over a real Unix socket. Each test makes a Peer bound under the temp
 * folder and a client whose pipe list is fixed to given paths, and both are registered for closing
 * after the test. connect() runs on a pool thread because it blocks until the handshake reply,
 * while the test thread accepts, reads the HANDSHAKE frame and answers. The tests then check the
 * frames the client writes, its moves between CONNECTED, DISCONNECTED and CLOSED, and how its
 * reader handles PING, ERROR and CLOSE.
 */
package net.lantedor.discordipc

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.io.EOFException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import net.lantedor.discordipc.DiscordIpcClient.State
import net.lantedor.discordipc.DiscordIpcFrame.Opcode
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** The real client and UnixDiscordIpcTransport against a small peer on a socket in a temp folder. */
// A frame the client fails to send would leave the peer's read blocked, so each test is bounded.
@Timeout(10)
class DiscordIpcClientTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Everything a test opens, in creation order; tearDown closes them newest first, so a client
     * goes before the peer created ahead of it.
     */
    private val closeables = ArrayList<Closeable>()

    @AfterEach
    fun tearDown() = closeables.reversed().forEach { runCatching { it.close() } }

    /** Serves the socket and reads and writes whole frames with DiscordIpcFrame. */
    private inner class Peer : Closeable {
        val path: Path = dir.resolve("discord-ipc-0")
        private val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
            .apply { bind(UnixDomainSocketAddress.of(path)) }
        /**
         * Set only by accept(); close() checks isInitialized because some tests never accept.
         */
        lateinit var channel: SocketChannel

        fun accept() {
            channel = server.accept()
        }

        /**
         * The fixed-size header is read first to learn the payload length, then a buffer of
         * exactly that size is filled; flip() readies each filled buffer for decoding.
         */
        fun read(): DiscordIpcFrame {
            val header = ByteBuffer.allocate(DiscordIpcFrame.HEADER_SIZE)
            channel.readFully(header)
            val (opcode, size) = DiscordIpcFrame.decodeHeader(header.flip())
            val payload = ByteBuffer.allocate(size)
            channel.readFully(payload)
            return DiscordIpcFrame.decode(opcode, payload.flip())
        }

        fun write(opcode: Opcode, json: String) =
            channel.writeFully(DiscordIpcFrame(opcode, JsonParser.parseString(json).asJsonObject).encode())

        override fun close() {
            if (::channel.isInitialized) channel.close()
            server.close()
        }
    }

    private fun peer() = Peer().also { closeables.add(it) }

    /**
     * The pipePaths lambda gives the client exactly these paths, in this order.
     */
    private fun client(vararg paths: Path) =
        DiscordIpcClient(APP_ID, DiscordIpcPlatform.UNIX, pipePaths = { paths.map(Path::toString) })
            .also { closeables.add(it) }

    /** Runs connect() while the peer accepts and answers the handshake with [reply]. */
    private fun connect(client: DiscordIpcClient, peer: Peer, reply: String = READY): DiscordIpcFrame {
        // connect() blocks until the handshake is answered, so it runs on another thread while
        // this one plays the server.
        val connecting = CompletableFuture.runAsync { client.connect() }
        peer.accept()
        val handshake = peer.read()
        // READY goes back as a FRAME; any other reply goes back as a CLOSE, which is how the peer
        // refuses the handshake.
        peer.write(if (reply == READY) Opcode.FRAME else Opcode.CLOSE, reply)
        // Waits up to 5 seconds; a failure inside connect() surfaces here wrapped in an
        // ExecutionException.
        connecting.get(5, TimeUnit.SECONDS)
        return handshake
    }

    private fun awaitState(client: DiscordIpcClient, state: State) {
        // The reader thread changes state on its own, so this polls every 10 ms for up to 5
        // seconds, then asserts on the last state seen.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        while (client.state != state && System.nanoTime() < deadline) Thread.sleep(10)
        assertEquals(state, client.state)
    }

    @Test
    fun `connect skips a missing socket and handshakes with the next`() {
        val peer = peer()
        // Nothing listens at the first path, so the client has to go on to the peer's path.
        val client = client(dir.resolve("missing"), peer.path)

        val handshake = connect(client, peer)

        assertEquals(Opcode.HANDSHAKE, handshake.opcode)
        // Protocol version 1, with the application id as a string: 1234567890 becomes
        // "1234567890".
        assertEquals(JsonParser.parseString("""{"v":1,"client_id":"$APP_ID"}"""), handshake.payload)
        assertEquals(State.CONNECTED, client.state)
    }

    @Test
    fun `connect fails with the last failure as cause`() {
        val peer = peer()
        val client = client(dir.resolve("missing"), peer.path)

        val failure = assertThrows<ExecutionException> {
            connect(client, peer, """{"code":4000,"message":"Invalid client id"}""")
        }.cause

        assertEquals(NoDiscordClientException::class.java, failure!!.javaClass)
        // The inner cause is built from the peer's CLOSE reply: code 4000 with "Invalid client id"
        // reads as "Invalid client id (code 4000)".
        assertEquals("Invalid client id (code 4000)", failure.cause?.message)
        assertEquals(State.DISCONNECTED, client.state)
    }

    @Test
    fun `sendActivity writes SET_ACTIVITY once per distinct activity`() {
        val peer = peer()
        val client = client(peer.path)
        connect(client, peer)
        val first = DiscordActivity(state = "In a match")
        val second = DiscordActivity(state = "In the lobby")

        // Three calls give only two frames, because the second call equals the first and writes
        // nothing.
        client.sendActivity(first)
        client.sendActivity(first)
        client.sendActivity(second)

        val frame = peer.read()
        assertEquals(Opcode.FRAME, frame.opcode)
        assertEquals("SET_ACTIVITY", frame.payload.string("cmd"))
        val args = frame.payload.getAsJsonObject("args")
        // The client and the test share one JVM, so args.pid must be this process's id.
        assertEquals(ProcessHandle.current().pid(), args.get("pid").asLong)
        assertEquals(first.toJson(), args.get("activity"))
        assertNotNull(frame.payload.string("nonce"))
        // The repeated first activity was skipped, so the next frame is the second one.
        assertEquals(second.toJson(), peer.read().payload.getAsJsonObject("args").get("activity"))
    }

    @Test
    fun `sendActivity refuses a client that is not connected`() {
        assertThrows<IllegalStateException> { client(peer().path).sendActivity(DiscordActivity()) }
    }

    @Test
    fun `reader answers PING, survives ERROR and disconnects on CLOSE`() {
        val peer = peer()
        val client = client(peer.path)
        connect(client, peer)

        // The ERROR event arrives first; getting the PONG afterwards shows the reader went past it
        // without stopping.
        peer.write(Opcode.FRAME, """{"cmd":"DISPATCH","evt":"ERROR","data":{"code":4000,"message":"Bad"}}""")
        peer.write(Opcode.PING, """{"n":7}""")
        val pong = peer.read()
        assertEquals(DiscordIpcFrame(Opcode.PONG, JsonParser.parseString("""{"n":7}""").asJsonObject), pong)
        assertEquals(State.CONNECTED, client.state)

        peer.write(Opcode.CLOSE, """{"code":1000,"message":"Bye"}""")
        // A CLOSE from the peer leaves the client DISCONNECTED rather than CLOSED, so connect() is
        // allowed again on the same client.
        awaitState(client, State.DISCONNECTED)

        // The peer accepts a new channel and replaces the old one in its channel field.
        connect(client, peer)
        assertEquals(State.CONNECTED, client.state)
    }

    @Test
    fun `close sends CLOSE once and refuses connect afterwards`() {
        val peer = peer()
        val client = client(peer.path)
        connect(client, peer)
        // A PING round trip leaves the reader blocked on the socket, where an interrupt closes it.
        peer.write(Opcode.PING, "{}")
        peer.read()

        client.close()
        client.close()

        assertEquals(DiscordIpcFrame(Opcode.CLOSE, JsonObject()), peer.read())
        // EOF right after one CLOSE frame shows the client shut the socket and sent no second
        // CLOSE.
        assertThrows<EOFException> { peer.read() }
        assertEquals(State.CLOSED, client.state)
        // CLOSED is final: unlike DISCONNECTED, it refuses connect().
        assertThrows<IllegalStateException> { client.connect() }
    }

    private companion object {
        const val APP_ID = 1234567890L
        const val READY = """{"cmd":"DISPATCH","evt":"READY"}"""
    }
}
