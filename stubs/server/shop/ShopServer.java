package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the shop's API server (shop.example and backend.example), which can't be had here.
 * It serves mysales, myexchanges, Followingdetails, Followuser and Unfollowuser on 127.0.0.1 from
 * data held in memory (users, sales, exchanges, follows; stubs/seed.json is the seed), reading the
 * form parameters the app posts and answering in the {"status":"true","result":[...]} shape.
 */
public class ShopServer {

    private final JSONObject data;
    /** Each request received: its form parameters, and "path" the API name. */
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public ShopServer(JSONObject data) {
        this.data = data;
    }

    /** Listens on the port (0: a free one) and returns it. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        params.put("path", path.substring(path.lastIndexOf('/') + 1));
        received.add(params);
        byte[] answer;
        synchronized (data) {
            try {
                answer = answer(params).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private JSONObject answer(Map<String, String> params) throws JSONException {
        String user = params.getOrDefault("user_id", "");
        JSONArray result = new JSONArray();
        switch (params.get("path")) {
            case "mysales":
                for (JSONObject sale : list("sales")) {
                    if (sale.optString("user_id").equals(user)) {
                        result.put(sale);
                    }
                }
                return ok(page(result, params));
            case "myexchanges":
                for (JSONObject row : list("exchanges")) {
                    JSONObject mine = exchangeFor(row, user, params.getOrDefault("type", ""));
                    if (mine != null) {
                        result.put(mine);
                    }
                }
                return ok(result);
            case "Followingdetails":
                for (JSONObject follow : list("follows")) {
                    JSONObject followed = user(follow.optString("follow_id"));
                    if (follow.optString("user_id").equals(user) && followed != null) {
                        result.put(followed);
                    }
                }
                return ok(page(result, params));
            case "Followuser":
            case "Unfollowuser":
                return follow(user, params.getOrDefault("follow_id", ""),
                        params.get("path").equals("Followuser"));
            default:
                return new JSONObject().put("status", "false").put("message", "unknown API");
        }
    }

    /**
     * The exchange as the user sees it (mitem: the user's side, eitem and exchanger: the other
     * side), or null when it isn't in the asked list: "failed" holds the user's failed, cancelled
     * and declined exchanges, "incoming" the others that were sent to the user.
     */
    private JSONObject exchangeFor(JSONObject row, String user, String type) throws JSONException {
        String from = row.optString("from"), to = row.optString("to");
        boolean failed = row.optString("status").matches("(?i)failed|cancelled|declined");
        boolean listed = type.equals("failed")
                ? failed && (user.equals(from) || user.equals(to))
                : type.equals("incoming") && !failed && user.equals(to);
        if (!listed) {
            return null;
        }
        String mine = user.equals(from) ? "from" : "to", other = mine.equals("from") ? "to" : "from";
        JSONObject exchanger = user(row.optString(other));
        return new JSONObject()
                .put("type", row.optString("type"))
                .put("status", row.optString("status"))
                .put("mitem_name", row.optString(mine + "_item"))
                .put("mitem_image", row.optString(mine + "_image"))
                .put("eitem_name", row.optString(other + "_item"))
                .put("eitem_image", row.optString(other + "_image"))
                .put("exchanger_name", exchanger == null ? "" : exchanger.optString("full_name"))
                .put("exchanger_image", exchanger == null ? "" : exchanger.optString("user_image"))
                .put("exchange_time", row.optString("time"));
    }

    private JSONObject follow(String user, String followed, boolean add) throws JSONException {
        if (user(user) == null || user(followed) == null) {
            return new JSONObject().put("status", "false").put("message", "unknown user");
        }
        JSONArray follows = data.getJSONArray("follows");
        for (int i = follows.length() - 1; i >= 0; i--) {
            JSONObject pair = follows.getJSONObject(i);
            if (pair.optString("user_id").equals(user) && pair.optString("follow_id").equals(followed)) {
                follows.remove(i);
            }
        }
        if (add) {
            follows.put(new JSONObject().put("user_id", user).put("follow_id", followed));
        }
        return new JSONObject().put("status", "true");
    }

    private JSONObject user(String id) throws JSONException {
        for (JSONObject user : list("users")) {
            if (user.optString("user_id").equals(id)) {
                return user;
            }
        }
        return null;
    }

    private List<JSONObject> list(String name) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray array = data.optJSONArray(name);
        for (int i = 0; array != null && i < array.length(); i++) {
            rows.add(array.getJSONObject(i));
        }
        return rows;
    }

    private static JSONArray page(JSONArray rows, Map<String, String> params) throws JSONException {
        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(params.getOrDefault("limit", "20"));
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(rows.length(), offset + limit); i++) {
            page.put(rows.get(i));
        }
        return page;
    }

    private static JSONObject ok(JSONArray result) throws JSONException {
        return new JSONObject().put("status", "true").put("result", result);
    }
}
