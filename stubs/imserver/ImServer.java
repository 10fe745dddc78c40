// Stand-in for the IM chat server the chat library reaches at http://im.chat.example: an HTTP side
// (server address lookup, offline messages) and a TCP side speaking the library's packet framing
// (auth, handshake, message send and push). JDK only; state is kept in memory.
package imserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ImServer {

    // command types of the packet header
    static final int AUTH = 7, AUTH_REPLY = 8, HANDSHAKE = 9, HANDSHAKE_REPLY = 10,
            SEND_MESSAGE = 11, MESSAGE_REPLY = 12, RECEIVE_MESSAGE = 13;
    // reply codes
    static final int SUCCESS = 20000, ERROR_AUTH_PARAMS = 20201, ERROR_SEND_MESSAGE_PARAMS = 20203,
            ERROR_AUTH_INIT = 20302, ERROR_AUTH_PARAMS_NULL = 20304;
    private static final short FLAG = 1;
    private static final int HEADER = 2 + 4 + 4;
    /** the library's URLs name no port; clients are told to handshake every 30 s */
    private static final int HTTP_PORT = 80, HANDSHAKE_SECONDS = 30;

    private final Set<String> appKeys;
    private HttpServer http;
    private ServerSocket tcp;
    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    /** authenticated connection per "appKey/uid" */
    private final Map<String, Connection> online = new ConcurrentHashMap<String, Connection>();
    /** messages kept per "appKey/uid" for a recipient that was not connected, oldest first */
    private final Map<String, List<Map<String, Object>>> offline = new HashMap<String, List<Map<String, Object>>>();
    private long lastVersion;

    /** @param appKeys the registered apps; none given means any non-empty app key is accepted */
    public ImServer(String... appKeys) {
        this.appKeys = new HashSet<String>(Arrays.asList(appKeys));
    }

    /** Starts HTTP on port 80 and TCP on any free port. */
    public synchronized ImServer start() throws IOException {
        tcp = new ServerSocket(0);
        http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 0);
        http.createContext("/getServer", this::getServer);
        http.createContext("/getOfflineMsg", this::getOfflineMsg);
        http.start();
        final ServerSocket listening = tcp;
        Thread acceptor = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Connection c = new Connection(listening.accept());
                    connections.add(c);
                    Thread t = new Thread(c::serve, "imserver-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "imserver-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    /** Stops both sides and closes every client socket; kept offline messages stay for a later start. */
    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        try {
            if (tcp != null) tcp.close();
        } catch (IOException ignored) {
        }
        for (Connection c : connections) c.close();
    }

    /** Closes the socket of every connection authenticated as uid. */
    public void kick(String uid) {
        for (Connection c : connections) {
            if (uid.equals(c.uid)) c.close();
        }
    }

    private boolean knownApp(String appKey) {
        return appKeys.isEmpty() || appKeys.contains(appKey);
    }

    private synchronized long nextVersion() {
        lastVersion = Math.max(System.currentTimeMillis(), lastVersion + 1);
        return lastVersion;
    }

    // ---------------------------------------------------------------- HTTP

    private void getServer(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        if (isEmpty(q.get("key"))) {
            answer.put("ok", "no");
            answer.put("msg", "key is empty");
        } else {
            answer.put("ok", "yes");
            answer.put("server", ex.getLocalAddress().getAddress().getHostAddress() + ":" + getTcpPort());
            answer.put("handshakeTime", HANDSHAKE_SECONDS);
        }
        respond(ex, 200, Json.write(answer));
    }

    private void getOfflineMsg(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String uid = q.get("id"), appKey = q.get("appKey");
        long version;
        try {
            version = Long.parseLong(q.get("version"));
        } catch (NumberFormatException e) {
            respond(ex, 400, "version is not a number");
            return;
        }
        if (isEmpty(uid) || isEmpty(appKey) || !knownApp(appKey)) {
            respond(ex, 400, "id and a registered appKey are required");
            return;
        }
        List<String> newer = new ArrayList<String>();
        synchronized (offline) {
            List<Map<String, Object>> kept = offline.get(appKey + "/" + uid);
            if (kept != null) {
                for (Map<String, Object> m : kept) {
                    if ((Long) m.get("version") > version) newer.add(Json.write(m));
                }
            }
        }
        if (newer.isEmpty()) {
            Map<String, Object> none = new LinkedHashMap<String, Object>();
            none.put("type", "none");
            none.put("version", version);
            respond(ex, 200, Json.write(none));
        } else {
            respond(ex, 200, "{\"results\":[" + String.join(",", newer) + "]}");
        }
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static void respond(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // ---------------------------------------------------------------- TCP

    /** One client socket: 4-byte length (of the rest), 2-byte flag, 4-byte type, 4-byte sequence id, body; big-endian. */
    private final class Connection {
        private final Socket socket;
        private volatile String appKey, uid;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void serve() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int length = in.readInt();
                    if (length < HEADER) break;
                    in.readShort();
                    int type = in.readInt();
                    int seq = in.readInt();
                    byte[] body = new byte[length - HEADER];
                    in.readFully(body);
                    handle(type, seq, new String(body, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // client gone
            } finally {
                close();
            }
        }

        private void handle(int type, int seq, String body) throws IOException {
            if (type == AUTH) {
                auth(seq, body);
            } else if (uid == null) {
                reply(type + 1, seq, ERROR_AUTH_INIT);
            } else if (type == HANDSHAKE) {
                reply(HANDSHAKE_REPLY, seq, SUCCESS);
            } else if (type == SEND_MESSAGE) {
                sendMessage(seq, body);
            }
        }

        private void auth(int seq, String body) throws IOException {
            Map<String, Object> json = Json.read(body);
            if (json == null) {
                reply(AUTH_REPLY, seq, ERROR_AUTH_PARAMS);
                return;
            }
            String key = Json.string(json, "appkey"), objectId = Json.string(json, "objectId");
            if (isEmpty(key) || isEmpty(objectId)) {
                reply(AUTH_REPLY, seq, ERROR_AUTH_PARAMS_NULL);
            } else if (!knownApp(key)) {
                reply(AUTH_REPLY, seq, ERROR_AUTH_PARAMS);
            } else {
                if (uid != null) online.remove(appKey + "/" + uid, this);
                appKey = key;
                uid = objectId;
                online.put(appKey + "/" + uid, this);
                reply(AUTH_REPLY, seq, SUCCESS);
            }
        }

        private void sendMessage(int seq, String body) throws IOException {
            Map<String, Object> json = Json.read(body);
            String toId = json == null ? null : Json.string(json, "toId");
            // a recipient's client reads type and content of every message it is handed
            if (isEmpty(toId) || isEmpty(Json.string(json, "type")) || Json.string(json, "content") == null) {
                reply(MESSAGE_REPLY, seq, ERROR_SEND_MESSAGE_PARAMS);
                return;
            }
            Map<String, Object> msg = new LinkedHashMap<String, Object>();
            msg.put("version", nextVersion());
            msg.put("fromId", uid);
            msg.put("toId", toId);
            msg.put("type", Json.string(json, "type"));
            Object subType = json.get("subType");
            msg.put("subType", subType instanceof Number ? ((Number) subType).longValue() : 0L);
            msg.put("content", Json.string(json, "content"));
            msg.put("extra", Json.string(json, "extra") == null ? "" : Json.string(json, "extra"));
            reply(MESSAGE_REPLY, seq, SUCCESS);
            String recipient = appKey + "/" + toId;
            Connection to = online.get(recipient);
            // server pushes carry sequence id 0, which the client never uses for its own commands
            if (to == null || !to.write(RECEIVE_MESSAGE, 0, Json.write(msg).getBytes(StandardCharsets.UTF_8))) {
                synchronized (offline) {
                    List<Map<String, Object>> kept = offline.get(recipient);
                    if (kept == null) offline.put(recipient, kept = new ArrayList<Map<String, Object>>());
                    kept.add(msg);
                }
            }
        }

        private void reply(int type, int seq, int code) {
            write(type, seq, new byte[]{(byte) (code >> 8), (byte) code});
        }

        synchronized boolean write(int type, int seq, byte[] body) {
            ByteBuffer packet = ByteBuffer.allocate(4 + HEADER + body.length);
            packet.putInt(HEADER + body.length).putShort(FLAG).putInt(type).putInt(seq).put(body);
            try {
                OutputStream out = socket.getOutputStream();
                out.write(packet.array());
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            if (uid != null) online.remove(appKey + "/" + uid, this);
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---------------------------------------------------------------- JSON (flat objects only)

    static final class Json {

        static String string(Map<String, Object> json, String key) {
            Object v = json.get(key);
            return v == null ? null : String.valueOf(v);
        }

        /** Reads one flat object of strings, numbers, booleans and nulls; null when it is not one. */
        static Map<String, Object> read(String s) {
            try {
                int[] pos = {skip(s, 0)};
                expect(s, pos, '{');
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                if (s.charAt(skip(s, pos[0])) == '}') return map;
                while (true) {
                    pos[0] = skip(s, pos[0]);
                    String key = readString(s, pos);
                    expect(s, pos, ':');
                    map.put(key, readValue(s, pos));
                    pos[0] = skip(s, pos[0]);
                    char c = s.charAt(pos[0]++);
                    if (c == '}') return map;
                    if (c != ',') return null;
                }
            } catch (RuntimeException e) {
                return null;
            }
        }

        private static int skip(String s, int i) {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i;
        }

        private static void expect(String s, int[] pos, char c) {
            pos[0] = skip(s, pos[0]);
            if (s.charAt(pos[0]++) != c) throw new IllegalArgumentException("expected " + c);
        }

        private static Object readValue(String s, int[] pos) {
            pos[0] = skip(s, pos[0]);
            char c = s.charAt(pos[0]);
            if (c == '"') return readString(s, pos);
            int end = pos[0];
            while (end < s.length() && ",}] \t\r\n".indexOf(s.charAt(end)) < 0) end++;
            String word = s.substring(pos[0], end);
            pos[0] = end;
            if (word.equals("null")) return null;
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            if (word.matches("-?\\d+")) return Long.valueOf(word);
            return Double.valueOf(word);
        }

        private static String readString(String s, int[] pos) {
            if (s.charAt(pos[0]++) != '"') throw new IllegalArgumentException("expected string");
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(pos[0]++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(pos[0]++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u':
                        b.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
                        pos[0] += 4;
                        break;
                    default: b.append(e);
                }
            }
        }

        static String write(Map<String, Object> map) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<String, Object> e : map.entrySet()) {
                if (b.length() > 1) b.append(',');
                quote(b, e.getKey());
                b.append(':');
                Object v = e.getValue();
                if (v instanceof String) quote(b, (String) v);
                else b.append(v);
            }
            return b.append('}').toString();
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }

    /** Run by hand: java imserver.ImServer */
    public static void main(String[] args) throws Exception {
        final ImServer server = new ImServer().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("IM server stand-in: HTTP on port " + HTTP_PORT + ", TCP on port " + server.getTcpPort());
        Thread.currentThread().join();
    }
}
