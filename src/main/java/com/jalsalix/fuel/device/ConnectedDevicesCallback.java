/*
 * Receives a map of connected bands to Long values and reports each entry to
 * DeviceSyncService.onDeviceUpdate.
 */
package com.jalsalix.fuel.device;

import java.util.Map;

/**
 * Callback on retrieving list of connected devices
 */
class ConnectedDevicesCallback implements SuccessCallback<Map<BandConnection, Long>> {
    final DeviceSyncService service;

    ConnectedDevicesCallback(DeviceSyncService service) {
        this.service = service;
    }

    @Override
    public void onSuccess(Map<BandConnection, Long> data) {
        // Calls follow the map's own iteration order; an empty map makes no calls.
        for (Map.Entry<BandConnection, Long> device : data.entrySet()) {
            this.service.onDeviceUpdate(device.getKey(), device.getValue());
        }
    }
}
