/*
 * Success callback for saving the hours won setting to the band; it logs the result and tracks a
 * settings-changed event labelled "hours won:" followed by the saved value, e.g. "hours won:true".
 */
package com.jalsalix.fb.settings;

import com.jalsalix.fuel.device.SuccessCallback;

import galralio.Logger;

class HoursWonSaveListener implements SuccessCallback<Void> {
    final SettingsFragment fragment;
    final Object value;

    HoursWonSaveListener(SettingsFragment fragment, Object value) {
        this.fragment = fragment;
        this.value = value;
    }

    @Override
    public void onSuccess(Void result) {
        Logger.info(SettingsFragment.TAG, "New hours won setting saved to Band");
        Logger.trackEvent(fragment.getActivity(), "settings", "f.devicesettingschanged", "hours won:" + value);
    }
}
