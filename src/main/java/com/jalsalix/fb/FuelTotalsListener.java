/*
 * Forwards a successful result, a map of totals keyed by BandConnection, to the main activity by
 * calling updateDevice once per entry through the holder's mainActivity reference; an empty map
 * updates nothing.
 */
package com.jalsalix.fb;

import com.jalsalix.fuel.device.BandConnection;
import com.jalsalix.fuel.device.SuccessCallback;

import java.util.Map;

class FuelTotalsListener implements SuccessCallback<Map<BandConnection, Long>> {

    final MainActivity.DeviceServiceConnection holder;

    FuelTotalsListener(MainActivity.DeviceServiceConnection holder) {
        this.holder = holder;
    }

    @Override
    public void onSuccess(Map<BandConnection, Long> totals) {
        for (Map.Entry<BandConnection, Long> total : totals.entrySet()) {
            holder.mainActivity.updateDevice(total.getKey(), total.getValue().longValue());
        }
    }
}
