/*
 * Stand-in for the app's web API: one plain HTTP server on 127.0.0.1 that answers for all of the
 * API's hosts (com.sun.net.httpserver, no TLS). It keeps what the app sends in memory, per user,
 * and answers each request from what it holds, in the JSON shapes the app's parsers read.
 *
 * The app reaches it when the system property fuel.api.server (galralio.HttpsUriBuilders) holds
 * its url(). Users, which the app can't create, are put in through addUser or POST /stub/users
 * (body: the /v1.0/me/profile JSON, with an optional "password"), which give back their tokens.
 * The login pages (login/login.do) stand in for the sign-in service: a form of e-mail and
 * password whose answer is the redirect LoginActivity watches for.
 *
 * Start alone: java -cp target/classes:<android-all jar, for org.json> standin.ApiServer [port]
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    /** One account and what the app has sent for it. */
    static class User {
        JSONObject profile;
        String password;
        final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
        final Map<String, Long> lastOffsets = new HashMap<String, Long>();
        final List<JSONObject> syncs = new ArrayList<JSONObject>();
        final Set<String> friends = new LinkedHashSet<String>();
    }

    /** Ends a request with an HTTP error status. */
    static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer server;
    private final Map<String, User> usersByToken = new HashMap<String, User>();
    private final Map<String, User> usersByUpmId = new LinkedHashMap<String, User>();
    private int nextId = 1;

    /** Listens on 127.0.0.1 at the given port, or at a free one for 0. */
    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ApiServer apiServer = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("-D" + "fuel.api.server=" + apiServer.url());
    }

    /** The value for the fuel.api.server property. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Adds a user with this profile (upmId is made when missing; a "password" key is taken out
     * and kept for the login page) and returns {upmId, access_token, refresh_token}.
     */
    public synchronized JSONObject addUser(JSONObject profile) throws JSONException {
        User user = new User();
        user.profile = new JSONObject(profile.toString());
        user.password = (String) user.profile.remove("password");
        if (!user.profile.has("upmId")) {
            user.profile.put("upmId", "upm" + nextId++);
        }
        usersByUpmId.put(user.profile.getString("upmId"), user);
        return issueTokens(user).put("upmId", user.profile.getString("upmId"));
    }

    private JSONObject issueTokens(User user) throws JSONException {
        String token = "at" + nextId++ + "x" + Long.toHexString(System.nanoTime());
        usersByToken.put(token, user);
        return new JSONObject().put("access_token", token).put("refresh_token", "rt" + token);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = read(exchange.getRequestBody());
            if (path.equals("login/login.do") || path.equals("login/submit.do")) {
                loginPage(exchange, path, query);
                return;
            }
            synchronized (this) {
                reply = answer(exchange.getRequestMethod(), path, query,
                        exchange.getRequestHeaders(), body).toString();
            }
        } catch (HttpError e) {
            status = e.status;
            reply = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (JSONException e) {
            status = 400;
            reply = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * The login pages: login.do shows a form of e-mail and password (and says so after a failed
     * try); submit.do checks them against the users and redirects to the URL with uihint=complete
     * and fresh tokens, or uihint=error. The Cancel link leads to uihint=cancel.
     */
    private void loginPage(HttpExchange exchange, String path, Map<String, String> query)
            throws IOException, JSONException {
        if (path.equals("login/submit.do")) {
            String hint = "uihint=error";
            synchronized (this) {
                for (User user : usersByUpmId.values()) {
                    String password = user.password == null ? "" : user.password;
                    if (user.profile.optString("email").equalsIgnoreCase(query.get("email"))
                            && password.equals(query.get("password"))) {
                        JSONObject tokens = issueTokens(user);
                        hint = "uihint=complete&access_token=" + tokens.getString("access_token")
                                + "&refresh_token=" + tokens.getString("refresh_token");
                    }
                }
            }
            exchange.getResponseHeaders().set("Location", url() + "/login/login.do?" + hint);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        String page = "<html><body>"
                + ("error".equals(query.get("uihint")) ? "<p>Log in failed.</p>" : "")
                + "<form action=\"submit.do\" method=\"get\">"
                + "<input name=\"email\" type=\"email\"><input name=\"password\" type=\"password\">"
                + "<input type=\"submit\" value=\"Log in\"></form>"
                + "<a href=\"login.do?uihint=cancel\">Cancel</a></body></html>";
        byte[] bytes = page.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object answer(String method, String path, Map<String, String> query, Headers headers,
            String body) throws HttpError, JSONException {
        if (method.equals("POST") && path.equals("stub/users")) {
            return addUser(new JSONObject(body));
        }
        User user = usersByToken.get(query.get("access_token"));
        if (user == null) {
            throw new HttpError(401, "invalid_token");
        }
        if (method.equals("GET") && path.equals("v1.0/me/profile")) {
            return user.profile;
        } else if (method.equals("GET") && path.equals("v2.0/me/snapshot")) {
            return snapshot(user);
        } else if (method.equals("GET") && path.equals("v2.0/user/snapshot")) {
            User other = usersByUpmId.get(query.get("userUpmid"));
            if (other == null) {
                throw new HttpError(404, "no such user");
            }
            return snapshot(other);
        } else if (method.equals("GET") && path.equals("v1.0/me/device")) {
            return new JSONObject().put("userDeviceList", new JSONArray(user.devices.values()));
        } else if (method.equals("PUT") && path.startsWith("v1.0/me/device/")) {
            putDevice(user, path.substring("v1.0/me/device/".length()), new JSONObject(body),
                    headers.getFirst("appId"));
            return new JSONObject().put("result", "success");
        } else if (method.equals("GET") && path.equals("v1.0/me/sync/lasttimestamp")) {
            Long offset = user.lastOffsets.get(query.get("deviceId"));
            return new JSONObject().put("lastSyncOffset", offset == null ? 0 : offset);
        } else if (method.equals("GET") && path.equals("v1.0/me/sync/status")) {
            // Uploads are taken in whole when they arrive, so nothing is ever left processing.
            return new JSONObject().put("allProcessingComplete", true);
        } else if (method.equals("POST") && path.equals("v2.0/me/sync")) {
            addSync(user, new JSONObject(body));
            return new JSONObject();
        }
        throw new HttpError(404, method + " " + path);
    }

    /**
     * The device list keeps one entry per device id. A device carries the type of the app that
     * registered it (its appId header) unless the body names one.
     */
    private void putDevice(User user, String deviceId, JSONObject body, String appId)
            throws JSONException {
        long now = System.currentTimeMillis();
        JSONObject device = user.devices.get(deviceId);
        if (device == null) {
            device = new JSONObject().put("deviceId", deviceId).put("createDate", now);
            if (appId != null) {
                device.put("deviceType", appId.toUpperCase());
            }
            user.devices.put(deviceId, device);
        }
        for (String key : new String[] {"deviceString", "deviceType", "firmwareVersion",
                "softwareVersion", "manufacturer", "din"}) {
            if (body.has(key)) {
                device.put(key, body.get(key));
            }
        }
        device.put("serialNumber", body.optString("serialNo", device.optString("serialNumber")));
        device.put("updateDate", now);
    }

    /** Keeps an upload of band samples and the last offset it reached for each of its devices. */
    private void addSync(User user, JSONObject payload) throws JSONException {
        user.syncs.add(payload);
        JSONObject summary = payload.optJSONObject("summary");
        if (summary != null && summary.has("lastOffset")) {
            JSONArray components = summary.getJSONArray("deviceConfig");
            for (int i = 0; i < components.length(); i++) {
                String id = components.getJSONObject(i).getJSONObject("component").optString("id");
                user.lastOffsets.put(id, summary.getLong("lastOffset"));
            }
        }
    }

    /** The snapshot: the user's profile, the fuel of all uploads, and the friends list. */
    private JSONObject snapshot(User user) throws JSONException {
        JSONObject info = new JSONObject(user.profile.toString());
        info.remove("email");
        if (!info.has("concatenatedName")) {
            info.put("concatenatedName",
                    (info.optString("firstName") + " " + info.optString("lastName")).trim());
        }
        int fuel = 0;
        for (JSONObject sync : user.syncs) {
            fuel += sync.optInt("fuel");
        }
        JSONArray totals = new JSONArray()
                .put(new JSONObject().put("activityType", "all").put("lifetimeTotalFuel", fuel))
                .put(new JSONObject().put("activityType", "galralio").put("records", new JSONArray())
                        .put("metrics", new JSONObject().put("lifetimeTotalFuel", fuel)));
        JSONArray friends = new JSONArray();
        for (String upmId : user.friends) {
            JSONObject friend = usersByUpmId.get(upmId).profile;
            friends.put(new JSONObject().put("upmId", upmId)
                    .put("name", friend.optString("screenName"))
                    .put("avatar", friend.optString("avatarFullUrl")));
        }
        return new JSONObject().put("userInfo", new JSONArray().put(info)).put("userTotals", totals)
                .put("friendsList", new JSONObject().put("friends", friends)
                        .put("count", friends.length()));
    }

    static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return query;
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
