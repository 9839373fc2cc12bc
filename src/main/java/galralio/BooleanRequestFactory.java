/*
 * Builds a Volley request from a SocialLinkRequests.linkRequest spec, with payload as the body;
 * the payload is form-encoded only when the spec has an object key.
 */
package galralio;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * Factory class that contains helper methods to create volley requests
 */
public class BooleanRequestFactory {

    public static JsonObjectRequest createBooleanRequest(
            final String params, final String clientId, final boolean enable,
            final String mspHost, final JSONObject payload, final String objectKey,
            final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {

        // objectKey and enable are passed to the spec builder, so the request's URL and encoding
        // come from there.
        final ApiRequest spec = SocialLinkRequests.linkRequest(
                params, clientId, objectKey, enable, mspHost);

        return RequestFactory.createJsonRequest(spec, payload, listener, errorListener);
    }
}
