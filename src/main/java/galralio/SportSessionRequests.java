/*
 * Builds sport session calls: a detailed list, an updated-since query, the plain sessions resource
 * with two method codes, and one session by id. buildSessionsUri is shared by three of them and
 * takes the path as its first argument. It appends each optional query value only when that value
 * is non-null. sessionsListRequest and sessionsSaveRequest send the same URI and differ only in
 * method code, 1 versus 2.
 */
package galralio;

import android.net.Uri;

public class SportSessionRequests {

  /**
   * Example: startIndex 1, count 10 and the rest null give
   * ...?access_token=...&startIndex=1&count=10. The Boolean is sent as "true" or "false" under the
   * key includeFuelstream.
   */
  public static Uri buildSessionsUri(String endpoint, String host,
      String accessToken, Integer startIndex, Integer count, Long startDate, Long endDate,
      Boolean includeFuelStream) {
    Uri.Builder builder =
        HttpsUriBuilders.httpsBuilder(host).appendEncodedPath(endpoint)
            .appendQueryParameter("access_token", accessToken);
    if (startIndex != null) {
      builder.appendQueryParameter("startIndex", String.valueOf(startIndex));
    }
    if (count != null) {
      builder.appendQueryParameter("count", String.valueOf(count));
    }
    if (startDate != null) {
      builder.appendQueryParameter("startDate", String.valueOf(startDate));
    }
    if (endDate != null) {
      builder.appendQueryParameter("endDate", String.valueOf(endDate));
    }
    if (includeFuelStream != null) {
      builder.appendQueryParameter("includeFuelstream", String.valueOf(includeFuelStream));
    }
    return builder.build();
  }

  /**
   * startMillis and endMillis are passed through as the startDate and endDate query parameters.
   */
  public static ApiRequest sessionsRequest(String accessToken, String appId, String host,
      Integer startIndex, Integer count, Long startMillis, Long endMillis, Boolean includeFuelStream) {
    ApiRequest request = new ApiRequest();
    request.setMethod(0);
    request.setUrl(buildSessionsUri("v1.0/me/sport/sessions/detail", host, accessToken, startIndex,
    		count, startMillis, endMillis, includeFuelStream));
    request.addHeader("appId", appId);
    return request;
  }

  /**
   * startDate is unboxed with longValue(), so null throws NullPointerException before any URI is
   * built.
   */
  public static ApiRequest updatedSessionsRequest(String accessToken, String appId, String host,
      Long startDate) {
    ApiRequest request = new ApiRequest();
    request.setMethod(0);
    request.setUrl(buildUpdatedSessionsUri(host, accessToken, startDate.longValue()));
    request.addHeader("appId", appId);
    return request;
  }

  static Uri buildUpdatedSessionsUri(String host, String accessToken, long startDate) {
    return HttpsUriBuilders.httpsBuilder(host)
        .appendEncodedPath("v1.0/me/sport/sessions/updated")
        .appendQueryParameter("access_token", accessToken)
        .appendQueryParameter("date", Long.toString(startDate))
        .build();
  }
  
  public static ApiRequest sessionsListRequest(String accessToken, String appId, String host) {
    ApiRequest request = new ApiRequest();
    request.setMethod(1);
    // All five optional values are null, so the URI carries only the access token.
    request.setUrl(buildSessionsUri("v1.0/me/sport/sessions", host, accessToken, null, null, null, null, null));
    request.addHeader("appId", appId);
    return request;
  }

  public static ApiRequest sessionsSaveRequest(String accessToken, String appId, String host) {
    ApiRequest request = new ApiRequest();
    request.setMethod(2);
    request.setUrl(buildSessionsUri("v1.0/me/sport/sessions", host, accessToken, null, null, null, null, null));
    request.addHeader("appId", appId);
    return request;
  }

  public static ApiRequest sessionDetailRequest(String accessToken, String appId, String host,
      String sessionId) {
    ApiRequest request = new ApiRequest();
    request.setMethod(3);
    request.setUrl(buildSessionDetailUri(sessionId, accessToken, host));
    request.addHeader("appId", appId);
    return request;
  }

  /**
   * sessionId is concatenated into an encoded path and inserted without escaping.
   */
  private static Uri buildSessionDetailUri(String sessionId, String accessToken, String host) {
    return HttpsUriBuilders.httpsBuilder(host)
        .appendEncodedPath("v1.0/me/sport/sessions/" + sessionId)
        .appendQueryParameter("access_token", accessToken)
        .build();
  }
}
