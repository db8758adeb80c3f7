/*
 * Stand-in for the app's HTTP backend and its chat server: a small working replacement that runs on
 * 127.0.0.1 (HTTP on 8090, the chat websocket on 8091, as res/xml/conf.xml names them). It keeps its
 * state in memory, loaded at start from a seed JSON file, and answers the app's requests from that
 * state: {"status":..,"msg":..,"data":..}. Areas register their endpoints (AccountApi, ...).
 *
 * Run: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=backend.BackendServer
 *      -Dexec.arguments=stubs/seed.json
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves every HTTP request through serve. Paths under /pic/ answer from store.files and paths
 * under /h/ from store.pages. Any other path is looked up in routes, which the area classes fill
 * through route in the constructor. Parameters come from the query string and, for multipart
 * bodies, from the parts: parts named user, thread or post hold Base64 3DES-encrypted JSON whose
 * fields are URL-decoded into params, and file parts go to Call.files. The session cookie maps
 * through store.sessions to the doctor set on the Call. Handlers run one at a time under the
 * store's lock. A handler's result becomes data with status 1 unless the handler sets call.status,
 * a Fail becomes its own status and message, and any other exception gives HTTP 500 with the
 * exception text.
 */
public class BackendServer {

    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 8090;
    public static final int CHAT_PORT = 8091;
    /** The 3DES key that the app's EncryptionUtils encodes with. */
    private static final byte[] DES_KEY = "jalmelin.anhao.doctor.24".getBytes(StandardCharsets.US_ASCII);
    private static final String COOKIE = "anhao_user_auth";

    /** An endpoint: answers one call; what it returns is the envelope's data. */
    public interface Api {
        Object handle(Call call) throws Exception;
    }

    /** An answer with another status than 1, shown to the user as msg when it is 0 or -1. */
    public static class Fail extends Exception {
        final int status;

        public Fail(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    /** One request as an endpoint sees it. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        /** The doctor behind the cookie, or null. */
        public JSONObject user;
        /** The status of a successful answer; some endpoints answer 2, 3 ... */
        public int status = 1;
        /** The message of a successful answer, for the screens that show it. */
        public String msg = "";
        String setCookie;

        Call(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String param(String key) throws Fail {
            String value = params.get(key);
            if (value == null || value.isEmpty()) {
                throw new Fail(0, "缺少参数 " + key);
            }
            return value;
        }

        public String param(String key, String fallback) {
            String value = params.get(key);
            return value == null || value.isEmpty() ? fallback : value;
        }

        public int intParam(String key, int fallback) {
            try {
                return Integer.parseInt(param(key, String.valueOf(fallback)).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** The logged-in doctor; an expired or missing login answers -10. */
        public JSONObject me() throws Fail {
            if (user == null) {
                throw new Fail(-10, "登录已过期");
            }
            return user;
        }

        public int myUid() throws Exception {
            return me().getInt("uid");
        }

        /** Starts a login session for the doctor: the answer sets the app's cookie. */
        public void login(JSONObject doctor, Store store) throws JSONException {
            setCookie = UUID.randomUUID().toString().replace("-", "");
            store.sessions.put(setCookie, doctor.getInt("uid"));
            user = doctor;
        }
    }

    public final Store store;
    public final ChatServer chat;
    private final HttpServer http;
    private final Map<String, Api> routes = new ConcurrentHashMap<>();

    public BackendServer(Store store) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 50);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.createContext("/", this::serve);
        chat = new ChatServer(new InetSocketAddress(HOST, CHAT_PORT), store);
        AccountApi.register(this);
        NewsApi.register(this);
        MeApi.register(this);
        PeerApi.register(this);
        ChatApi.register(this);
        PatientApi.register(this);
    }

    public void route(String path, Api api) {
        routes.put(path, api);
    }

    public void start() {
        http.start();
        chat.start();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        chat.stop(1000);
    }

    public static void main(String[] args) throws Exception {
        String seed = args.length > 0 ? args[0] : "stubs/seed.json";
        BackendServer server = new BackendServer(new Store(seed));
        server.start();
        System.out.println("backend on http://" + HOST + ":" + HTTP_PORT + " and ws://" + HOST + ":" + CHAT_PORT);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/pic/")) {
                byte[] file = store.files.get(path.substring("/pic/".length()));
                reply(exchange, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
                return;
            }
            if (path.startsWith("/h/")) {
                String page = store.pages.get(path);
                reply(exchange, page == null ? 404 : 200, "text/html; charset=utf-8",
                        (page == null ? "" : page).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Call call = new Call(exchange.getRequestMethod(), path);
            readParams(exchange, call);
            Integer uid = store.sessions.get(cookie(exchange));
            if (uid != null) {
                call.user = store.doctor(uid);
            }
            JSONObject answer = new JSONObject();
            Api api = routes.get(path);
            try {
                if (api == null) {
                    throw new Fail(0, "未知接口 " + path);
                }
                Object data;
                synchronized (store) {
                    data = api.handle(call);
                }
                answer.put("status", call.status).put("msg", call.msg).put("data", data == null ? "" : data);
            } catch (Fail fail) {
                answer.put("status", fail.status).put("msg", fail.getMessage());
            }
            if (call.setCookie != null) {
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + call.setCookie + "; Path=/");
            }
            log(call.method + " " + path + " " + call.params + " -> " + answer.optInt("status"));
            reply(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void log(String line) {
        System.out.println("[backend] " + line);
    }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String piece : header.split(";")) {
                String[] pair = piece.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE)) {
                    return pair[1];
                }
            }
        }
        return "";
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void readParams(HttpExchange exchange, Call call) throws Exception {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                call.params.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return;
        }
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
        byte[] body = readAll(exchange.getRequestBody());
        for (Part part : Part.split(body, boundary)) {
            if (part.filename != null) {
                call.files.put(part.name, part.data);
                continue;
            }
            String value = new String(part.data, StandardCharsets.UTF_8);
            if (part.name.equals("user") || part.name.equals("thread") || part.name.equals("post")) {
                JSONObject json = new JSONObject(threeDESDecode(value));
                for (String key : json.keySet()) {
                    call.params.put(key, decode(json.getString(key)));
                }
            } else {
                call.params.put(part.name, decode(value));
            }
        }
    }

    static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    static String threeDESDecode(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DES_KEY, "DESede"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** One part of a multipart/form-data body. */
    static class Part {
        String name;
        String filename;
        byte[] data;

        static java.util.List<Part> split(byte[] body, String boundary) {
            java.util.List<Part> parts = new java.util.ArrayList<>();
            byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, marker, 0);
            while (start >= 0) {
                int headersStart = start + marker.length + 2;
                int next = indexOf(body, marker, headersStart);
                if (next < 0) {
                    break;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                Part part = new Part();
                part.name = attribute(headers, "name");
                part.filename = attribute(headers, "filename");
                part.data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                parts.add(part);
                start = next;
            }
            return parts;
        }

        private static String attribute(String headers, String key) {
            int at = headers.indexOf(" " + key + "=\"");
            if (at < 0) {
                at = headers.indexOf(";" + key + "=\"");
            }
            if (at < 0) {
                return null;
            }
            int from = at + key.length() + 3;
            return headers.substring(from, headers.indexOf('"', from));
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    /** A JSON array of the given objects, for list answers. */
    public static JSONArray array(Iterable<JSONObject> items) {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(item);
        }
        return array;
    }
}
