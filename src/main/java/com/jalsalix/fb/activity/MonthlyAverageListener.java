/*
 * Watches shared preferences and, when the lifetime monthly fuel average key changes, reads the
 * new value through ProfileStore and passes it to the fragment's monthly and daily average
 * displays; all other keys are ignored.
 */
package com.jalsalix.fb.activity;

import android.content.SharedPreferences;

import com.jalsalix.profile.data.ProfileStore;

class MonthlyAverageListener
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    final ActivityMonthFragment fragment;


    MonthlyAverageListener(ActivityMonthFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("lifetimeAvgMonthlyFuel")) {
            int avgMonthlyFuel = ProfileStore.getLifetimeAvgMonthlyFuel(fragment.getActivity());
            fragment.showMonthAverage(avgMonthlyFuel);
            fragment.updateDailyAverage(avgMonthlyFuel);
        }
    }
}
