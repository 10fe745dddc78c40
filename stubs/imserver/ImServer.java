// Stand-in for the IM chat server the chat library reaches at http://im.chat.example: an HTTP side
// (server address lookup, offline messages) and a TCP side speaking the library's packet framing
// (auth, handshake, message send and push). JDK and gson; state is kept in memory.
package imserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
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
        respond(ex, 200, GSON.toJson(answer));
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
                    if ((Long) m.get("version") > version) newer.add(GSON.toJson(m));
                }
            }
        }
        if (newer.isEmpty()) {
            Map<String, Object> none = new LinkedHashMap<String, Object>();
            none.put("type", "none");
            none.put("version", version);
            respond(ex, 200, GSON.toJson(none));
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
            Map<String, Object> json = readJson(body);
            if (json == null) {
                reply(AUTH_REPLY, seq, ERROR_AUTH_PARAMS);
                return;
            }
            String key = string(json, "appkey"), objectId = string(json, "objectId");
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
            Map<String, Object> json = readJson(body);
            String toId = json == null ? null : string(json, "toId");
            // a recipient's client reads type and content of every message it is handed
            if (isEmpty(toId) || isEmpty(string(json, "type")) || string(json, "content") == null) {
                reply(MESSAGE_REPLY, seq, ERROR_SEND_MESSAGE_PARAMS);
                return;
            }
            Map<String, Object> msg = new LinkedHashMap<String, Object>();
            msg.put("version", nextVersion());
            msg.put("fromId", uid);
            msg.put("toId", toId);
            msg.put("type", string(json, "type"));
            Object subType = json.get("subType");
            msg.put("subType", subType instanceof Number ? ((Number) subType).longValue() : 0L);
            msg.put("content", string(json, "content"));
            msg.put("extra", string(json, "extra") == null ? "" : string(json, "extra"));
            reply(MESSAGE_REPLY, seq, SUCCESS);
            String recipient = appKey + "/" + toId;
            Connection to = online.get(recipient);
            // server pushes carry sequence id 0, which the client never uses for its own commands
            if (to == null || !to.write(RECEIVE_MESSAGE, 0, GSON.toJson(msg).getBytes(StandardCharsets.UTF_8))) {
                synchronized (offline) {
                    List<Map<String, Object>> kept = offline.get(recipient);
                    if (kept == null) offline.put(recipient, kept = new ArrayList<Map<String, Object>>());
                    kept.add(msg);
                    // senders' threads can get here out of version order; answers run oldest to newest
                    kept.sort((a, b) -> Long.compare((Long) a.get("version"), (Long) b.get("version")));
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

    // ---------------------------------------------------------------- JSON (flat objects)

    /** whole numbers are read as Long, others as Double; strings are written as they are */
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .disableHtmlEscaping().create();

    /** Reads one JSON object; null when the body is not one. */
    static Map<String, Object> readJson(String s) {
        try {
            return GSON.fromJson(s, new TypeToken<LinkedHashMap<String, Object>>() { }.getType());
        } catch (JsonParseException e) {
            return null;
        }
    }

    static String string(Map<String, Object> json, String key) {
        Object v = json.get(key);
        return v == null ? null : String.valueOf(v);
    }

    /** Run by hand: java imserver.ImServer */
    public static void main(String[] args) throws Exception {
        final ImServer server = new ImServer().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("IM server stand-in: HTTP on port " + HTTP_PORT + ", TCP on port " + server.getTcpPort());
        Thread.currentThread().join();
    }
}
