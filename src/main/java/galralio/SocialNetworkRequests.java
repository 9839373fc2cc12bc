/*
 * Builds a JSON body from a SocialNetworkUpdate, wraps it in a request from BooleanRequestFactory,
 * and adds it to the shared Volley queue. The response or error goes to the caller's listeners.
 */
package galralio;

import android.content.Context;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialNetworkRequests {

    public static void sendSocialUpdate(Context context,
                              SocialNetworkUpdate socialNetworkUpdate,
                              String socialNetwork,
                              Response.Listener<JSONObject> responseListener,
                              Response.ErrorListener errorListener) {
        com.android.volley.toolbox.JsonObjectRequest request = null;
        try {
            JSONObject requestBody = SocialLinkRequests.socialConnectionBody(socialNetworkUpdate);
            // Logs the full request body at debug level.
            Logger.debug(TAG, "requestBody = " + requestBody);
            request = BooleanRequestFactory.createBooleanRequest(socialNetwork, "galralio", socialNetworkUpdate.enabled, socialNetworkUpdate.token, requestBody, "api.service.example", responseListener, errorListener);
        } catch (JSONException e) {
            // A JSON failure is logged and not rethrown.
            Logger.error(TAG, "JSONException response updating social network " + e);
        }
        VolleyProvider.getRequestQueue(context).add(request);
    }

    private static final String TAG = SocialNetworkRequests.class.getSimpleName();
}
