/*
 * Success callback for the move reminder save; it logs that the reminder was disabled and tracks a
 * settings-changed event labelled "move reminders:" plus the value passed in.
 */
package com.jalsalix.fb.settings;

import com.jalsalix.fuel.device.SuccessCallback;

import galralio.Logger;

//Saving setting to the band
class MoveReminderSaveListener implements SuccessCallback<Void> {
    final SettingsFragment fragment;
    final Object value;

    MoveReminderSaveListener(SettingsFragment fragment, Object value) {
        this.fragment = fragment;
        this.value = value;
    }

    @Override
    public void onSuccess(Void result) {
        Logger.info(SettingsFragment.TAG, "Move reminder disabled on band");
        Logger.trackEvent(fragment.getActivity(), "settings", "f.devicesettingschanged", "move reminders:" + value);
    }
}
