/*
 * Worker-thread task posted by ServiceBinder.addListener that records which Handler a listener's
 * events go to; adding the same listener again just replaces its Handler.
 */
package com.jalsalix.fuel.device;

import android.os.Handler;

class AddListenerTask implements Runnable {
    final DeviceService.ServiceBinder binder;
    final DeviceListener listener;
    final Handler responseHandler;

    AddListenerTask(DeviceService.ServiceBinder binder, DeviceListener listener, Handler responseHandler) {
        this.binder = binder;
        this.listener = listener;
        this.responseHandler = responseHandler;
    }

    @Override
    public void run() {
        binder.outer.listeners.put(listener, responseHandler);
    }
}
