/*
 * Runnable that passes a bound IBinder, cast to DeviceBinder, to the owning DeviceSyncService's
 * onDeviceServiceConnected.
 */
package com.jalsalix.fuel.device;

import android.os.IBinder;

class BinderConnectedTask implements Runnable {

    final DeviceSyncService.DeviceServiceConnection owner;
    final IBinder binder;

    BinderConnectedTask(DeviceSyncService.DeviceServiceConnection owner, IBinder binder) {
        this.owner = owner;
        this.binder = binder;
    }

    @Override
    public void run() {
        // A binder of any other class throws ClassCastException.
        this.owner.service.onDeviceServiceConnected(((DeviceBinder) binder));
    }
}
