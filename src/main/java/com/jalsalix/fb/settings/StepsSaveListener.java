/*
 * Success callback for saving the steps setting to the band; it logs the result and tracks a
 * settings-changed event labelled "steps:" followed by the saved value, e.g. "steps:10000".
 */
package com.jalsalix.fb.settings;

import com.jalsalix.fuel.device.SuccessCallback;

import galralio.Logger;

//Saving setting to the band
class StepsSaveListener implements SuccessCallback<Void> {
    final SettingsFragment fragment;
    final Object value;

    StepsSaveListener(SettingsFragment fragment, Object value) {
        this.fragment = fragment;
        this.value = value;
    }

    @Override
    public void onSuccess(Void aVoid) {
        Logger.info(SettingsFragment.TAG, "New steps setting saved to Band");
        Logger.trackEvent(fragment.getActivity(), "settings", "f.devicesettingschanged", "steps:" + value);
    }
}
