/*
 * First step of delivering the sync status: when run, it posts a DeliverSessionTask to the
 * listener's Handler, so onSyncStatus runs on that handler's thread.
 */
package com.jalsalix.fuel.device;

import android.os.Handler;

class PostSessionTask implements Runnable {
    final DeviceSyncService.ServiceBinder owner;
    final Handler handler;
    final SyncListener listener;

    PostSessionTask(DeviceSyncService.ServiceBinder owner, Handler handler, SyncListener listener) {
        this.owner = owner;
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void run() {
        this.handler.post(new DeliverSessionTask(this));
    }
}
