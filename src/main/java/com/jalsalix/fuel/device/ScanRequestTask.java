/*
 * Worker-thread task posted by ServiceBinder.getConnectedDevices. It runs the service's
 * state-dependent lookup on the worker, and that lookup posts the result to the caller's
 * responseHandler.
 */
package com.jalsalix.fuel.device;

import android.os.Handler;

class ScanRequestTask implements Runnable {
    final DeviceService.ServiceBinder binder;
    final SuccessCallback callback;
    final ErrorCallback errorCallback;
    final Handler responseHandler;

    ScanRequestTask(DeviceService.ServiceBinder binder, SuccessCallback callback, ErrorCallback errorCallback, Handler responseHandler) {
        this.binder = binder;
        this.callback = callback;
        this.errorCallback = errorCallback;
        this.responseHandler = responseHandler;
    }

    @Override
    public void run() {
        binder.outer.getConnectedDevices(callback, errorCallback, responseHandler);
    }
}
