/*
 * Watches shared preferences and, when the lifetime average weekly fuel key changes, rereads that
 * value and refreshes both the fragment's header average and its daily change label.
 */
package com.jalsalix.fb.activity;

import android.content.SharedPreferences;

import com.jalsalix.profile.data.ProfileStore;

class WeeklyAverageListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    final ActivityWeekFragment fragment;

    WeeklyAverageListener(ActivityWeekFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("lifetimeAvgWeeklyFuel")) {
            final int avgWeeklyFuel = ProfileStore.getLifetimeAvgWeeklyFuel(fragment.getActivity());
            fragment.updateAverageText(avgWeeklyFuel);
            // If the value is -1 or 0, or no week total has loaded yet, this only resets the
            // change label.
            fragment.updateDailyChange(avgWeeklyFuel);
        }
    }
}
