/*
 * Sync status observer created during sign-out. When syncs finish it unregisters itself and wipes
 * the data. Before wiping, it removes the pending SyncStopTask so the timeout does not wipe a
 * second time. Sync-start events are ignored.
 */
package com.jalsalix.fb;

import android.content.ContentResolver;
import android.os.Handler;

import com.jalsalix.fuel.data.SyncStatusObserver;

import galralio.Logger;

class FBSyncController extends SyncStatusObserver {
    final FBApplication application;
    final Runnable stopCallback;

    FBSyncController(FBApplication application, ContentResolver resolver, Handler handler,
                     Runnable stopCallback) {
        super(resolver, handler);
        this.application = application;
        this.stopCallback = stopCallback;
    }


    @Override
    public void onSyncFinished() {
        Logger.debug(FBApplication.tag, "Syncs Stopped in " +
                (System.currentTimeMillis() - application.syncStartMillis) + " millis");
        unregisterObserver();
        /* Cancel the wipe run */
        application.handler.removeCallbacks(stopCallback);
        application.wipeData();
    }

    @Override
    public void onSyncStarted() {
        // Do nothing, we're already stopping.
    }
}
