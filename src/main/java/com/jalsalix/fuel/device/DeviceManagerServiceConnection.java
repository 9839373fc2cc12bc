/*
 * ServiceConnection for the device manager that moves its work off the binding callback: connect
 * and disconnect each post a task to the DeviceService worker handler.
 */
package com.jalsalix.fuel.device;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class DeviceManagerServiceConnection implements ServiceConnection {

    final DeviceService service;

    DeviceManagerServiceConnection(DeviceService service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.service.workerHandler.post(new DeviceManagerConnectedTask(this, iBinder));
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Cleared under the lock before the task is posted, so the worker-side disconnect handling
        // runs after the field is null.
        synchronized (this.service.lock) {
            this.service.deviceManagerConnection = null;
        }
        this.service.workerHandler.post(new BinderDisconnectedTask(this));
    }
}
