/*
 * Opens the image picker for the given profile fragment when the avatar holder is tapped.
 */
package com.jalsalix.fb.profile;

import android.view.View;

class AvatarClickListener implements View.OnClickListener {
    final ProfileFragment fragment;

    AvatarClickListener(ProfileFragment fr) {
        fragment = fr;
    }

    @Override
    public void onClick(View v) {
        ProfileFragment.openImagePickerStatic(fragment);
    }
}
