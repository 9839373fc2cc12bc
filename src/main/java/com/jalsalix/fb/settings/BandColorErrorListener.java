/*
 * Error callback for the band color request that only writes a fixed error line to the log under
 * the settings tag; neither the device error nor the held fragment is used.
 */
package com.jalsalix.fb.settings;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import galralio.Logger;

class BandColorErrorListener implements ErrorCallback {
    final SettingsFragment fragment;

    BandColorErrorListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(DeviceError deviceError) {
        Logger.error(SettingsFragment.TAG, "Could not get band color info.");
    }
}
