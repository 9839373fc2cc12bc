/*
 * Bridges a DeviceService binding to a SessionCountdownActivity by writing its deviceBinder,
 * requesting the connected bands, and registering the activity as a band listener through the
 * activity's handler. On disconnect it nulls the activity's serviceConnection, so the activity's
 * onStop skips unbindService.
 */
package com.jalsalix.fb.sessions;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jalsalix.fuel.device.DeviceBinder;

class CountdownConnection implements ServiceConnection {
    final SessionCountdownActivity activity;

    CountdownConnection(SessionCountdownActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        activity.deviceBinder = (DeviceBinder) service;
        activity.deviceBinder.getConnectedDevices(
                new ConnectedDevicesCallback(this),
                new DeviceListErrorCallback(this),
                activity.handler);
        activity.deviceBinder.addListener(activity, activity.handler);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.serviceConnection = null;
    }
}
