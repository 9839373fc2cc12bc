/*
 * Preference listener for BaseFriendsFragment. When a key in privacyKeys changes and the stored
 * global privacy is PRIVATE, it asks the fragment's host, cast to FragmentHost, to show its
 * message.
 */
package com.jalsalix.fb.friends;

import android.content.SharedPreferences;

import com.jalsalix.fb.FragmentHost;
import com.jalsalix.profile.data.ProfileStore;

import java.util.Arrays;

class PrivacyPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    final BaseFriendsFragment fragment;

    PrivacyPrefsListener(BaseFriendsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is checked first, so other preference changes skip reading the privacy value.
        if ((Arrays.asList(BaseFriendsFragment.privacyKeys).contains(key)) &&
                ("PRIVATE".equals(ProfileStore.getGlobalPrivacy(fragment.getActivity())))) {
            ((FragmentHost)fragment.getActivity()).showMessage(null, 0);
        }
    }
}
