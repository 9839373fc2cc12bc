/*
 * Volley error listener for the Facebook connection upload. Every failure closes any open Facebook
 * session and clears its token, then, if the fragment still has an activity, clears both the dirty
 * and the linked flag of the facebook row in the social networks provider. Only errors that carry
 * a network response are logged, and those are reported by toast and in the status preference
 * title, but only while the fragment is visible.
 */
package com.jalsalix.fb.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.facebook.SessionState;
import com.jalsalix.fb.R;
import com.jalsalix.social.data.SocialNetworksContract;

import galralio.Logger;

class FacebookUploadErrorListener implements Response.ErrorListener {
    final SettingsFragment fragment;

    FacebookUploadErrorListener(final SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.info(SettingsFragment.TAG, "Close facebook session because endpoint call failed");
        Session session = Session.getActiveSession();
        // A session already in the CLOSED state is left alone.
        if (session != null && !session.getState().equals(SessionState.CLOSED)) {
            session.closeAndClearTokenInformation();
        }
        Activity activity = fragment.getActivity();
        if (activity != null) {
            ContentResolver contentResolver = activity.getContentResolver();
            // The facebook network id is looked up again for each of the two flag writes.
            SocialNetworksContract.setDirtyFlag(contentResolver, SocialNetworksContract.lookupNetworkId(contentResolver, "facebook"), false);
            SocialNetworksContract.setLinkedFlag(contentResolver, SocialNetworksContract.lookupNetworkId(contentResolver, "facebook"), false);
        }
        if (error.networkResponse != null) {
            Logger.error(SettingsFragment.TAG, "Error response from uploading social network  " + error.getMessage());
            // isVisible is stricter than isAdded, so a hidden fragment gets no toast or title
            // change even though the session and flags were already reset.
            if (fragment.isVisible()) {
                fragment.showToast(fragment.getString(R.string.pref_sharing_facebook_upload_failed), Toast.LENGTH_SHORT);
                if (fragment.facebookStatusPreference != null) {
                    fragment.facebookStatusPreference.setTitle(fragment.getString(R.string.pref_sharing_facebook_upload_failed));
                }
            }
        }
    }
}
