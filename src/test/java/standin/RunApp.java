package standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalsalix.account.LoginAuthenticator;
import com.jalsalix.fb.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (README): starts the app as a phone's launcher would, with the stand-in server
 * and band up, and prints each screen. The phone has no account, so it goes through the first run
 * as a user would: sign in on the web login, let setup find the band, get started, and land on the
 * home screen. Surefire leaves it out unless named: mvn -B test -Dtest=RunApp
 * -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    public static final String EMAIL = "ann@example.com";
    public static final String PASSWORD = "secret";
    /** The device identification number of the user's band on the server. */
    public static final String DIN = "0f8fad5b-d9cb-469f-a165-70867728950e";
    public static SimulatedBand band;

    /** The host's part: the clock at now, the server with the user and her band, the band up. */
    public static ApiServer hostUp(boolean bandInRange) throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ApiServer server = LocalApi.start();
        String token = server.addUser(new JSONObject().put("email", EMAIL).put("password", PASSWORD)
                .put("firstName", "Ann").put("lastName", "Lee").put("screenName", "ann")
                .put("discoveryToken", "11223344").put("dailyGoal", 1500)).getString("access_token");
        server.addDevice(token, "1", new JSONObject().put("serialNo", SimulatedBand.SERIAL)
                .put("deviceType", "GALRALIO").put("din", DIN));
        Application app = RuntimeEnvironment.getApplication();
        band = bandInRange ? SimulatedBand.bringUp(app) : null;
        LocalServices.start();
        return server;
    }

    /** The activity that the manifest's launcher entry names, started as the launcher starts it. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        return start(main.setClassName(app, launcher.activityInfo.name));
    }

    /** Starts what the app asked to start last. */
    public static ActivityController<? extends Activity> next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return start(intent);
    }

    public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
        settle();
        return controller;
    }

    /**
     * Robolectric's AccountManager never calls the authenticator: the host hands the app's
     * authenticator the pending request and opens the activity it answers with.
     */
    public static ActivityController<? extends Activity> authenticate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle options = shadowOf(AccountManager.get(app)).getNextAddAccountOptions();
        Bundle result = new LoginAuthenticator(app).addAccount(null, "jalsalix.com", "GALRALIO", null, options);
        return start((Intent) result.getParcelable(AccountManager.KEY_INTENT));
    }

    /** Robolectric's WebView loads no page: submits the login form and hands its redirect to the client. */
    public static Uri submitLogin(Activity login, String email, String password) throws Exception {
        WebView webView = login.findViewById(R.id.login_webview);
        Uri submit = Uri.parse(shadowOf(webView).getLastLoadedUrl()).buildUpon().path("/login/submit.do").clearQuery()
                .appendQueryParameter("email", email).appendQueryParameter("password", password).build();
        return follow(webView, submit.toString());
    }

    /** Fetches the login page at url as the WebView would and hands its redirect to the client; returns it. */
    public static Uri follow(WebView webView, String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        return Uri.parse(redirect);
    }

    /** Lets the main looper, the band's air and the app's services, syncs and workers run for a second. */
    public static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            LocalServices.deliverStarts();
            LocalApi.deliverSyncs();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /**
     * Settles until done holds, at least 30 s of the phone's time and at most 20 s of real time,
     * so that the app's worker threads get their turn on a busy machine too.
     */
    public static void settleUntil(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        for (int i = 0; !done.call() && (i < 30 || System.currentTimeMillis() < deadline); i++) {
            settle();
        }
    }

    public static void tap(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    /** The visible texts of the activity's view tree, one a line. */
    public static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        texts(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : "")
                + "\n" + screen(activity));
    }

    /**
     * The first run up to the band list: the launcher's screen sends the user to setup, who signs
     * in on the web login; setup then fetches the profile and the user's bands and looks for them.
     */
    public static ActivityController<? extends Activity> signIn() throws Exception {
        print(launch().get());
        ActivityController<? extends Activity> setup = next();
        print(setup.get());
        tap(setup.get(), R.id.button_login);
        setup.pause();
        Activity login = authenticate().get();
        print(login);
        submitLogin(login, EMAIL, PASSWORD);
        settleUntil(login::isFinishing);
        setup.resume();
        settle();
        return setup;
    }

    /** The whole first run: sign in, the band found and paired, get started; returns the home screen. */
    public static Activity firstRun() throws Exception {
        Activity setup = signIn().get();
        settleUntil(() -> setup.findViewById(R.id.button_get_started) != null);
        print(setup);
        tap(setup, R.id.button_get_started);
        Activity home = next().get();
        print(home);
        return home;
    }

    /** Opens the drawer with the toolbar's navigation button and lets it slide open. */
    public static void openDrawer(Activity activity) {
        ViewGroup toolbar = activity.findViewById(R.id.toolbar_actionbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        View drawer = activity.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    @Test
    public void run() throws Exception {
        ApiServer server = hostUp(true);
        try {
            Activity home = firstRun();
            for (int second = 0; second < 5; second++) {
                settle(); // the band syncs
            }
            openDrawer(home);
            print(home);
        } finally {
            LocalApi.stop(server);
        }
    }
}
