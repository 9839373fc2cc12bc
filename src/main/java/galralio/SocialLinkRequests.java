/*
 * Builds the call that adds or removes a social network link, plus the body describing the
 * connection. linkRequest picks the method code from add and reuses one URI for both directions.
 */
package galralio;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialLinkRequests {

    /**
     * id is appended to an encoded path unescaped. The app parameter is always the literal
     * "galralio".
     */
    public static Uri buildLinkUri(String host, String accessToken, String appId, String id) {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("nsl/v1/links/" + id)
                .appendQueryParameter("access_token", accessToken)
                .appendQueryParameter("app", "galralio")
                .build();
    }

    public static ApiRequest linkRequest(String accessToken, String appId, String host,
            boolean add,
            String id) {
        ApiRequest request = new ApiRequest();
        // add true gives method code 1 and false gives 3; the URI and headers are the same either
        // way.
        if (add) {
            request.setMethod(1);
        } else {
            request.setMethod(3);
        }
        request.setUrl(buildLinkUri(host, accessToken, appId, id));
        request.addHeader("appId", appId);
        return request;
    }

    /**
     * Fields are copied into the keys as written: id to userId, name to accessToken, email to
     * secret, avatarUrl to email, and message to screenName. A field that is null leaves its key
     * out. The result is wrapped as {"SocialConnectionInfo":{...}}.
     */
    public static JSONObject socialConnectionBody(SocialNetworkUpdate update) throws JSONException {
        JSONObject json = new JSONObject()
                .put("userId", update.id)
                .put("accessToken", update.name)
                .put("secret", update.email)
                .put("email", update.avatarUrl)
                .put("screenName", update.message);

        return new JSONObject().put("SocialConnectionInfo", json);
    }
}
