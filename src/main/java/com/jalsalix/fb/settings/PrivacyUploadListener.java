/*
 * Volley success listener for the privacy upload. It reads the success flag in
 * serviceResponse.header. When true, it checks the option for the new privacy, saves it to the
 * profile store, requests a social sync and ends loading. When false, it shows the service error
 * message. A reply that cannot be parsed shows the fallback text instead.
 */
package com.jalsalix.fb.settings;

import com.android.volley.Response;
import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.social.sync.SocialSyncAdapter;

import galralio.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploading new value to cloud is done
 */
class PrivacyUploadListener implements Response.Listener<JSONObject> {

    final PrivacyPreference preference;
    final String newPrivacy;
    /**
     * Message shown only when parsing throws; a failure the server reports shows the server's own
     * message.
     */
    final String fallbackError;

    PrivacyUploadListener(PrivacyPreference preference, String newPrivacy, String fallbackError) {
        this.preference = preference;
        this.newPrivacy = newPrivacy;
        this.fallbackError = fallbackError;

    }

    @Override
    public void onResponse(JSONObject response) {
        Logger.info(PrivacyPreference.LOG_TAG, "Uploading privacy to NSL to: " + newPrivacy);

        try {
            JSONObject closeResponse = response.getJSONObject("serviceResponse");
            JSONObject closeHeaderResponse = closeResponse.getJSONObject("header");
            // getBoolean throws JSONException if success is missing or not a boolean, so such a
            // reply takes the fallback-error path.
            boolean success = closeHeaderResponse.getBoolean("success");
            if (success) {
                Logger.info(PrivacyPreference.LOG_TAG, "Successfully updated privacy in NSL to:" + newPrivacy);
                preference.setCheckedOption(preference.idsByValue.get(newPrivacy));
                ProfileStore.setGlobalPrivacy(preference.getContext(), newPrivacy);
                // A social sync is requested only after the server confirms success, never on
                // either failure path.
                SocialSyncAdapter.requestSocialSync(preference.getContext());
                preference.showLoading(false);
            } else {
                //Read the error to show it to the user
                JSONObject errorCodes = closeHeaderResponse.getJSONObject("errorCodes");
                JSONObject serviceError = errorCodes.getJSONObject("ServiceError");
                // optString gives an empty string when message is missing, so the toast text can
                // be empty; a missing errorCodes or ServiceError object throws instead and leads
                // to fallbackError.
                String errorMessage = serviceError.optString("message");
                Logger.error(PrivacyPreference.LOG_TAG, "Error uploading privacy in NSL: " + errorMessage);
                preference.showLoading(false);
                preference.showToast(errorMessage);
            }
        } catch (JSONException e) {
            Logger.error(PrivacyPreference.LOG_TAG, "JSONException uploading privacy in NSL: " + e.getMessage());
            preference.showLoading(false);
            preference.showToast(fallbackError);
        }
    }
}
