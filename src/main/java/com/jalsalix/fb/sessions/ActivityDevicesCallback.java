package com.jalsalix.fb.sessions;

import com.jalsalix.fuel.device.BandConnection;
import com.jalsalix.fuel.device.SuccessCallback;

import java.util.Map;

/** Callback that receives the connected devices and adds each of them to the activity. */
class ActivityDevicesCallback implements SuccessCallback<Map<BandConnection, Long>> {

    /** The device query that owns this callback. */
    final SessionCountdownActivity.CountdownDeviceListener owner;

    /**
     * Constructs a callback attached to the specified device query.
     * @param activity the device query that owns this callback.
     */
    ActivityDevicesCallback(SessionCountdownActivity.CountdownDeviceListener activity) {
        this.owner = activity;
    }

    @Override
    public void onSuccess(Map<BandConnection, Long> deviceMap) {
        for (Map.Entry<BandConnection, Long> entry : deviceMap.entrySet()) {
            // Each entry goes to the query's activity; an empty map adds nothing.
            owner.activity.onDeviceUpdate(entry.getKey(), entry.getValue());
        }
    }
}
