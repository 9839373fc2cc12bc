/*
 * Sets up crash reporting, push settings and a background handler thread when the process is
 * created, and runs sign-out on that same thread. signOut stops the request queue and removes the
 * account, then waits for syncs to stop. FBSyncController wipes the data and cancels the timeout
 * when syncs finish, and SyncStopTask wipes after two seconds if they have not. wipeData clears
 * provider data, pending requests, the stored profile, both caches and any open Session.
 */
package com.jalsalix.fb;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.jalsalix.fb.notifications.push.PushNotificationReceiver;
import com.jalsalix.fuel.data.SyncStatusObserver;
import com.jalsalix.fuel.data.FuelUris;
import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.social.data.SocialContract;

import io.fabric.sdk.android.Fabric;

import galralio.VolleyProvider;
import galralio.Logger;

public class FBApplication extends Application {
    static final String tag = FBApplication.class.getSimpleName();

    /**
     * Set on the handler thread during signOut; SyncStopTask unregisters and clears it.
     */
    SyncStatusObserver syncController;
    /**
     * Looper of the background HandlerThread; it runs the analytics start, the sign-out sync watch
     * and its timeout.
     */
    Handler handler;
    /**
     * Time signOut began, read only for elapsed-time log lines.
     */
    long syncStartMillis;
    @Override
    public void onCreate() {
		super.onCreate();
        Fabric.with(this, new Crashlytics());
        Crashlytics.setString("environment", "prod");

        initPushNotifications();
        com.adobe.mobile.Config.setContext(this.getApplicationContext());

        HandlerThread analyticsThread = new HandlerThread(tag);
        analyticsThread.start();
        // The thread is not quit here, so this handler stays usable later for signOut.
        handler = new Handler(analyticsThread.getLooper());

        handler.post(new AnalyticsInitTask(this));
	}


    private void initPushNotifications() {

        // Initialize Urban Airship library...
        com.urbanairship.UAirship.takeOff(this);

        // Apply user preferences
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(this.getString(R.string.prefs_enable_push_notifications), true);

        if (enabled) {
            com.urbanairship.push.PushManager.enablePush();
        } else {
            com.urbanairship.push.PushManager.disablePush();
        }

        com.urbanairship.push.PushManager pushManager = com.urbanairship.push.PushManager.shared();
        pushManager.setIntentReceiver(PushNotificationReceiver.class);

        String apid = com.urbanairship.push.PushManager.shared().getAPID();
        Logger.debug(tag, "Urban Airship APID: " + apid );
    }

	public void signOut() {
        // Paused here so no new requests go out while the account is removed; wipeData cancels all
        // requests and starts the queue again.
        VolleyProvider.getRequestQueue(this).stop();
        AccountManager am = AccountManager.get(this);
        if (am != null) {
            Account account = ProfileStore.getAccount(this);
            if (account != null) {
                // A null authority cancels syncs for every authority of this account.
                ContentResolver.cancelSync(account, null);
                am.removeAccount(account, null, null);
            }
        }
        final SyncStopTask syncStopTask = new SyncStopTask(this);
        // Built on the handler's thread: the observer posts its first check there from its
        // constructor, which must not run before the controller is complete.
        handler.post(new Runnable() {
            @Override
            public void run() {
                syncController = new FBSyncController(FBApplication.this, getContentResolver(), handler, syncStopTask);
            }
        });
        syncStartMillis = System.currentTimeMillis();
        // Timeout: if no sync-finished event arrives within 2,000 ms, SyncStopTask wipes anyway;
        // FBSyncController removes this callback when syncs stop first.
        handler.postDelayed(syncStopTask, 2_000);
    }

    final void wipeData() {
        Logger.debug(tag, "Wiping data");
        // Ask the fuel and social providers to wipe their data.
        getContentResolver().call(FuelUris.baseUri, "com.jalsalix.fuel.method.wipe", null , null);
        getContentResolver().call(SocialContract.BASE_URI, "com.jalsalix.social.method.wipe", null , null);
        RequestQueue requestQueue = VolleyProvider.getRequestQueue(getApplicationContext());
        // Cancels every queued request, then restarts the queue that signOut stopped.
        requestQueue.cancelAll(new AllRequestsFilter(this));
        requestQueue.start();
        ProfileStore.clearProfile(this);
        VolleyProvider.clearImageCache();
        VolleyProvider.getRequestQueue(this).getCache().clear();
        // Uses the in-memory active Session, falling back to one reopened from the token cache,
        // and closes it while clearing its saved token.
        Session session = Session.getActiveSession();
        if (session == null) {
            session = Session.openActiveSessionFromCache(this);
        }
        if (session != null && session.isOpened()) {
            session.closeAndClearTokenInformation();
        }
        Logger.debug(tag, "Done wiping data total elapsed: "  +
                (System.currentTimeMillis() - syncStartMillis));
    }

}
