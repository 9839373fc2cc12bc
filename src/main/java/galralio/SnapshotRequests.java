/*
 * Builds snapshot calls for the signed-in user and for another user given by upmId. Both request
 * methods add the appId header, add timeZoneId only when it is non-empty, and then set the URI and
 * method code 0. Headers are independent of the URI, so this order does not change the result.
 */
package galralio;

import android.net.Uri;
import android.text.TextUtils;

public class SnapshotRequests {

  public static Uri buildSnapshotUri(String host, String accessToken) {
    return HttpsUriBuilders.httpsBuilder(host)
        .appendEncodedPath("v2.0/me/snapshot")
        .appendQueryParameter("access_token", accessToken)
        .build();
  }

  public static ApiRequest snapshotRequest(String accessToken, String appId, String host,
      String timeZoneId) {
    ApiRequest request = new ApiRequest();
    request.addHeader("appId", appId);
    if (!TextUtils.isEmpty(timeZoneId)) {
      request.addHeader("timeZoneId", timeZoneId);
    }
    request.setUrl(buildSnapshotUri(host, accessToken));
    request.setMethod(0);
    return request;
  }

  /**
   * The target user goes in the userUpmid query parameter; the path is the same for every user.
   */
  public static Uri buildUserSnapshotUri(String upmId, String host, String accessToken) {
    return HttpsUriBuilders.httpsBuilder(host)
        .appendEncodedPath("v2.0/user/snapshot")
        .appendQueryParameter("userUpmid", upmId)
        .appendQueryParameter("access_token", accessToken)
        .build();
  }

  public static ApiRequest userSnapshotRequest(String upmId, String accessToken, String appId,
      String host,
      String timeZoneId) {
    ApiRequest request = new ApiRequest();
    request.addHeader("appId", appId);
    if (!TextUtils.isEmpty(timeZoneId)) {
      request.addHeader("timeZoneId", timeZoneId);
    }
    request.setUrl(buildUserSnapshotUri(upmId, host, accessToken));
    request.setMethod(0);
    return request;
  }

}
