/*
 * Receives ProfileDataManager results for the fragment and acts only while the fragment is
 * visible. A loaded profile is stored, titled and shown; an error or private result shows a dialog
 * whose dismissal runs the fragment's dismissListener. Every path displays flipper child 1.
 */
package com.jalsalix.fb.profile;

import galralio.ActivityHelper;

class ProfileLoadListener implements ProfileDataManager.ProfileCallback {
    final ProfileFragment fragment;

    ProfileLoadListener(ProfileFragment frag) {
        fragment = frag;
    }

    @Override
    public void onProfileLoaded(ProfileData data) {
        if (fragment.isVisible()) {
            // profileData is stored before buildTitle runs, because buildTitle reads it for
            // another user's name.
            fragment.profileData = data;
            fragment.getActivity().setTitle(fragment.buildTitle());
            ProfileFragment.showProfileStatic(fragment, data);
            ProfileFragment.showContentStatic(fragment, false);
        }
    }

    @Override
    public void onProfileError(String message) {
        if (fragment.isVisible()) {
            ProfileFragment.showContentStatic(fragment, false);
            ActivityHelper.showErrorDialog(fragment.getActivity(), fragment.dismissListener);
        }
    }

    @Override
    public void onPrivateProfile() {
        if (fragment.isVisible()) {
            ProfileFragment.showContentStatic(fragment, false);
            ActivityHelper.showPrivateDialog(fragment.getActivity(), fragment.dismissListener);
        }
    }
}
