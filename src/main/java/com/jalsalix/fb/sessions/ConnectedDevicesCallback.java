package com.jalsalix.fb.sessions;

import com.jalsalix.fuel.device.BandConnection;
import com.jalsalix.fuel.device.SuccessCallback;

import galralio.Logger;

import java.util.Map;

/**
 * Callback that receives the connected devices and adds each of them to the owner.
 */
class ConnectedDevicesCallback implements SuccessCallback<Map<BandConnection, Long>> {

    /** Reference to the listener that owns this callback. */
    final CountdownConnection owner;

    /**
     * Constructs a callback to count the number of connected devices.
     * @param listener reference to the listener that owns this callback.
     */
    ConnectedDevicesCallback(CountdownConnection listener) {
        this.owner = listener;
    }

    @Override
    public void onSuccess(Map<BandConnection, Long> deviceMap) {
        // An empty map logs a count of zero and adds no device.
        Logger.info(SessionCountdownActivity.logTag, "getConnectedDevices number of devices = "
                + deviceMap.size());
        for (Map.Entry<BandConnection, Long> entry : deviceMap.entrySet()) {
            // Each band is passed with its Long value unchanged, one addDevice call per map entry.
            owner.activity.onDeviceUpdate(entry.getKey(), entry.getValue());
        }
    }
}
