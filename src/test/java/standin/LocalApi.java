package standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.android.volley.toolbox.RequestFuture;
import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.social.sync.SocialSyncAdapter;

import galralio.FlagRequestFactory;
import galralio.HttpsUriBuilders;
import galralio.VolleyProvider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Starts an ApiServer for a test, points the app's hosts at it, and lets Volley deliver; runs the
 * app's sync adapters as the phone's sync manager would.
 */
public final class LocalApi {
    /** The app whose syncs deliverSyncs runs, the requests it has handled and the syncs running, by authority. */
    private static Application syncedApp;
    private static final Map<String, Integer> handled = new ConcurrentHashMap<>();
    private static final Set<String> running = ConcurrentHashMap.newKeySet();
    /** The app's sync services, by the authority each syncs. */
    private static final Map<String, Class<? extends Service>> syncServices = new LinkedHashMap<>();

    public static ApiServer start() throws IOException {
        ApiServer server = new ApiServer(0);
        System.setProperty(HttpsUriBuilders.SERVER_PROPERTY, server.url());
        // The queue is static and outlives a test's application: one that signed out left it stopped.
        VolleyProvider.getRequestQueue(RuntimeEnvironment.getApplication()).start();
        return server;
    }

    public static void stop(ApiServer server) {
        // The syncs still running end first; Volley delivers their replies on the main looper.
        for (long end = System.currentTimeMillis() + 10000; !running.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(5000000);
        }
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

    /**
     * Plays the phone's sync manager: starts, through each sync service's binder on the adapter's
     * own thread, the syncs that the app requested (ContentResolver.requestSync, with its extras)
     * since the last call, and the first sync of each authority that the account syncs
     * automatically. A request waits while its adapter is busy.
     */
    public static void deliverSyncs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        if (app != syncedApp) {
            syncedApp = app;
            handled.clear();
            running.clear();
            syncServices.clear();
            for (ResolveInfo info : app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA)) {
                Class<? extends Service> serviceClass = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
                // Each test's app is a new process, whose services hold no adapter of the one before.
                for (Class<?> c = serviceClass; c != Service.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers())
                                && AbstractThreadedSyncAdapter.class.isAssignableFrom(field.getType())) {
                            field.setAccessible(true);
                            field.set(null, null);
                        }
                    }
                }
                XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(app.getPackageManager(), "android.content.SyncAdapter");
                while (xml.next() != XmlResourceParser.START_TAG) {
                }
                syncServices.put(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "contentAuthority"),
                        serviceClass);
            }
        }
        Account account = ProfileStore.getAccount(app);
        if (account == null) {
            return;
        }
        for (Map.Entry<String, Class<? extends Service>> sync : syncServices.entrySet()) {
            String authority = sync.getKey();
            ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
            int requests = status == null ? 0 : status.syncRequests + (status.syncAutomatically && status.state > 0 ? 1 : 0);
            if (requests > handled.getOrDefault(authority, 0) && running.add(authority)) {
                Bundle extras = status.syncRequests > 0 ? status.syncExtras : new Bundle();
                handled.put(authority, requests);
                ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.setupService(sync.getValue()).onBind(bind));
                ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the sync manager calls as the system
                adapter.startSync(new ISyncContext.Stub() {
                    @Override
                    public void onFinished(SyncResult result) {
                        if (result.syncAlreadyInProgress) { // its adapter runs the other authority's sync
                            handled.merge(authority, -1, Integer::sum);
                        }
                        running.remove(authority);
                    }

                    @Override
                    public void sendHeartbeat() {
                    }
                }, authority, account, extras);
                ShadowBinder.setCallingUid(Process.myUid());
            }
        }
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
