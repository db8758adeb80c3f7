/*
 * Stand-in for the chat server: a websocket server (Java-WebSocket) speaking the app's frames. A "login"
 * frame ties the connection to its user (type 2 a doctor, 1 a patient); a "send" frame is stored and passed
 * on to the receiver's connection, or replayed to the receiver as "history" at its next login; "receive"
 * acknowledgements mark a message delivered (it is not replayed again); a message of method 4 marks its
 * question finished, a doctor's message on a question another doctor answers is refused (an "error" frame
 * with the sender's mid); a second login of the same user from another device forces
 * the first one offline.
 */
package backend;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChatServer extends WebSocketServer {

    private final Store store;
    /** "type:uid" → its open connection */
    private final Map<String, WebSocket> online = new ConcurrentHashMap<>();
    private final Map<WebSocket, String> users = new ConcurrentHashMap<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    /** "type:uid" → heartbeats taken since its last login */
    private final Map<String, Integer> heartbeats = new ConcurrentHashMap<>();
    private long lastDateline;

    public ChatServer(InetSocketAddress address, Store store) {
        super(address);
        this.store = store;
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String user = users.remove(conn);
        if (user != null) {
            online.remove(user, conn);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        try {
            JSONObject frame = new JSONObject(text);
            String action = frame.optString("action");
            synchronized (store) {
                if (action.equals("login")) {
                    login(conn, frame);
                } else if (action.equals("send")) {
                    send(conn, frame);
                } else if (action.equals("heartbeat") && users.containsKey(conn)) {
                    heartbeats.merge(users.get(conn), 1, Integer::sum);
                } else if (action.equals("receive")) {
                    for (JSONObject message : store.where("messages", "dateline", frame.optString("dateline"))) {
                        message.put("received", true);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void login(WebSocket conn, JSONObject frame) throws JSONException {
        String user = frame.optString("type", "2") + ":" + frame.optString("uid");
        String device = frame.optString("udid");
        WebSocket old = online.put(user, conn);
        users.put(conn, user);
        if (old != null && old != conn && !device.equals(devices.get(user))) {
            old.send(new JSONObject().put("method", 10).put("dateline", dateline()).toString());
            users.remove(old);
            old.close(1000);
        }
        devices.put(user, device);
        heartbeats.put(user, 0);
        long since = parse(frame.optString("dateline", "0"));
        JSONObject history = new JSONObject();
        for (JSONObject message : store.where("messages", "to", user)) {
            if (message.getLong("dateline") > since && !message.optBoolean("received")) {
                history.put(String.valueOf(message.getLong("dateline")), frame(message));
            }
        }
        if (history.length() > 0) {
            conn.send(new JSONObject().put("history", history).toString());
        }
    }

    private void send(WebSocket conn, JSONObject frame) throws JSONException {
        String from = users.get(conn);
        String text = frame.optString("message");
        String pic = frame.optString("pic");
        String voice = frame.optString("voice");
        // A doctor may not write on a question that another doctor answers.
        JSONObject question = store.find("questions", "qid", parse(frame.optString("qid", "0")));
        boolean others = question != null && question.optInt("doctoruid") != 0 && from != null
                && from.startsWith("2:") && !from.equals("2:" + question.optInt("doctoruid"));
        if (others || from == null || frame.optString("to_uid").isEmpty() || text.isEmpty() && pic.isEmpty() && voice.isEmpty()) {
            conn.send(new JSONObject().put("action", "error").put("code", 101).put("msg", "消息发送失败")
                    .put("mid", parse(frame.optString("mid", "0"))).toString());
            return;
        }
        JSONObject message = new JSONObject()
                .put("qid", (int) parse(frame.optString("qid", "0")))
                .put("from", from)
                .put("from_uid", (int) parse(from.substring(2)))
                .put("from_type", (int) parse(from.substring(0, 1)))
                .put("to", frame.optString("to_type", "1") + ":" + frame.optString("to_uid"))
                .put("to_uid", (int) parse(frame.optString("to_uid")))
                .put("username", name(from))
                .put("message", text).put("pic", pic).put("voice", voice)
                .put("voicelength", frame.optString("voicelength", "0"))
                .put("method", (int) parse(frame.optString("method", "0")))
                .put("dateline", dateline());
        store.list("messages").put(message);
        if (question != null && message.getInt("method") == 4) {
            question.put("over", 1);
        }
        WebSocket to = online.get(message.getString("to"));
        if (to != null && to.isOpen()) {
            to.send(frame(message).toString());
        }
    }

    /** The name of a user, "type:uid": a doctor's or a patient's from the seed. */
    private String name(String user) throws JSONException {
        int uid = (int) parse(user.substring(2));
        JSONObject person = user.startsWith("2") ? store.doctor(uid) : store.find("patients", "uid", uid);
        return person == null ? "" : person.optString("username", person.optString("realname"));
    }

    /** A stored message as the app reads it. */
    static JSONObject frame(JSONObject message) throws JSONException {
        return new JSONObject().put("action", "send").put("qid", message.getInt("qid"))
                .put("uid", message.getInt("from_uid")).put("username", message.optString("username"))
                .put("type", message.getInt("from_type")).put("dateline", message.getLong("dateline"))
                .put("method", message.optInt("method")).put("message", message.optString("message"))
                .put("pic", message.optString("pic")).put("voice", message.optString("voice"))
                .put("voicelength", message.optString("voicelength", "0"));
    }

    /** Now in the chat's unit, ms × 10, never the same twice. */
    synchronized long dateline() {
        lastDateline = Math.max(lastDateline + 1, System.currentTimeMillis() * 10);
        return lastDateline;
    }

    private static long parse(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** How many heartbeats the user ("type:uid") has sent since logging in. */
    public int heartbeats(String user) {
        return heartbeats.getOrDefault(user, 0);
    }

    /** Whether the user ("type:uid") is logged in on the socket now. */
    public boolean isOnline(String user) {
        return online.containsKey(user);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }
}
