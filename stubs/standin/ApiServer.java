/*
 * Stand-in for the app's web API: one plain HTTP server on 127.0.0.1 that answers for all of the
 * API's hosts (com.sun.net.httpserver, no TLS). It keeps what the app sends in memory, per user,
 * and answers each request from what it holds, in the JSON shapes the app's parsers read.
 *
 * Band minutes uploaded through v2.0/me/sync are kept by their local time and served back as
 * all-day activities, daily and monthly summaries and the snapshot's records; sessions, devices,
 * friends and their invites, the leaderboard, notifications, profile images and community
 * averages are all worked out from what the users have sent.
 *
 * The app reaches it when the system property fuel.api.server (galralio.HttpsUriBuilders) holds
 * its url(). Users, which the app can't create, are put in through addUser or POST /stub/users
 * (body: the /v1.0/me/profile JSON, with an optional "password" and "dailyGoal"), which give back
 * their tokens.
 * The login pages (login/login.do) stand in for the sign-in service: a form of e-mail and
 * password, or a Facebook sign-in, whose answer is the redirect LoginActivity watches for.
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
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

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
        /** Calories, fuel, steps and stars of each uploaded band minute, keyed by its local time. */
        final TreeMap<Long, int[]> minutes = new TreeMap<Long, int[]>();
        /** The time zone and DST offsets ("+01:00") of each local day that has minutes. */
        final TreeMap<Long, String[]> dayZones = new TreeMap<Long, String[]>();
        long lastUpload;
        /** Sessions by id: {"activity":{...}} as the session lists serve them, with their times. */
        final Map<String, JSONObject> sessions = new LinkedHashMap<String, JSONObject>();
        final Set<String> friends = new LinkedHashSet<String>();
        /** Friend invites to this user, as the notifications list serves them. */
        final List<JSONObject> notifications = new ArrayList<JSONObject>();
        /** Daily goals by the day they start on. */
        final TreeMap<LocalDate, Integer> goals = new TreeMap<LocalDate, Integer>();
        /** When the latest invite to this user was made. */
        long lastInvite;
        /** E-mail invites this user sent to people who aren't members. */
        final List<JSONObject> externalInvites = new ArrayList<JSONObject>();
        /** The linked Facebook user's id and access token, null while unlinked. */
        String facebookId;
        String facebookToken;
    }

    static final long DAY = 86400000L;
    /** The daily goal of a new account whose profile gives none. */
    static final int DEFAULT_GOAL = 2000;
    /** The order of a minute's values. */
    static final List<String> METRICS = Arrays.asList("calories", "fuel", "steps", "stars");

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
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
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
     * and kept for the login page) and returns {upmId, access_token, refresh_token}. The user holds
     * a daily goal from the profile's firstDailyGoalDate, today when missing: a "dailyGoal" key,
     * taken out, else DEFAULT_GOAL.
     */
    public synchronized JSONObject addUser(JSONObject profile) throws JSONException {
        User user = new User();
        user.profile = new JSONObject(profile.toString());
        user.password = (String) user.profile.remove("password");
        int goal = user.profile.optInt("dailyGoal", DEFAULT_GOAL);
        user.profile.remove("dailyGoal");
        if (!user.profile.has("firstDailyGoalDate")) {
            user.profile.put("firstDailyGoalDate", LocalDate.now(ZoneOffset.UTC) + "T00:00:00Z");
        }
        user.goals.put(LocalDate.parse(user.profile.getString("firstDailyGoalDate").substring(0, 10)), goal);
        if (!user.profile.has("upmId")) {
            user.profile.put("upmId", "upm" + nextId++);
        }
        // A user who chose no privacy is public, in search and in the profile served alike.
        user.profile.put("globalPrivacy", user.profile.optString("globalPrivacy", "PUBLIC"));
        usersByUpmId.put(user.profile.getString("upmId"), user);
        return issueTokens(user).put("upmId", user.profile.getString("upmId"));
    }

    /** Registers a band for the user of the token, as the app's PUT v1.0/me/device/{id} does. */
    public synchronized void addDevice(String token, String deviceId, JSONObject device) throws JSONException {
        putDevice(usersByToken.get(token), deviceId, device, null);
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
            byte[] body = read(exchange.getRequestBody());
            if (path.equals("login/login.do") || path.equals("login/submit.do")
                    || path.equals("login/loginViaSocialWithAccessToken.do")) {
                loginPage(exchange, path, query);
                return;
            }
            if (path.startsWith("images/")) {
                byte[] image;
                synchronized (this) {
                    image = images.get(path.substring("images/".length()));
                }
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                exchange.sendResponseHeaders(image == null ? 404 : 200, image == null ? -1 : image.length);
                if (image != null) {
                    exchange.getResponseBody().write(image);
                }
                exchange.close();
                return;
            }
            synchronized (this) {
                reply = answer(exchange.getRequestMethod(), path, query,
                        exchange.getRequestHeaders(), body).toString();
            }
        } catch (HttpError e) {
            status = e.status;
            reply = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (JSONException | RuntimeException e) {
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
     * and fresh tokens, or uihint=error. Its Facebook link leads to uihint=externallogin, after
     * which loginViaSocialWithAccessToken.do does the same for the account linked to the Facebook
     * user of x_providerToken. The Cancel link leads to uihint=cancel.
     */
    private void loginPage(HttpExchange exchange, String path, Map<String, String> query)
            throws IOException, JSONException {
        if (!path.equals("login/login.do")) {
            String hint = "uihint=error";
            // A Facebook sign-in names the user whose account is linked to the token's Facebook user.
            String facebookId = com.facebook.Request.userId(query.get("x_providerToken"));
            synchronized (this) {
                for (User user : usersByUpmId.values()) {
                    String password = user.password == null ? "" : user.password;
                    if (facebookId != null ? facebookId.equals(user.facebookId)
                            : user.profile.optString("email").equalsIgnoreCase(query.get("email"))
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
                + "<a href=\"login.do?uihint=externallogin&network=facebook\">Log in with Facebook</a>"
                + "<a href=\"login.do?uihint=cancel\">Cancel</a></body></html>";
        byte[] bytes = page.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Object answer(String method, String path, Map<String, String> query, Headers headers,
            byte[] rawBody) throws HttpError, JSONException, IOException {
        String body = new String(rawBody, "UTF-8");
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
        } else if (method.equals("GET") && path.equals("v2.0/me/activities/all_day")) {
            return allDayActivities(user, Long.parseLong(query.get("startTime")),
                    Long.parseLong(query.get("endTime")));
        } else if (method.equals("GET") && path.startsWith("v1.0/me/activities/summary/")) {
            long from = parseDate(path.substring("v1.0/me/activities/summary/".length()));
            long to = parseDate(query.get("endDate")) + DAY;
            return "month".equals(query.get("frequency")) ? monthlySummaries(user, from, to)
                    : dailySummaries(user, from, to, Integer.parseInt(query.get("fidelity")));
        } else if ((method.equals("POST") || method.equals("PUT"))
                && path.equals("v1.0/me/sport/sessions")) {
            return saveSession(user, new JSONObject(body), method.equals("PUT"));
        } else if (method.equals("DELETE") && path.startsWith("v1.0/me/sport/sessions/")) {
            boolean deleted = user.sessions.remove(path.substring("v1.0/me/sport/sessions/".length())) != null;
            return new JSONObject().put("success", String.valueOf(deleted));
        } else if (method.equals("GET") && path.equals("v1.0/me/sport/sessions/updated")) {
            return sessions(user, "updated", Long.parseLong(query.get("date")), Long.MAX_VALUE);
        } else if (method.equals("GET") && path.equals("v1.0/me/sport/sessions/detail")) {
            return sessions(user, "startTime", Long.parseLong(query.get("startDate")),
                    Long.parseLong(query.get("endDate")));
        } else if (method.equals("GET") && path.equals("v1.0/me/friends/all")) {
            List<String> upmIds = new ArrayList<String>(user.friends);
            int from = Math.min(Integer.parseInt(query.get("startIndex")) - 1, upmIds.size());
            int to = Math.min(from + Integer.parseInt(query.get("count")), upmIds.size());
            JSONArray friends = new JSONArray();
            for (String upmId : upmIds.subList(from, to)) {
                friends.put(person(usersByUpmId.get(upmId)));
            }
            return new JSONObject().put("friends", friends).put("count", upmIds.size());
        } else if (method.equals("POST") && path.equals("nsl/friend/external/create")) {
            user.externalInvites.add(formObject(body).getJSONObject("ExternalFriendRequest"));
            return serviceResponse(true);
        } else if (method.equals("POST") && path.startsWith("nsl/friend/")) {
            // The form body is object=<JSON>: {"User":{"id":upmId}}.
            JSONObject form = formObject(body);
            User other = usersByUpmId.get(form.getJSONObject("User").optString("id"));
            return serviceResponse(other != null
                    && friendAction(user, other, path.substring("nsl/friend/".length())));
        } else if (method.equals("GET") && path.equals("v1.0/me/leaderboard/friend")) {
            return leaderboard(user, query.get("frequency"));
        } else if (method.equals("GET") && path.equals("v2.0/me/notifications")) {
            return new JSONObject().put("notificationList", new JSONArray(user.notifications));
        } else if (method.equals("PUT") && path.equals("v2.0/me/notifications")) {
            return updateNotifications(user, query.get("status"),
                    new JSONObject(body).getJSONArray("notificationIds"));
        } else if (method.equals("POST") && path.equals("nsl/profileImage/upload")) {
            String fileName = "image" + nextId++ + ".jpg";
            images.put(fileName, multipartFile(rawBody, headers.getFirst("Content-Type")));
            JSONObject reply = serviceResponse(true);
            reply.getJSONObject("serviceResponse").put("body", new JSONObject()
                    .put("ProfileImage", new JSONObject().put("fileName", fileName)));
            return reply;
        } else if (method.equals("POST") && path.equals("nsl/profileImage/crop")) {
            // The image is kept whole; the crop makes it the user's avatar.
            boolean held = images.containsKey(query.get("filename"));
            if (held) {
                user.profile.put("avatarFullUrl", url() + "/images/" + query.get("filename"));
            }
            return serviceResponse(held);
        } else if (method.equals("POST") && path.equals("v1.0/me/challenge")) {
            // A daily goal: {startTime (its day, RFC 3339), value}.
            JSONObject goal = new JSONObject(body);
            user.goals.put(LocalDate.parse(goal.getString("startTime").substring(0, 10)), goal.getInt("value"));
            return new JSONObject();
        } else if (method.equals("GET") && path.equals("nsl/user/get")) {
            JSONObject reply = serviceResponse(true);
            reply.getJSONObject("serviceResponse").put("body", new JSONObject().put("User",
                    new JSONObject().put("visibility", user.profile.optString("globalPrivacy", "PUBLIC"))));
            return reply;
        } else if (method.equals("POST") && path.equals("nsl/user/update")) {
            // The form body is object=<JSON>, URL-encoded: {"User":{"visibility":...}}.
            user.profile.put("globalPrivacy", formObject(body).getJSONObject("User").getString("visibility"));
            return serviceResponse(true);
        } else if (method.equals("GET") && path.equals("v1.0/communities/stats/frequencies")) {
            return communityAverage(query.get("communityType"));
        } else if (method.equals("GET") && path.equals("v1.0/user/friends")) {
            return friendsOf(user, usersByUpmId.get(query.get("friendUpmId")),
                    Integer.parseInt(query.get("startIndex")) - 1, Integer.parseInt(query.get("count")));
        } else if (method.equals("GET") && path.equals("nsl/user/search")) {
            return search(user, query.get("searchstring").toLowerCase(), Integer.parseInt(query.get("count")));
        } else if (method.equals("POST") && path.equals("nsl/user/friend/match")) {
            return matchEmails(user, formObject(body).getJSONObject("EmailCheck")
                    .getJSONObject("emailIdList").getJSONArray("java.lang.String"));
        } else if (path.equals("nsl/v1/links/facebook")) {
            // POST links the Facebook user of the body; DELETE unlinks. Both answer the user's id.
            String facebookId = user.facebookId;
            JSONObject link = method.equals("POST") ? new JSONObject(body).getJSONObject("SocialConnectionInfo") : null;
            user.facebookId = link == null ? null : link.getString("userId");
            user.facebookToken = link == null ? null : link.optString("accessToken");
            return new JSONObject().put("SocialConnectionInfo", new JSONObject().put("network", "facebook")
                    .put("userId", link == null ? String.valueOf(facebookId) : user.facebookId));
        } else if (method.equals("GET") && path.equals("nsl/user/externalnetwork/friend/list")) {
            return facebookFriends(user);
        }
        throw new HttpError(404, method + " " + path);
    }

    /** The JSON of a form body object=<JSON>, URL-encoded or not. */
    static JSONObject formObject(String body) throws JSONException, UnsupportedEncodingException {
        String value = body.substring(body.indexOf('=') + 1);
        return new JSONObject(value.startsWith("{") ? value : URLDecoder.decode(value, "UTF-8"));
    }

    /** Whether from has invited to and the invite is still open. */
    static boolean invited(User from, User to) throws JSONException {
        for (JSONObject notification : to.notifications) {
            if (notification.getString("fromUpmId").equals(from.profile.getString("upmId"))) {
                return true;
            }
        }
        return false;
    }

    /** How the viewer stands to another user: friend, pending (the viewer invited them) or none. */
    static String relation(User viewer, User other) throws JSONException {
        return viewer.friends.contains(other.profile.getString("upmId")) ? "friend"
                : invited(viewer, other) ? "pending" : "none";
    }

    /** A page of another user's friends, each with whether they are the viewer's friend. */
    private JSONObject friendsOf(User viewer, User other, int from, int count) throws JSONException, HttpError {
        if (other == null) {
            throw new HttpError(404, "no such user");
        }
        List<String> upmIds = new ArrayList<String>(other.friends);
        JSONArray friends = new JSONArray();
        for (String upmId : upmIds.subList(Math.min(from, upmIds.size()), Math.min(from + count, upmIds.size()))) {
            friends.put(person(usersByUpmId.get(upmId)).put("isFriend", viewer.friends.contains(upmId)));
        }
        return new JSONObject().put("friends", friends).put("count", friends.length());
    }

    /** A page of service results, as the nsl endpoints answer them. */
    static JSONObject paginated(JSONArray results) throws JSONException {
        JSONObject reply = serviceResponse(true);
        reply.getJSONObject("serviceResponse").put("body", new JSONObject().put("PaginatedCollection",
                new JSONObject().put("totalResults", results.length()).put("returnObject", results)));
        return reply;
    }

    /** Members other than the viewer whose screen or full name holds the text, at most count. */
    private JSONObject search(User viewer, String text, int count) throws JSONException {
        JSONArray results = new JSONArray();
        for (User member : usersByUpmId.values()) {
            JSONObject profile = member.profile;
            String names = profile.optString("screenName") + " " + profile.optString("firstName")
                    + " " + profile.optString("lastName");
            if (member != viewer && results.length() < count && names.toLowerCase().contains(text)) {
                String relation = relation(viewer, member);
                results.put(new JSONObject().put("id", profile.getString("upmId"))
                        .put("screenName", profile.optString("screenName"))
                        .put("firstName", profile.optString("firstName"))
                        .put("lastName", profile.optString("lastName"))
                        .put("displayName", (profile.optString("firstName") + " " + profile.optString("lastName")).trim())
                        .put("imageUrl", profile.optString("avatarFullUrl"))
                        .put("visibility", profile.optString("globalPrivacy", "PUBLIC"))
                        .put("viewerRelationship", new JSONObject().put("status", relation)
                                .put("friend", relation.equals("friend"))));
            }
        }
        return paginated(results);
    }

    /** Each e-mail: the member who has it, or only the address when none does. */
    private JSONObject matchEmails(User viewer, JSONArray emails) throws JSONException {
        JSONArray results = new JSONArray();
        for (int i = 0; i < emails.length(); i++) {
            JSONObject match = new JSONObject().put("email", emails.getString(i)).put("doesEmailExists", false);
            for (User member : usersByUpmId.values()) {
                JSONObject profile = member.profile;
                if (member != viewer && profile.optString("email").equalsIgnoreCase(emails.getString(i))) {
                    String relation = relation(viewer, member);
                    match.put("doesEmailExists", true).put("userId", profile.getString("upmId"))
                            .put("screenName", profile.optString("screenName"))
                            .put("firstName", profile.optString("firstName"))
                            .put("lastName", profile.optString("lastName"))
                            .put("thumbnailUrl", profile.optString("avatarFullUrl"))
                            .put("visibility", profile.optString("globalPrivacy", "PUBLIC"))
                            .put("viewerRelationship", new JSONObject().put("status", relation)
                                    .put("friend", relation.equals("friend")));
                }
            }
            results.put(match);
        }
        return paginated(results);
    }

    /**
     * The members among the Facebook friends of the user's linked Facebook account, which
     * Facebook (its stand-in) gives for the linked token; no success while unlinked.
     */
    private JSONObject facebookFriends(User viewer) throws JSONException {
        if (viewer.facebookId == null) {
            return serviceResponse(false);
        }
        List<String> facebookFriends = com.facebook.Request.friendIds(viewer.facebookToken);
        JSONArray results = new JSONArray();
        for (User member : usersByUpmId.values()) {
            if (member != viewer && facebookFriends.contains(member.facebookId)) {
                JSONObject profile = member.profile;
                String relation = relation(viewer, member);
                results.put(new JSONObject().put("upmId", profile.getString("upmId"))
                        .put("screenName", profile.optString("screenName"))
                        .put("externalFirstName", profile.optString("firstName"))
                        .put("externalLastName", profile.optString("lastName"))
                        .put("externalThumb", profile.optString("avatarFullUrl"))
                        .put("externalUid", member.facebookId).put("externalNetwork", "facebook")
                        .put("status", relation.equals("friend") ? "mutual" : relation));
            }
        }
        return paginated(results);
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

    /**
     * Keeps the minutes of an upload of band samples by their local time (UTC plus the payload's
     * time zone and DST offsets), and the last offset it reached for each of its devices.
     */
    private void addSync(User user, JSONObject payload) throws JSONException {
        user.lastUpload = System.currentTimeMillis();
        String[] zone = {payload.optString("timeZone", "+00:00"), payload.optString("dstOffset", "+00:00")};
        JSONArray details = payload.optJSONArray("detail");
        for (int i = 0; details != null && i < details.length(); i++) {
            JSONArray series = details.getJSONObject(i).getJSONArray("dataSeries");
            for (int j = 0; j < series.length(); j++) {
                JSONObject stream = series.getJSONObject(j);
                JSONArray metrics = stream.getJSONArray("metrics");
                JSONArray values = stream.getJSONArray("value");
                long minute = stream.getLong("startTime") + offset(zone);
                for (int k = 0; k < values.length(); k++, minute += stream.optInt("intervalMetric", 1) * 60000L) {
                    int[] sample = new int[METRICS.size()];
                    for (int m = 0; m < metrics.length(); m++) {
                        if (METRICS.contains(metrics.getString(m))) {
                            sample[METRICS.indexOf(metrics.getString(m))] = values.getJSONArray(k).getInt(m);
                        }
                    }
                    user.minutes.put(minute, sample);
                    user.dayZones.put(minute - Math.floorMod(minute, DAY), zone);
                }
            }
        }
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
        info.put("isFacebookLinked", user.facebookId != null);
        if (!info.has("concatenatedName")) {
            info.put("concatenatedName",
                    (info.optString("firstName") + " " + info.optString("lastName")).trim());
        }
        int fuel = total(user, Long.MIN_VALUE, Long.MAX_VALUE)[1];
        int activeDays = user.dayZones.size();
        JSONArray totals = new JSONArray()
                .put(new JSONObject().put("activityType", "all").put("lifetimeTotalFuel", fuel))
                .put(new JSONObject().put("activityType", "galralio").put("records", records(user))
                        .put("metrics", new JSONObject().put("lifetimeTotalFuel", fuel)
                                .put("activeDays", activeDays)
                                .put("lifetimeAverageFuelDay", fuel / Math.max(1, activeDays))));
        JSONArray friends = new JSONArray();
        for (String upmId : user.friends) {
            friends.put(person(usersByUpmId.get(upmId)));
        }
        // The goal in effect on each of the seven days from today, and the last 30 days' averages.
        JSONArray goals = new JSONArray();
        for (LocalDate day = LocalDate.now(ZoneOffset.UTC), end = day.plusDays(7); day.isBefore(end); day = day.plusDays(1)) {
            Map.Entry<LocalDate, Integer> goal = user.goals.floorEntry(day);
            goals.put(new JSONObject().put("startTime", day.toString()).put("value", goal == null ? 0 : goal.getValue()));
        }
        long now = System.currentTimeMillis();
        int[] month = total(user, now - 30 * DAY, now);
        JSONObject averages = new JSONObject().put("averageFuel", month[1] / 30).put("averageStars", month[3] / 30)
                .put("percentDaysActive", user.dayZones.subMap(now - 30 * DAY, now).size() * 100 / 30);
        return new JSONObject().put("userInfo", new JSONArray().put(info)).put("userTotals", totals)
                .put("requestingAppSecificObjects", new JSONObject().put("thirtyDayAverages", averages)
                        .put("dailyGoalsForCurrentWeek", goals))
                .put("friendsList", new JSONObject().put("friends", friends)
                        .put("count", friends.length()));
    }

    /**
     * The records of the user's local days: the best day, week (from Monday) and month by fuel, and
     * the best day of each weekday, each dated by the day its span starts.
     */
    private static JSONArray records(User user) throws JSONException {
        Map<String, long[]> best = new LinkedHashMap<String, long[]>();
        for (long day : user.dayZones.keySet()) {
            LocalDate date = LocalDate.ofEpochDay(day / DAY);
            long week = date.minusDays(date.getDayOfWeek().getValue() - 1).toEpochDay() * DAY;
            String weekday = date.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL,
                    java.util.Locale.US);
            keepBest(best, "dayBestFuel", day, total(user, day, day + DAY)[1]);
            keepBest(best, "best" + weekday, day, total(user, day, day + DAY)[1]);
            keepBest(best, "weekBestFuel", week, total(user, week, week + 7 * DAY)[1]);
            long month = monthStart(day);
            long next = LocalDate.ofEpochDay(month / DAY).plusMonths(1).toEpochDay() * DAY;
            keepBest(best, "monthBestFuel", month, total(user, month, next)[1]);
        }
        JSONArray records = new JSONArray();
        for (Map.Entry<String, long[]> record : best.entrySet()) {
            records.put(new JSONObject().put("name", record.getKey()).put("value", record.getValue()[1])
                    .put("achievementId", record.getKey() + record.getValue()[0])
                    .put("dateAchieved", LocalDate.ofEpochDay(record.getValue()[0] / DAY).toString()));
        }
        return records;
    }

    private static void keepBest(Map<String, long[]> best, String name, long start, int fuel) {
        if (!best.containsKey(name) || best.get(name)[1] < fuel) {
            best.put(name, new long[] {start, fuel});
        }
    }

    /** Sums calories, fuel, steps and stars of the user's minutes in [from, to), local time. */
    static int[] total(User user, long from, long to) {
        int[] total = new int[METRICS.size()];
        for (int[] sample : user.minutes.subMap(from, to).values()) {
            for (int i = 0; i < total.length; i++) {
                total[i] += sample[i];
            }
        }
        return total;
    }

    private static JSONObject totalsJson(JSONObject json, int[] total, String fuelKey)
            throws JSONException {
        return json.put("calories", total[0]).put(fuelKey, total[1]).put("steps", total[2])
                .put("stars", total[3]);
    }

    /**
     * One all-day activity for each local day with minutes whose UTC span meets [from, to], and
     * the goal in effect on each of those days as its challenge.
     */
    private JSONObject allDayActivities(User user, long from, long to) throws JSONException {
        JSONArray activities = new JSONArray();
        JSONArray challenges = new JSONArray();
        for (Map.Entry<Long, String[]> day : user.dayZones.entrySet()) {
            long start = day.getKey() - offset(day.getValue());
            Map.Entry<LocalDate, Integer> goal = user.goals.floorEntry(LocalDate.ofEpochDay(day.getKey() / DAY));
            if (start + DAY > from && start <= to && goal != null) {
                challenges.put(new JSONObject().put("activityId", "allday" + day.getKey())
                        .put("targetValue", goal.getValue()));
            }
            if (start + DAY > from && start <= to) {
                int[] total = total(user, day.getKey(), day.getKey() + DAY);
                activities.put(new JSONObject().put("activity", new JSONObject()
                        .put("activityId", "allday" + day.getKey()).put("activityType", "ALL_DAY")
                        .put("startTimeUtc", utc(start)).put("timeZone", day.getValue()[0])
                        .put("dstOffset", day.getValue()[1]).put("totalDuration", DAY)
                        .put("totalCalories", total[0]).put("totalFuel", total[1])
                        .put("totalSteps", total[2]).put("totalStars", total[3])));
            }
        }
        return new JSONObject().put("activities", activities).put("challenges", challenges);
    }

    /** Each month with minutes from the month of from up to to: its totals and its days'. */
    private JSONObject monthlySummaries(User user, long from, long to) throws JSONException {
        JSONArray monthly = new JSONArray();
        JSONArray history = null;
        long month = Long.MIN_VALUE;
        for (long day : user.dayZones.subMap(monthStart(from), to).keySet()) {
            if (monthStart(day) != month) {
                month = monthStart(day);
                long next = LocalDate.ofEpochDay(month / DAY).plusMonths(1).toEpochDay() * DAY;
                history = new JSONArray();
                monthly.put(new JSONObject().put("history", history).put("summary", totalsJson(
                        new JSONObject().put("startDate", month), total(user, month, next), "totalFuel")));
            }
            history.put(totalsJson(new JSONObject().put("startDate", day),
                    total(user, day, day + DAY), "fuel"));
        }
        return monthly.length() == 0 ? new JSONObject().put("emptyMessage", "No activity")
                : new JSONObject().put("monthly", monthly);
    }

    /** Each day with minutes in [from, to), in fidelity slices of its local day. */
    private JSONObject dailySummaries(User user, long from, long to, int fidelity)
            throws JSONException {
        JSONArray daily = new JSONArray();
        for (long day : user.dayZones.subMap(from, to).keySet()) {
            JSONArray history = new JSONArray();
            for (long slice = day; slice < day + DAY; slice += DAY / fidelity) {
                history.put(totalsJson(new JSONObject().put("distance", 0),
                        total(user, slice, slice + DAY / fidelity), "fuel"));
            }
            daily.put(new JSONObject().put("summary", new JSONObject().put("startDate", day))
                    .put("activityIds", new JSONArray().put(new JSONObject()
                            .put("activityId", "allday" + day)))
                    .put("history", history));
        }
        return new JSONObject().put("daily", daily);
    }

    /** Creates a session (a new id) or replaces the one the body's id names. */
    private JSONObject saveSession(User user, JSONObject body, boolean update)
            throws JSONException, HttpError {
        String id = update ? body.getString("id") : "session" + nextId++;
        if (update && !user.sessions.containsKey(id)) {
            throw new HttpError(404, "no such session: " + id);
        }
        JSONObject activity = new JSONObject().put("activityId", id).put("activityType", "SESSION")
                .put("startTimeUtc", utc(body.getLong("startTime")))
                .put("timeZone", body.optString("timeZone")).put("dstOffset", body.optString("dstOffset"))
                .put("externalId", body.optString("externalId"))
                .put("sessionName", body.optString("userSessionType"))
                .put("totalFuel", body.optInt("fuel")).put("totalCalories", body.optInt("calories"))
                .put("totalSteps", body.optInt("steps")).put("totalDistance", body.optDouble("distance", 0))
                .put("totalDuration", body.optLong("duration")).put("isModified", body.optBoolean("modified"))
                .put("sessionIntensity", body.optString("sessionIntensity"));
        user.sessions.put(id, new JSONObject().put("activity", activity)
                .put("startTime", body.getLong("startTime")).put("updated", System.currentTimeMillis()));
        return new JSONObject().put("activities",
                new JSONArray().put(new JSONObject().put("activityId", id)));
    }

    /** The sessions whose time under key (startTime or updated) lies in [from, to]. */
    private JSONObject sessions(User user, String key, long from, long to) throws JSONException {
        JSONArray sessions = new JSONArray();
        for (JSONObject session : user.sessions.values()) {
            if (session.getLong(key) >= from && session.getLong(key) <= to) {
                sessions.put(session);
            }
        }
        return new JSONObject().put("sessions", sessions);
    }

    /** A user as the friends lists show them. */
    private static JSONObject person(User user) throws JSONException {
        JSONObject profile = user.profile;
        return new JSONObject().put("upmId", profile.getString("upmId"))
                .put("name", profile.optString("screenName"))
                .put("firstName", profile.optString("firstName"))
                .put("lastName", profile.optString("lastName"))
                .put("avatar", profile.optString("avatarFullUrl"))
                .put("sportActivity", user.minutes.isEmpty() ? new JSONArray()
                        : new JSONArray().put("GALRALIO"));
    }

    /** invitation/create sends other an invite; accept makes them friends, delete parts them. */
    private boolean friendAction(User user, User other, String action) throws JSONException {
        if (action.equals("invitation/create")) {
            JSONObject profile = user.profile;
            // Invites to one user are a second apart at least: the app keeps one a second.
            other.lastInvite = Math.max(System.currentTimeMillis(), other.lastInvite + 1000);
            other.notifications.add(new JSONObject().put("id", "invite" + nextId++)
                    .put("fromUpmId", profile.getString("upmId")).put("status", "UNREAD")
                    .put("created", utc(other.lastInvite))
                    .put("templateParams", new JSONObject()
                            .put("userFirstName", profile.optString("firstName"))
                            .put("userLastName", profile.optString("lastName"))
                            .put("userDisplayName", profile.optString("screenName"))
                            .put("avatarUrl", profile.optString("avatarFullUrl"))));
        } else if (action.equals("invitation/accept")) {
            user.friends.add(other.profile.getString("upmId"));
            other.friends.add(user.profile.getString("upmId"));
        } else if (action.equals("delete")) {
            user.friends.remove(other.profile.getString("upmId"));
            other.friends.remove(user.profile.getString("upmId"));
        } else if (!action.equals("invitation/reject")) {
            return false;
        }
        return true;
    }

    /**
     * The fuel of the user and their friends in a period of the user's local days (in the zone
     * of their latest upload); weeks start on Monday.
     */
    private JSONObject leaderboard(User user, String frequency) throws JSONException, HttpError {
        long now = System.currentTimeMillis()
                + (user.dayZones.isEmpty() ? 0 : offset(user.dayZones.lastEntry().getValue()));
        long today = now - Math.floorMod(now, DAY);
        long week = today - Math.floorMod(today / DAY + 3, 7) * DAY;
        long from = frequency.equals("TODAY") ? today : frequency.equals("YESTERDAY") ? today - DAY
                : frequency.equals("CURRENTWEEK") ? week : week - 7 * DAY;
        long to = frequency.equals("YESTERDAY") ? today : frequency.equals("LASTWEEK") ? week : today + DAY;
        List<String> upmIds = new ArrayList<String>(user.friends);
        upmIds.add(user.profile.getString("upmId"));
        JSONArray board = new JSONArray();
        for (String upmId : upmIds) {
            User member = usersByUpmId.get(upmId);
            long last = member.minutes.isEmpty() ? 0 : member.minutes.lastKey()
                    - offset(member.dayZones.lastEntry().getValue());
            board.put(new JSONObject().put("upmid", upmId).put("score", total(member, from, to)[1])
                    .put("lastActivityDate", last).put("lastSyncDate", member.lastUpload));
        }
        return new JSONObject().put("leaderboardDetail", board);
    }

    /** Marks the named invites read, or takes them out for "deleted". */
    private JSONObject updateNotifications(User user, String status, JSONArray ids)
            throws JSONException {
        Set<String> named = new HashSet<String>();
        for (int i = 0; i < ids.length(); i++) {
            named.add(ids.getString(i));
        }
        int updated = 0;
        for (Iterator<JSONObject> it = user.notifications.iterator(); it.hasNext(); ) {
            JSONObject notification = it.next();
            if (named.contains(notification.getString("id"))) {
                updated++;
                if ("deleted".equals(status)) {
                    it.remove();
                } else {
                    notification.put("status", status.toUpperCase());
                }
            }
        }
        return new JSONObject().put("result", updated + " updated");
    }

    /**
     * The average daily fuel, over the days they have data, of the users in the community:
     * COMMUNITY_<age range> of all users, or of one gender with _MALE or _FEMALE.
     */
    private JSONObject communityAverage(String community) throws JSONException {
        int fuel = 0;
        int days = 0;
        for (User member : usersByUpmId.values()) {
            String gender = member.profile.optString("gender");
            String range = "COMMUNITY_" + ageRange(member.profile.optString("dateOfBirth"));
            if (community.equals(range) || community.equals(range
                    + (gender.equals("m") ? "_MALE" : gender.equals("f") ? "_FEMALE" : "?"))) {
                fuel += total(member, Long.MIN_VALUE, Long.MAX_VALUE)[1];
                days += member.dayZones.size();
            }
        }
        return new JSONObject().put("avgFuel", days == 0 ? 0 : fuel / days);
    }

    /** The app's community age ranges; 0 (no date of birth) falls in the last. */
    static String ageRange(String dateOfBirth) {
        int age = dateOfBirth.length() < 10 ? 0 : Period.between(
                LocalDate.parse(dateOfBirth.substring(0, 10)), LocalDate.now()).getYears();
        int[] lows = {13, 18, 26, 30, 40, 50, 60};
        String[] ranges = {"14-17", "18-25", "26-29", "30-39", "40-49", "50-59"};
        for (int i = 0; i < ranges.length; i++) {
            if (age >= lows[i] && age < lows[i + 1]) {
                return ranges[i];
            }
        }
        return "60";
    }

    static JSONObject serviceResponse(boolean success) throws JSONException {
        return new JSONObject().put("serviceResponse", new JSONObject()
                .put("header", new JSONObject().put("success", String.valueOf(success))));
    }

    /** The bytes of the one file part of a multipart body. */
    static byte[] multipartFile(byte[] body, String contentType) throws IOException {
        String text = new String(body, "ISO-8859-1");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        return Arrays.copyOfRange(body, text.indexOf("\r\n\r\n") + 4,
                text.lastIndexOf("\r\n--" + boundary));
    }

    /** The milliseconds of time zone and DST offsets such as {"-05:30", "+01:00"}. */
    static long offset(String[] zone) {
        long millis = 0;
        for (String part : zone) {
            String[] hoursMinutes = part.replaceFirst("^[+-]", "").split(":");
            millis += (part.startsWith("-") ? -1 : 1) * (Long.parseLong(hoursMinutes[0]) * 3600000L
                    + Long.parseLong(hoursMinutes[1]) * 60000L);
        }
        return millis;
    }

    /** The first of the month of a local day, as UTC millis. */
    static long monthStart(long day) {
        return LocalDate.ofEpochDay(Math.floorDiv(day, DAY)).withDayOfMonth(1).toEpochDay() * DAY;
    }

    /** A ddmmyy date as the millis of its midnight. */
    static long parseDate(String ddmmyy) {
        int year = Integer.parseInt(ddmmyy.substring(4, 6));
        return LocalDate.of(year + (year < 70 ? 2000 : 1900), Integer.parseInt(ddmmyy.substring(2, 4)),
                Integer.parseInt(ddmmyy.substring(0, 2))).toEpochDay() * DAY;
    }

    /** RFC 3339 in UTC, to the second. */
    static String utc(long millis) {
        return Instant.ofEpochSecond(Math.floorDiv(millis, 1000)).toString();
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

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
