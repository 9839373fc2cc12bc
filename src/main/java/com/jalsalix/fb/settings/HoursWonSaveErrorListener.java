/*
 * Error callback for saving the hours won setting to the band: it logs the device error and, only
 * while the fragment is attached, shows a short failure toast through the fragment.
 */
package com.jalsalix.fb.settings;

import android.widget.Toast;

import com.jalsalix.fb.R;
import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import galralio.Logger;

class HoursWonSaveErrorListener implements ErrorCallback {
    final SettingsFragment fragment;

    HoursWonSaveErrorListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(DeviceError deviceError) {
        Logger.error(SettingsFragment.TAG, "Could not save hours won setting to band. ", deviceError);
        // The toast text comes from the fragment's resources, which needs an attached fragment.
        if (fragment.isAdded()) {
            fragment.showToast(fragment.getResources().getString(R.string.show_hours_won_save_failed), Toast.LENGTH_SHORT);
        }
    }
}
