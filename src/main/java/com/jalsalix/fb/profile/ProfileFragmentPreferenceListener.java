/*
 * Reacts to stored profile preference changes while the fragment is registered between onResume
 * and onPause. A globalPrivacy change shows or hides the friends list, and an avatarURL change
 * loads the new network image and switches the avatar flipper to child 2.
 */
package com.jalsalix.fb.profile;

import android.content.SharedPreferences;
import android.view.View;

import com.jalsalix.fb.R;
import com.jalsalix.profile.data.ProfileStore;

import galralio.ImageUrlValidator;
import galralio.VolleyProvider;

class ProfileFragmentPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    final ProfileFragment fragment;

    ProfileFragmentPreferenceListener(ProfileFragment frag) {
        fragment = frag;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("globalPrivacy".equals(key)) {
            boolean show = !"PRIVATE".equals(ProfileStore.getGlobalPrivacy(fragment.getActivity()));
            fragment.friendsList.setVisibility(show ? View.VISIBLE : View.GONE);
        } else if ("avatarURL".equals(key)) {
            fragment.avatarImage.setDefaultImageResId(R.drawable.icon_global_default_avatar);
            final String att = ProfileStore.getAvatarUrl(fragment.getActivity());
            if (ImageUrlValidator.isValidImageUrl(att)) {
                fragment.avatarImage.setImageUrl(att, VolleyProvider.getImageLoader(fragment.getActivity()));
            }
            // Child 2 is shown even when the new URL fails validation, which leaves the default
            // avatar there.
            fragment.avatarFlipper.setDisplayedChild(2);
        }
    }
}
