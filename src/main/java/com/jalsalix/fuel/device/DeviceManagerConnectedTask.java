/*
 * Runs on the worker handler after the device manager service binds. Under the service lock it
 * wraps the bound local service in a new DeviceDiscoveryManager, given a Handler on the main
 * looper. It then calls onDeviceManagerConnected, so deviceManager is already assigned when that
 * runs.
 */
package com.jalsalix.fuel.device;

import android.os.Handler;
import android.os.IBinder;

import com.jalsalix.nikerf.NikeDeviceManager;

import galralio.DeviceDiscoveryManager;

class DeviceManagerConnectedTask implements Runnable {
    final DeviceManagerServiceConnection owner;
    final IBinder binder;

    DeviceManagerConnectedTask(DeviceManagerServiceConnection owner, IBinder binder) {
        this.owner = owner;
        this.binder = binder;
    }

    @Override
    public void run() {
        synchronized (owner.service.lock) {
            owner.service.deviceManager = new DeviceDiscoveryManager(this.owner.service,
                    ((NikeDeviceManager.LocalBinder) this.binder).getService(),
                    new Handler(owner.service.getMainLooper()));
        }
        this.owner.service.onDeviceManagerConnected();
    }
}
