/*
 * Success callback for the battery percent request: while the fragment is attached it logs the
 * value and stores it as a float in the preference manager's shared preferences, under the battery
 * percentage key.
 */
package com.jalsalix.fb.settings;

import android.content.SharedPreferences;

import com.jalsalix.fb.R;
import com.jalsalix.fuel.device.SuccessCallback;

import galralio.Logger;

class BatteryPercentListener implements SuccessCallback<Integer> {
    final SettingsFragment fragment;

    BatteryPercentListener(final SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Integer percent) {
        if (fragment.isAdded()) {
            Logger.info(SettingsFragment.TAG, "Battery percent = " + percent);
            final SharedPreferences sp = fragment.getPreferenceManager().getSharedPreferences();
            final SharedPreferences.Editor spe;
            // A null SharedPreferences skips the write; otherwise commit writes synchronously,
            // e.g. 85 is stored as 85.0.
            if (sp != null) {
                spe = sp.edit();
                spe.putFloat(fragment.getString(R.string.prefs_device_battery_percentage), percent).commit();
            }
        }
    }
}
