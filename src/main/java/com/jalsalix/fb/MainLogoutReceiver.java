/*
 * Broadcast receiver tied to MainActivity: a needs-setup broadcast launches setup, a needs-logout
 * broadcast runs logoutAndSetup, and other or missing actions are ignored. It follows
 * SetupLogoutReceiver's dispatch but acts through the activity instead of starting screens from a
 * bare context.
 */
package com.jalsalix.fb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import galralio.Logger;

class MainLogoutReceiver extends BroadcastReceiver {
    final MainActivity activity;
    MainLogoutReceiver(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (action.equals("com.jalsalix.fuel.broadcast.NEEDS_SETUP")) {
                Logger.warn(MainActivity.TAG, "Setup required. Starting setup.");
                activity.launchSetup();
            } else if (action.equals("com.jalsalix.fuel.broadcast.NEEDS_LOGOUT")) {
                Logger.warn(MainActivity.TAG, "Logout requested. Starting logout.");
                activity.logoutAndSetup();
            }
        }
    }
}
