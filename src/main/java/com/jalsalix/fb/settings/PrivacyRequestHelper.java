/*
 * Sends the privacy upload request. uploadPrivacy turns the new privacy value into a visibility
 * JSON body, builds a JSON body request with the access token and the caller's listeners, and adds
 * it to the request queue that VolleyProvider returns for the context. The reply goes only to
 * those caller-supplied listeners.
 */
package com.jalsalix.fb.settings;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.Response;
import com.jalsalix.fb.R;

import galralio.ActivityHelper;
import galralio.ApiRequestFactory;
import galralio.Logger;
import galralio.UserProfileRequests;
import galralio.VolleyProvider;

import org.json.JSONException;
import org.json.JSONObject;

//Sends the privacy setting of the account to the server
public class PrivacyRequestHelper {

    /**
     * Context used for the failure text, the request queue and the toast.
     */
    private Context context;

    private static final String TAG = PrivacyRequestHelper.class.getSimpleName();

    public PrivacyRequestHelper(Context context) {
        this.context = context;
    }

    /**
     * Uploading new privacy setting to the NSL
     */
    public void uploadPrivacy(String newPrivacy, String accessToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The network-failure text is loaded first so the catch block can log and toast it.
        String noNetworkFeedback = context.getString(R.string.prefs_account_privacy_upload_failed_network);
        JSONObject body = null;
        try {
            body = UserProfileRequests.visibilityBody(newPrivacy);
        } catch (JSONException ex) {
            Logger.error(TAG, "Error building update privacy body " + noNetworkFeedback);
            showToast(noNetworkFeedback);
        }


        com.android.volley.toolbox.JsonObjectRequest request = ApiRequestFactory.createJsonBodyRequest(accessToken,
                "galralio", body,
                "api.fitness.example",
                listener, errorListener);

        VolleyProvider.getRequestQueue(context).add(request);
    }

    /**
     * Shows a short toast on the stored context, then places it at the top center, using the
     * vertical offset from ActivityHelper.
     */
    private void showToast(final CharSequence message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, ActivityHelper.getToastYOffset(context));
    }
}
