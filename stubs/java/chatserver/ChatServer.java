/*
 * Stand-in for the game's chat server, which is not part of this project: a small HTTP server on a
 * loopback port that answers the SDK's calls from the JSON data file beside it. Messages sent while
 * it runs are kept in memory. Start it with the README's command.
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Requests are POSTs with a JSON body; replies are JSON with result (0 = ok) and info. An unknown
 * user, group or conversation gets result 1.
 */
public class ChatServer implements HttpHandler {
    public static final String DEFAULT_DATA = "stubs/java/chatserver/chat-server-data.json";

    private final JSONObject data;
    private final HttpServer server;

    private ChatServer(int port, String dataPath) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataPath)), "UTF-8"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/whmp/", this);
        server.start();
    }

    /** Starts the server on the port, or on a free one for 0. */
    public static ChatServer start(int port, String dataPath) throws IOException, JSONException {
        return new ChatServer(port, dataPath);
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: [port [data file]]. */
    public static void main(String[] args) throws Exception {
        ChatServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println("chat server listening on " + server.getAddress());
        Thread.currentThread().join();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        int status = 404;
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            synchronized (this) {
                reply = answer(exchange.getRequestURI().getPath(), request);
            }
        } catch (JSONException e) {
            reply = null;
            status = 400;
        }
        if (reply == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] body = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject answer(String path, JSONObject request) throws JSONException {
        if (path.equals("/whmp/group.members")) {
            JSONObject group = group(request.optLong("group_id"));
            return group == null ? error(1, "no such group") : ok("list", users(group.getJSONArray("members"), "uid", "nickname", "avatar_url"));
        } else if (path.equals("/whmp/atall.config")) {
            JSONObject group = group(request.optLong("groupId"));
            JSONArray configs = data.getJSONObject("atall_configs").optJSONArray(String.valueOf(request.optLong("groupId")));
            return group == null ? error(1, "no such group") : ok("configs", configs != null ? configs : new JSONArray());
        } else if (path.equals("/whmp/group.member.list")) {
            JSONObject group = group(request.optLong("group_id"));
            return group == null ? error(1, "no such group") : ok("members", users(group.getJSONArray("members"), "uid", "role", "nickname", "avatar_url"));
        } else if (path.equals("/whmp/contact.list")) {
            JSONArray contacts = data.getJSONObject("contacts").optJSONArray(String.valueOf(request.optLong("uid")));
            return contacts == null ? error(1, "no such user") : ok("list", users(contacts, "uid", "user_type", "nickname", "avatar_url", "signature"));
        } else if (path.equals("/whmp/group.list")) {
            return user(request.optLong("uid")) == null ? error(1, "no such user") : ok("list", groupsOf(request.optLong("uid")));
        } else if (path.equals("/whmp/chat.messages") || path.equals("/whmp/chat.send")) {
            long uid = request.optLong("uid");
            String key = conversation(uid, request.optInt("chat_type"), request.optLong("target_id"));
            if (key == null || user(uid) == null) {
                return error(1, "no such conversation");
            }
            JSONObject messages = data.getJSONObject("messages");
            if (!messages.has(key)) {
                messages.put(key, new JSONArray());
            }
            if (path.equals("/whmp/chat.messages")) {
                return ok("list", users(messages.getJSONArray(key), "uid", "nickname", "content"));
            }
            JSONObject message = new JSONObject().put("uid", uid).put("content", request.optString("content"));
            messages.getJSONArray(key).put(message);
            return ok("message", users(new JSONArray().put(message), "uid", "nickname", "content").getJSONObject(0));
        }
        return null;
    }

    /** "g" and the group id for a group (1 = private, 2 = group), "p" and both uids for two users. */
    private String conversation(long uid, int chatType, long targetId) throws JSONException {
        if (chatType == 2) {
            return group(targetId) != null ? "g" + targetId : null;
        }
        if (chatType == 1 && user(targetId) != null) {
            return "p" + Math.min(uid, targetId) + "_" + Math.max(uid, targetId);
        }
        return null;
    }

    private JSONObject user(long uid) throws JSONException {
        return data.getJSONObject("users").optJSONObject(String.valueOf(uid));
    }

    private JSONObject group(long groupId) throws JSONException {
        JSONArray groups = data.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getLong("group_id") == groupId) {
                return groups.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONArray groupsOf(long uid) throws JSONException {
        JSONArray groups = data.getJSONArray("groups");
        JSONArray list = new JSONArray();
        for (int i = 0; i < groups.length(); i++) {
            JSONArray members = groups.getJSONObject(i).getJSONArray("members");
            for (int j = 0; j < members.length(); j++) {
                if (members.getJSONObject(j).getLong("uid") == uid) {
                    list.put(new JSONObject().put("group_id", groups.getJSONObject(i).getLong("group_id"))
                            .put("name", groups.getJSONObject(i).getString("name")));
                }
            }
        }
        return list;
    }

    /**
     * Each entry, a uid or an object with uid, merged with that user's record and cut to the given
     * keys.
     */
    private JSONArray users(JSONArray entries, String... keys) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            long uid = entry != null ? entry.getLong("uid") : entries.getLong(i);
            JSONObject user = user(uid);
            JSONObject row = new JSONObject();
            for (String key : keys) {
                Object value = entry != null && entry.has(key) ? entry.get(key) : user != null ? user.opt(key) : null;
                row.putOpt(key, value);
            }
            list.put(row);
        }
        return list;
    }

    private static JSONObject ok(String key, Object value) throws JSONException {
        return new JSONObject().put("result", 0).put("info", "ok").put(key, value);
    }

    private static JSONObject error(int result, String info) throws JSONException {
        return new JSONObject().put("result", result).put("info", info);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }
}
