/*
 * Runnable that puts a SyncListener and its Handler into the sync service's observers, so the
 * change happens on whichever thread runs the task.
 */
package com.jalsalix.fuel.device;

import android.os.Handler;

class RegisterListenerTask implements Runnable {

    final DeviceSyncService.ServiceBinder binder;
    final SyncListener listener;
    final Handler handler;

    RegisterListenerTask(DeviceSyncService.ServiceBinder binder, SyncListener listener, Handler handler) {
        this.binder = binder;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        binder.service.observers.put(listener, handler);
    }
}
