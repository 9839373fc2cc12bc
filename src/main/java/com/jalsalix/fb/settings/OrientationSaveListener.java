/*
 * Success callback for saving the wrist orientation to the band; it only logs that the new
 * orientation was saved.
 */
package com.jalsalix.fb.settings;

import com.jalsalix.fuel.device.SuccessCallback;

import galralio.Logger;

class OrientationSaveListener implements SuccessCallback<Void> {
    final SettingsFragment fragment;

    OrientationSaveListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Void aVoid) {
        Logger.info(SettingsFragment.TAG, "New orientation saved to Band");
    }
}
