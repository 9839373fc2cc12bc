package com.jalsalix.fb.profile;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

class ProfilePreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    final ProfileDataManager owner;

    ProfilePreferenceListener(ProfileDataManager mgr) {
        this.owner = mgr;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // if one of our fields has changed then reload
        // we only listen to preference changes if we are fetching profile from local store.
        List<String> fields = Arrays.asList(ProfileDataManager.FIELD_NAMES);
        // Only keys listed in FIELD_NAMES trigger a reload; other keys, including a null key, are
        // ignored.
        if (fields.contains(key) && owner.useLoader) {
            owner.restartLoader();
        }
    }
}
