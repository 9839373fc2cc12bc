/*
 * Error callback for saving the 24-hour clock setting to the band: it logs the error and, only
 * while the fragment is attached, shows a short failure toast through the fragment.
 */
package com.jalsalix.fb.settings;

import android.widget.Toast;

import com.jalsalix.fb.R;
import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import galralio.Logger;

class TwentyFourHourSaveErrorListener implements ErrorCallback {
    final SettingsFragment fragment;

    TwentyFourHourSaveErrorListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onError(DeviceError deviceError) {
        // The device error is joined to the message text with string concatenation, not passed to
        // the logger as a separate argument as the other save listeners do.
        Logger.error(SettingsFragment.TAG, "Could not save 24 hours won setting to band." + deviceError);
        if (fragment.isAdded()) {
            fragment.showToast(fragment.getResources().getString(R.string.twenty_four_clock_mode_save_failed), Toast.LENGTH_SHORT);
        }
    }
}
