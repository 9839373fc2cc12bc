/*
 * Receives the needs-setup and needs-logout broadcasts and starts the setup or logout screen from
 * the given context. It owns a HandlerThread on which broadcasts are delivered. register also
 * posts an AccountCheckTask there, so a missing or removed account is handled even if no broadcast
 * arrives. unregister quits the thread and clears it, so the next register starts a new one.
 */
package com.jalsalix.fb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.jalsalix.fb.setup.SetupActivity;

import galralio.Logger;

public class SetupLogoutReceiver extends BroadcastReceiver {
    static final String tag = SetupLogoutReceiver.class.getSimpleName();
    private Handler handler;
    private HandlerThread thread;


    public SetupLogoutReceiver() {
        // Starting the thread here makes handler ready for the first register.
        startThread();
    }

    private void startThread() {
        thread = new HandlerThread(tag);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (action.equals("com.jalsalix.fuel.broadcast.NEEDS_SETUP")) {
                Logger.warn(tag, "Setup required. Starting setup.");
                context.startActivity(SetupActivity.createIntent(context));
            } else if (action.equals("com.jalsalix.fuel.broadcast.NEEDS_LOGOUT")) {
                Logger.warn(tag, "Requesting logout.");
                context.startActivity(MainActivity.createLogoutIntent(context));
            }
        }
    }

    public void register(Context context) {
        if (thread == null) {
            startThread();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalsalix.fuel.broadcast.NEEDS_SETUP");
        intentFilter.addAction("com.jalsalix.fuel.broadcast.NEEDS_LOGOUT");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, and the handler makes
        // onReceive run on the receiver's thread.
        context.registerReceiver(this, intentFilter, null, handler, Context.RECEIVER_NOT_EXPORTED);
        handler.post(new AccountCheckTask(this, context));
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
        // quitSafely lets messages already due, such as a pending AccountCheckTask, run before the
        // looper stops.
        thread.quitSafely();
        thread = null;
    }
}
