/*
 * Creates the challenge call: method code 1, a v1.0/me/challenge URI carrying the access token in
 * its query, and the appId header.
 */
package galralio;

import android.net.Uri;

public class ChallengeRequests {

    public static Uri buildChallengeUri(String accessToken, String host) {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("v1.0/me/challenge")
                .appendQueryParameter("access_token", accessToken)
                .build();
    }

    public static ApiRequest challengeRequest(String accessToken, String appId, String host) {
        ApiRequest request = new ApiRequest();
        request.setMethod(1);
        request.setUrl(buildChallengeUri(accessToken, host));
        request.addHeader("appId", appId);
        return request;
    }
}
