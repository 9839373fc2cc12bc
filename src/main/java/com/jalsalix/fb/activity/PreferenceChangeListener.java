package com.jalsalix.fb.activity;

import android.content.SharedPreferences;

/**
 * Refreshes the weekday average of the day view when one of the lifetime
 * weekday average preferences changes.
 */
class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    PreferenceChangeListener(ActivityDayFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals("lifetimeAvgMondayFuel") ||
            key.equals("lifetimeAvgTuesdayFuel") ||
            key.equals("lifetimeAvgWednesdayFuel") ||
            key.equals("lifetimeAvgThursdayFuel") ||
            key.equals("lifetimeAvgFridayFuel") ||
            key.equals("lifetimeAvgSatdayFuel") ||
            key.equals("lifetimeAvgSundayFuel")) {
            owner.showWeekdayAverage();
        }
    }

    final ActivityDayFragment owner;
}
