/*
 * Volley success listener for the privacy download. It follows serviceResponse, body and User down
 * to the visibility string. A usable value is converted through idsByValue to the option that gets
 * checked, is saved to the profile store and ends loading. Every other outcome hands the previous
 * privacy string to showToast.
 */
package com.jalsalix.fb.settings;

import android.text.TextUtils;

import com.android.volley.Response;
import com.jalsalix.profile.data.ProfileStore;

import galralio.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloaded information from NSL is done
 */
class PrivacyDownloadListener implements Response.Listener<JSONObject> {

    final PrivacyPreference preference;
    final String previousPrivacy;

    PrivacyDownloadListener(PrivacyPreference preference, String previousPrivacy) {
        this.preference = preference;
        this.previousPrivacy = previousPrivacy;
    }

    @Override
    public void onResponse(JSONObject response) {
        String nslPrivacy = null;
        try {
            // Each getJSONObject throws JSONException when its key is missing, so a reply without
            // serviceResponse, body or User goes straight to the catch block.
            JSONObject body = response.getJSONObject("serviceResponse").getJSONObject("body");
            JSONObject user = body.getJSONObject("User");
            // A missing visibility key also throws here, so it takes the exception path rather
            // than the empty-value branch.
            nslPrivacy = user.getString("visibility");
            // Only a non-empty visibility updates the option and local store. Both error paths
            // also hide the loading state.
            if (!TextUtils.isEmpty(nslPrivacy)) {
                // The server string, e.g. a visibility value the server sent, is looked up in
                // idsByValue to find which option to check.
                preference.setCheckedOption(preference.idsByValue.get(nslPrivacy));
                //to keep local in sync with server value
                ProfileStore.setGlobalPrivacy(preference.getContext(), nslPrivacy);
                Logger.info(PrivacyPreference.LOG_TAG, "Privacy downloaded from NSL: " + nslPrivacy);
                preference.showLoading(false);
            } else {
                Logger.error(PrivacyPreference.LOG_TAG, "Error downloading privacy from NSL: empty privacy setting received");
                preference.showToast(previousPrivacy);
                preference.showLoading(false);
            }
        } catch (JSONException e) {
            Logger.error(PrivacyPreference.LOG_TAG, "Error downloading privacy from NSL: " + e.getMessage());
            preference.showToast(previousPrivacy);
            preference.showLoading(false);
        }
    }
}
