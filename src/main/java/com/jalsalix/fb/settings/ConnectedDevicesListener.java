/*
 * Success callback for the connected-devices query: it logs how many devices came back and, while
 * the fragment is attached, hands each band connection and its Long value to the fragment's device
 * update method.
 */
package com.jalsalix.fb.settings;

import com.jalsalix.fuel.device.BandConnection;
import com.jalsalix.fuel.device.SuccessCallback;

import galralio.Logger;

import java.util.Map;

class ConnectedDevicesListener implements SuccessCallback<Map<BandConnection, Long>> {
    final DeviceServiceConnection connection;

    ConnectedDevicesListener(final DeviceServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onSuccess(Map<BandConnection, Long> bandConnectionLongMap) {
        Logger.info(SettingsFragment.TAG, "getConnectedDevices number of devices = " + bandConnectionLongMap.size());
        // An empty map logs zero and makes no update calls; a detached fragment gets only the log
        // line.
        if (connection.fragment.isAdded()) {
            for (final Map.Entry<BandConnection, Long> entry : bandConnectionLongMap.entrySet()) {
                connection.fragment.onDeviceUpdate(entry.getKey(), entry.getValue());
            }
        }
    }
}
