/*
 * Stand-in for the Urban Airship push manager, which can't be had here. There is no push server:
 * deliverPush plays the part of a push arriving, and hands it to the app's intent receiver as the
 * SDK does, while push is enabled. The APID is made once and kept in the app's preferences.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private static final String PREFS = "com.urbanairship.push";
    private static PushManager shared;

    private final Context context;
    private final SharedPreferences prefs;
    private Class<? extends BroadcastReceiver> intentReceiver;

    private PushManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getString("apid", null) == null) {
            prefs.edit().putString("apid", UUID.randomUUID().toString()).apply();
        }
    }

    public static void init(Context context) {
        shared = new PushManager(context.getApplicationContext());
    }

    public static PushManager shared() {
        return shared;
    }

    public static void enablePush() {
        shared.prefs.edit().putBoolean("enabled", true).apply();
    }

    public static void disablePush() {
        shared.prefs.edit().putBoolean("enabled", false).apply();
    }

    public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
        intentReceiver = receiver;
    }

    public String getAPID() {
        return prefs.getString("apid", null);
    }

    public void setAlias(String alias) {
        prefs.edit().putString("alias", alias).apply();
    }

    /** A push with the given alert text arrives; returns whether it was handed on. */
    public boolean deliverPush(String alert) {
        if (intentReceiver == null || !prefs.getBoolean("enabled", false)) {
            return false;
        }
        Intent intent = new Intent(ACTION_PUSH_RECEIVED).setClass(context, intentReceiver);
        intent.putExtra(EXTRA_ALERT, alert);
        context.sendBroadcast(intent);
        return true;
    }
}
