/*
 * An ErrorCallback whose onError does nothing, so device errors routed here are dropped with no
 * logging or user feedback.
 */
package com.jalsalix.fb.sessions;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

class DeviceErrorIgnorer implements ErrorCallback {
    final SessionProgressActivity activity;

    DeviceErrorIgnorer(SessionProgressActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(DeviceError error) {
    }
}
