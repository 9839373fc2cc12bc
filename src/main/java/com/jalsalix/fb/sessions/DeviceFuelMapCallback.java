/*
 * Receives a map from band connection to fuel value and passes each pair to the activity reached
 * through the sync listener, making one onDeviceUpdate call per entry.
 */
package com.jalsalix.fb.sessions;

import com.jalsalix.fuel.device.BandConnection;
import com.jalsalix.fuel.device.SuccessCallback;

import java.util.Map;

class DeviceFuelMapCallback implements SuccessCallback<Map<BandConnection,Long>> {
    final SessionProgressActivity.DeviceSyncListener progress;

    DeviceFuelMapCallback(SessionProgressActivity.DeviceSyncListener progress) {
        this.progress = progress;
    }

    @Override
    public void onSuccess(Map<BandConnection, Long> results) {
        // Calls follow the map's own iteration order, and an empty map makes no calls.
        for (Map.Entry<BandConnection, Long> entry : results.entrySet()) {
            progress.activity.onDeviceUpdate(entry.getKey(), entry.getValue());
        }
    }
}
