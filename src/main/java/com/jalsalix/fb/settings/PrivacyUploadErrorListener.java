/*
 * Volley error listener for the privacy upload: it logs the error message, turns off the
 * preference's loading state, and then passes the privacy string captured before the upload to
 * showToast.
 */
package com.jalsalix.fb.settings;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import galralio.Logger;

class PrivacyUploadErrorListener implements Response.ErrorListener {
    final PrivacyPreference preference;
    /**
     * The privacy value in effect before the upload, given to showToast when the request fails.
     */
    final String previousPrivacy;

    PrivacyUploadErrorListener(PrivacyPreference preference, String previousPrivacy) {
        this.preference = preference;
        this.previousPrivacy = previousPrivacy;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.error(PrivacyPreference.LOG_TAG, "Error response from uploading privacy settings " + error.getMessage());
        preference.showLoading(false);
        preference.showToast(previousPrivacy);
    }
}
