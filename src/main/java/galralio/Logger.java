package galralio;

import android.content.Context;
import android.util.Log;

/**
 * The app's one logging and analytics front: log lines go to logcat, tracked events and pages
 * are logged under the analytics tag with the tracking identifier once it is known.
 */
public class Logger {

    private static final String ANALYTICS_TAG = "Analytics";

    /**
     * Tracking identifier of the analytics service; null until AnalyticsInitTask has run.
     */
    public static volatile String analytics;

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message, Throwable cause) {
        Log.d(tag, String.valueOf(message), cause);
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void info(String tag, String message, Throwable cause) {
        Log.i(tag, String.valueOf(message), cause);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message, Throwable cause) {
        Log.w(tag, String.valueOf(message), cause);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable cause) {
        Log.e(tag, String.valueOf(message), cause);
    }

    /**
     * Tracks a user action or event: the section of the app, the event's key and its value.
     * The context may be null.
     */
    public static void trackEvent(Context context, String section, String key, String value) {
        Log.i(ANALYTICS_TAG, "event " + section + " " + key + "=" + value + " id=" + analytics);
    }

    /**
     * Tracks a page view: the section of the app and the page's path.
     */
    public static void trackPage(String section, String page) {
        Log.i(ANALYTICS_TAG, "page " + section + " " + page + " id=" + analytics);
    }
}
