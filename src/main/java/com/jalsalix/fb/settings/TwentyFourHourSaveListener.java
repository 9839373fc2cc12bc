/*
 * Success callback for saving the 24-hour clock setting to the band; it only logs that the new
 * setting was saved and tracks no event.
 */
package com.jalsalix.fb.settings;

import com.jalsalix.fuel.device.SuccessCallback;

import galralio.Logger;

class TwentyFourHourSaveListener implements SuccessCallback<Void> {
    final SettingsFragment fragment;

    TwentyFourHourSaveListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Void aVoid) {
        Logger.info(SettingsFragment.TAG, "New 24 hours setting saved to Band");
    }
}
