/*
 * Service connection that links the settings fragment to the device service. On binding it stores
 * the binder as the fragment's device manager, marks the service bound, queries the connected
 * devices and then registers the fragment for device callbacks, with both replies delivered on the
 * fragment's handler. On disconnect it clears the fragment's connection reference and bound flag.
 */
package com.jalsalix.fb.settings;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jalsalix.fuel.device.DeviceBinder;

class DeviceServiceConnection implements ServiceConnection {
    final SettingsFragment fragment;

    DeviceServiceConnection(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
        // The binder is cast directly, so the bound service must hand back a DeviceBinder.
        fragment.deviceManager = (DeviceBinder) binder;
        fragment.serviceBound = true;
        //Check if there is a connected device
        fragment.deviceManager.getConnectedDevices(new ConnectedDevicesListener(this), new ConnectedDevicesErrorListener(this), fragment.handler);
        //Register this fragment for device callbacks
        fragment.deviceManager.addListener(fragment, fragment.handler);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        // The device manager reference is left as it was; only the connection and the bound flag
        // are reset.
        fragment.serviceConnection = null;
        fragment.serviceBound = false;
    }
}
