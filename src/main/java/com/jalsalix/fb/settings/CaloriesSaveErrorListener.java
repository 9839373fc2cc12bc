/*
 * Error callback for saving the calories setting to the band: it logs the device error and, only
 * while the fragment is attached, shows a short failure toast through the fragment.
 */
package com.jalsalix.fb.settings;

import android.widget.Toast;

import com.jalsalix.fb.R;
import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import galralio.Logger;

class CaloriesSaveErrorListener implements ErrorCallback {
    final SettingsFragment fragment;

    CaloriesSaveErrorListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(DeviceError deviceError) {
        Logger.error(SettingsFragment.TAG, "Could not save calories setting to band. ", deviceError);
        // The resource lookup for the toast text needs an attached fragment, so a late failure is
        // only logged.
        if (fragment.isAdded()) {
            fragment.showToast(fragment.getResources().getString(R.string.show_calories_save_failed), Toast.LENGTH_SHORT);
        }
    }
}
