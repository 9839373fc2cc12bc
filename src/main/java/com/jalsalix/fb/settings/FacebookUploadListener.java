package com.jalsalix.fb.settings;

import android.content.ContentResolver;
import android.widget.Toast;

import com.android.volley.Response;
import com.jalsalix.fb.R;
import com.jalsalix.social.data.SocialNetworksContract;

import galralio.Logger;

import org.json.JSONException;
import org.json.JSONObject;

//Handles the response of uploading the Facebook connection
class FacebookUploadListener implements Response.Listener<JSONObject> {
    final SettingsFragment fragment;

    FacebookUploadListener(final SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(JSONObject response) {
        Logger.info(SettingsFragment.TAG, "Uploading social network to endpoint");
        try {
            // A missing SocialConnectionInfo, userId or network throws JSONException. The catch
            // below toasts the failure only while the fragment is visible.
            JSONObject socialConnectInfoResponse = response.getJSONObject("SocialConnectionInfo");
            final String userId = socialConnectInfoResponse.getString("userId");
            final String network = socialConnectInfoResponse.getString("network");

            if ("facebook".equals(network)) {
                //Show the connected account in the Facebook preferences
                if (fragment.getActivity() != null) {
                    // Preference and string lookups need an attached fragment, and the reply to an
                    // unlink (the row is no longer linked) leaves the rows as the tap set them. The
                    // dirty flag is still cleared when only the activity exists.
                    if (fragment.isAdded() && SocialNetworksContract.isLinked(fragment.getActivity().getContentResolver(), "facebook")) {
                        // pendingKey is overwritten with the formatted "connected as" title built
                        // from pendingValue.
                        fragment.pendingKey = fragment.getActivity().getString(R.string.pref_sharing_facebook_connected_as_format, fragment.pendingValue);
                        if (fragment.facebookStatusPreference != null) {
                            fragment.facebookStatusPreference.setTitle(fragment.pendingKey);
                        }
                        if (fragment.facebookPreference != null) {
                            fragment.facebookPreference.setSummary(fragment.getString(R.string.prefs_sharing_facebook_disconnect));
                        }
                        // Manually notify ListAdapter about a change in the data.
                        fragment.listAdapter.notifyDataSetChanged();
                    }
                    // Reset dirty flag
                    ContentResolver contentResolver = fragment.getActivity().getContentResolver();
                    // The dirty flag is cleared only after the server returned the facebook
                    // network.
                    SocialNetworksContract.setDirtyFlag(contentResolver, SocialNetworksContract.lookupNetworkId(contentResolver, "facebook"), false);
                }
            } else {
                Logger.error(SettingsFragment.TAG, "Uploading social network failed");
                if (fragment.isAdded()) {
                    fragment.showToast(fragment.getString(R.string.pref_sharing_facebook_upload_failed), Toast.LENGTH_SHORT);
                }
            }
        } catch (JSONException e2) {
            Logger.error(SettingsFragment.TAG, "JSONException uploading social network: " + e2.getMessage());
            if (fragment.isVisible()) {
                fragment.showToast(fragment.getString(R.string.pref_sharing_facebook_upload_failed), Toast.LENGTH_SHORT);
            }
        }
    }
}
