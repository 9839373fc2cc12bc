package standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;

import com.android.volley.toolbox.RequestFuture;
import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.social.sync.SocialSyncAdapter;

import galralio.FlagRequestFactory;
import galralio.HttpsUriBuilders;
import galralio.VolleyProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/** Starts an ApiServer for a test, points the app's hosts at it, and lets Volley deliver. */
public final class LocalApi {

    public static ApiServer start() throws IOException {
        ApiServer server = new ApiServer(0);
        System.setProperty(HttpsUriBuilders.SERVER_PROPERTY, server.url());
        // The queue is static and outlives a test's application: one that signed out left it stopped.
        VolleyProvider.getRequestQueue(org.robolectric.RuntimeEnvironment.getApplication()).start();
        return server;
    }

    public static void stop(ApiServer server) {
        System.clearProperty(HttpsUriBuilders.SERVER_PROPERTY);
        server.stop();
    }

    /** Adds a user to the server and their account and token to the device; returns the token. */
    public static String signIn(ApiServer server, Context context, String profile) throws Exception {
        String token = server.addUser(new JSONObject(profile)).getString("access_token");
        Account account = new Account(new JSONObject(profile).getString("email"), "jalsalix.com");
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        AccountManager.get(context).setAuthToken(account, "GALRALIO", token);
        return token;
    }

    /** Uploads band minutes of the given fuel from startTime (UTC) through the app's sync request. */
    public static void uploadFuel(Context context, String token, long startTime, int... fuel) throws Exception {
        JSONArray values = new JSONArray();
        for (int minute : fuel) {
            values.put(new JSONArray().put(minute));
        }
        JSONObject stream = new JSONObject().put("startTime", startTime)
                .put("metrics", new JSONArray().put("fuel")).put("value", values);
        RequestFuture<JSONObject> sent = RequestFuture.newFuture();
        VolleyProvider.getRequestQueue(context).add(FlagRequestFactory.createFlagRequest(token, "galralio", true,
                new JSONObject().put("detail", new JSONArray().put(new JSONObject()
                        .put("dataSeries", new JSONArray().put(stream)))), "api.service.example", sent, sent));
        await(sent);
    }

    /** What the server answers the user of the token for a GET of path (with its query). */
    public static JSONObject get(ApiServer server, String token, String path) throws Exception {
        URL url = new URL(server.url() + "/" + path + (path.contains("?") ? "&" : "?") + "access_token=" + token);
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** What the server answers the user of the token for a POST of body (form or JSON) to path. */
    public static JSONObject post(ApiServer server, String token, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/" + path
                + "?access_token=" + token).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes("UTF-8"));
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** Idles the main looper, where Volley delivers, until done holds; at most 10 s. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    public static <T> T await(RequestFuture<T> future) throws Exception {
        idleUntil(future::isDone);
        return future.get();
    }

    /** Runs the sync adapter for the signed-in account as the sync manager would; returns its result. */
    public static SyncResult sync(AbstractThreadedSyncAdapter adapter, String authority, Bundle extras) throws Exception {
        SyncResult result = new SyncResult();
        runBlocking(() -> adapter.onPerformSync(ProfileStore.getAccount(adapter.getContext()), extras, authority,
                null, result));
        return result;
    }

    /** Runs the social sync adapter as the sync manager would for a manual sync. */
    public static SyncResult syncSocial(Context context) throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean("com.jalsalix.sync.social.override_download_throttle", true);
        return sync(new SocialSyncAdapter(context, false), "com.jalsalix.social", extras);
    }

    public interface Job {
        void run() throws Exception;
    }

    /** Runs a blocking job (as a sync adapter's thread would) while the main looper idles. */
    public static void runBlocking(Job job) throws Exception {
        Exception[] failure = new Exception[1];
        Thread worker = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        worker.start();
        idleUntil(() -> !worker.isAlive());
        if (failure[0] != null) {
            throw failure[0];
        }
    }
}
