// A plain stand-in for the Discord desktop app's IPC endpoint, which cannot run on these machines.
// It is not the app: it serves one Unix domain socket, prints each frame it receives and answers
// just enough (READY, SET_ACTIVITY echoes, PONG) for the library's example to run against it.
// Start it with: java stubs/DiscordIpcStandIn.java [socket-path]

import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DiscordIpcStandIn {
    private static final String[] OPCODES = {"HANDSHAKE", "FRAME", "CLOSE", "PING", "PONG"};
    private static final int HANDSHAKE = 0, FRAME = 1, CLOSE = 2, PING = 3, PONG = 4;

    public static void main(String[] args) throws IOException {
        Path path = args.length > 0 ? Path.of(args[0]) : defaultPath();
        // A socket file left by an earlier run would make the bind fail.
        Files.deleteIfExists(path);
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            System.out.println("Listening on " + path);
            // One client after another, each served until it closes or sends CLOSE.
            while (true) {
                try (SocketChannel client = server.accept()) {
                    serve(client);
                    System.out.println("Connection closed");
                } catch (IOException | RuntimeException exception) {
                    // A broken connection or malformed frame ends that client only.
                    System.out.println("Connection ended: " + exception);
                }
            }
        }
    }

    /** The first candidate the library's pipe locator tries. */
    private static Path defaultPath() {
        String runtimeDirectory = System.getenv("XDG_RUNTIME_DIR");
        String root = runtimeDirectory == null || runtimeDirectory.isBlank() ? "/tmp" : runtimeDirectory;
        return Path.of(root, "discord-ipc-0");
    }

    private static void serve(SocketChannel client) throws IOException {
        while (true) {
            ByteBuffer header = readFully(client, 8);
            int opcode = header.getInt();
            int length = header.getInt();
            if (opcode < 0 || opcode >= OPCODES.length || length < 0 || length > 1024 * 1024) {
                throw new IOException("Invalid frame header: opcode " + opcode + ", length " + length);
            }
            String json = StandardCharsets.UTF_8.decode(readFully(client, length)).toString();
            System.out.println(OPCODES[opcode] + " " + json);
            @SuppressWarnings("unchecked")
            Map<String, Object> payload = (Map<String, Object>) new JsonReader(json).readDocument();

            switch (opcode) {
                case HANDSHAKE -> {
                    String refusal = handshakeRefusal(payload);
                    if (refusal != null) {
                        System.out.println("Refused: " + refusal);
                        write(client, CLOSE, Map.of("code", 4000, "message", refusal));
                        return;
                    }
                    // The READY data here holds only v, whereas the Discord app's READY data also
                    // carries config and user objects.
                    write(client, FRAME, Map.of("cmd", "DISPATCH", "evt", "READY", "data", Map.of("v", 1)));
                }
                case FRAME -> {
                    // Only SET_ACTIVITY is answered here; the Discord app replies to every command
                    // frame it receives, echoing its nonce, so other commands get no reply from
                    // this stub.
                    if ("SET_ACTIVITY".equals(payload.get("cmd"))) {
                        Object arguments = payload.get("args");
                        Map<String, Object> reply = new LinkedHashMap<>();
                        reply.put("cmd", payload.get("cmd"));
                        reply.put("nonce", payload.get("nonce"));
                        reply.put("data", arguments instanceof Map<?, ?> map ? map.get("activity") : null);
                        write(client, FRAME, reply);
                    }
                }
                case PING -> write(client, PONG, payload);
                case CLOSE -> {
                    return;
                }
                default -> {
                }
            }
        }
    }

    /** Null when the handshake is accepted, else the reason sent back in the CLOSE frame. */
    private static String handshakeRefusal(Map<String, Object> payload) {
        if (!(payload.get("v") instanceof BigDecimal version) || version.compareTo(BigDecimal.ONE) != 0) {
            return "Invalid protocol version: " + payload.get("v");
        }
        Object clientId = payload.get("client_id");
        try {
            // Any positive number passes as client id here, whereas the Discord app also refuses
            // ids of applications it does not know.
            if (clientId != null && new BigDecimal(clientId.toString()).signum() > 0) {
                return null;
            }
        } catch (NumberFormatException exception) {
            // Not a number: refused below.
        }
        return "Invalid client id: " + clientId;
    }

    private static ByteBuffer readFully(SocketChannel channel, int size) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                throw new EOFException("Client closed the socket");
            }
        }
        return buffer.flip();
    }

    private static void write(SocketChannel channel, int opcode, Object payload) {
        StringBuilder json = new StringBuilder();
        writeJson(json, payload);
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(opcode).putInt(body.length).put(body).flip();
        try {
            while (frame.hasRemaining()) {
                channel.write(frame);
            }
        } catch (IOException exception) {
            // A client that closes without waiting for replies may still have sent frames: keep
            // reading them.
            System.out.println("Reply not delivered: " + exception.getMessage());
        }
    }

    private static void writeJson(StringBuilder out, Object value) {
        if (value instanceof Map<?, ?> map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                out.append(separator);
                writeJson(out, entry.getKey().toString());
                out.append(':');
                writeJson(out, entry.getValue());
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof List<?> list) {
            out.append('[');
            for (int index = 0; index < list.size(); index++) {
                out.append(index == 0 ? "" : ",");
                writeJson(out, list.get(index));
            }
            out.append(']');
        } else if (value instanceof String string) {
            out.append('"');
            for (char character : string.toCharArray()) {
                switch (character) {
                    case '"' -> out.append("\\\"");
                    case '\\' -> out.append("\\\\");
                    case '\n' -> out.append("\\n");
                    case '\r' -> out.append("\\r");
                    case '\t' -> out.append("\\t");
                    default -> out.append(character < 0x20 ? String.format("\\u%04x", (int) character) : character);
                }
            }
            out.append('"');
        } else {
            // Numbers, booleans and null print as JSON already.
            out.append(value);
        }
    }

    /** Reads JSON into maps, lists, strings, BigDecimal numbers, booleans and null. */
    private static final class JsonReader {
        private final String text;
        private int position;

        JsonReader(String text) {
            this.text = text;
        }

        Object readDocument() throws IOException {
            Object value = readValue();
            skipWhitespace();
            if (position != text.length() || !(value instanceof Map)) {
                throw new IOException("Payload is not a JSON object");
            }
            return value;
        }

        private Object readValue() throws IOException {
            skipWhitespace();
            if (position >= text.length()) {
                throw new IOException("Unexpected end of JSON");
            }
            char first = text.charAt(position);
            if (first == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                position++;
                if (!consume('}')) {
                    do {
                        skipWhitespace();
                        String key = readString();
                        expect(':');
                        object.put(key, readValue());
                    } while (consume(','));
                    expect('}');
                }
                return object;
            }
            if (first == '[') {
                List<Object> array = new ArrayList<>();
                position++;
                if (!consume(']')) {
                    do {
                        array.add(readValue());
                    } while (consume(','));
                    expect(']');
                }
                return array;
            }
            if (first == '"') {
                return readString();
            }
            for (String literal : new String[] {"true", "false", "null"}) {
                if (text.startsWith(literal, position)) {
                    position += literal.length();
                    return literal.equals("null") ? null : Boolean.valueOf(literal);
                }
            }
            int start = position;
            while (position < text.length() && "+-0123456789.eE".indexOf(text.charAt(position)) >= 0) {
                position++;
            }
            try {
                return new BigDecimal(text.substring(start, position));
            } catch (NumberFormatException exception) {
                throw new IOException("Invalid JSON at offset " + start);
            }
        }

        private String readString() throws IOException {
            expect('"');
            StringBuilder string = new StringBuilder();
            while (position < text.length()) {
                char character = text.charAt(position++);
                if (character == '"') {
                    return string.toString();
                }
                if (character != '\\') {
                    string.append(character);
                    continue;
                }
                if (position >= text.length()) {
                    break;
                }
                char escaped = text.charAt(position++);
                switch (escaped) {
                    case 'b' -> string.append('\b');
                    case 'f' -> string.append('\f');
                    case 'n' -> string.append('\n');
                    case 'r' -> string.append('\r');
                    case 't' -> string.append('\t');
                    case 'u' -> {
                        if (position + 4 > text.length()) {
                            throw new IOException("Invalid JSON escape at offset " + position);
                        }
                        string.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                        position += 4;
                    }
                    default -> string.append(escaped);
                }
            }
            throw new IOException("Unterminated JSON string");
        }

        private void skipWhitespace() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
                position++;
            }
        }

        private boolean consume(char expected) {
            skipWhitespace();
            if (position < text.length() && text.charAt(position) == expected) {
                position++;
                return true;
            }
            return false;
        }

        private void expect(char expected) throws IOException {
            if (!consume(expected)) {
                throw new IOException("Expected '" + expected + "' at offset " + position);
            }
        }
    }
}
