package com.jalsalix.fb.notifications.push;

import android.content.Context;
import android.preference.PreferenceManager;

import com.jalsalix.fb.R;
import com.urbanairship.push.PushManager;

/**
 * Keeps the push registration in step with the user's push preference.
 */
public class PushNotificationHelper {

    /**
     * Turns push on or off as the preference says (on when never set), as at start-up. Does
     * nothing while the push library has not been started.
     */
    public static void refresh(Context context) {
        if (PushManager.shared() == null) {
            return;
        }
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.prefs_enable_push_notifications), true);
        if (enabled) {
            PushManager.enablePush();
        } else {
            PushManager.disablePush();
        }
    }
}
