package com.jalsalix.fb.notifications.push;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalsalix.profile.data.ProfileStore;
import com.urbanairship.push.PushManager;

import galralio.Logger;

/**
 * The push manager's intent receiver. A push tells of a new friend invite or notification, so it
 * asks for an expedited social sync past the download throttle, which brings the invites and the
 * badges up to date.
 */
public class PushNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = PushNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PushManager.ACTION_PUSH_RECEIVED.equals(intent.getAction())) {
            Logger.debug(TAG, "Push received: " + intent.getStringExtra(PushManager.EXTRA_ALERT));
            Account account = ProfileStore.getAccount(context);
            if (account != null) {
                Bundle extras = new Bundle();
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                extras.putBoolean("com.jalsalix.sync.social.override_download_throttle", true);
                ContentResolver.requestSync(account, "com.jalsalix.social", extras);
            }
        }
    }
}
