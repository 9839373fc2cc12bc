/*
 * On dialog dismissal, calls the activity's onBackPressed if the profile fragment is still
 * visible, and otherwise does nothing.
 */
package com.jalsalix.fb.profile;

import android.content.DialogInterface;

class ProfileDismissListener implements DialogInterface.OnDismissListener {
    final ProfileFragment fragment;

    ProfileDismissListener(ProfileFragment frag) {
        fragment = frag;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (fragment.isVisible()) {
            fragment.getActivity().onBackPressed();
        }
    }
}
