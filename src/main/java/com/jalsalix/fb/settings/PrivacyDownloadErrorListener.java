/*
 * Volley error listener for the privacy download: it logs the error message, passes the privacy
 * string captured before the request to the preference's showToast, and then turns the loading
 * state off.
 */
package com.jalsalix.fb.settings;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import galralio.Logger;

class PrivacyDownloadErrorListener implements Response.ErrorListener {

    final PrivacyPreference preference;
    /**
     * The privacy string from before the download, used only as the toast argument.
     */
    final String previousPrivacy;

    PrivacyDownloadErrorListener(PrivacyPreference preference, String previousPrivacy) {
        this.preference = preference;
        this.previousPrivacy = previousPrivacy;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.error(PrivacyPreference.LOG_TAG, "Error response downloading privacy from NSL " + error.getMessage());
        preference.showToast(previousPrivacy);
        preference.showLoading(false);
    }

}
