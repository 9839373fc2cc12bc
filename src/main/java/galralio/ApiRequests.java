/*
 * Turns call parameters into Volley requests ready to queue: each public method asks
 * FriendRequests for an ApiRequest describing the call, then hands it to RequestFactory or to
 * buildAuthenticatedRequest. The JSON-returning methods go through RequestFactory.createRequest,
 * except createPostRequest, which also supplies a JSON object through createJsonRequest. The three
 * Boolean-returning methods share buildAuthenticatedRequest, which produces an
 * AuthenticatedRequest whose headers are read back from that same ApiRequest. Listeners are passed
 * through untouched, so results arrive on whatever callbacks the caller supplies.
 */
package galralio;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import org.json.JSONObject;

/**
 * Provides a factory for creating api requests.
 */
public class ApiRequests {
  /**
   * Builds its request from FriendRequests.allFriendsRequest, forwarding goalAmount and weekday as
   * given with no range checks here.
   */
  public static com.android.volley.toolbox.JsonObjectRequest createGoalRequest(final int goalAmount, final int weekday,
      final String serverUri, final String apiService, final String apiVersion,
      Listener<JSONObject> listener, ErrorListener errorListener) {
    return RequestFactory
        .createRequest(
            FriendRequests.allFriendsRequest(goalAmount, weekday, serverUri, apiService, apiVersion),
            listener, errorListener);
  }

  /**
   * startAt and toStartAt go unchanged into FriendRequests.friendsByUpmidRequest along with the
   * session token and requester.
   */
  public static com.android.volley.toolbox.JsonObjectRequest createRangeRequest(final String profileServer, final int startAt,
      final int toStartAt, final String profileService, final String sessionToken,
      final String requester, Listener<JSONObject> listener, ErrorListener errorListener) {
    return RequestFactory.createRequest(
        FriendRequests.friendsByUpmidRequest(profileServer, startAt, toStartAt,
            profileService, sessionToken, requester),
        listener, errorListener);
  }

  /**
   * Forwards the query string to FriendRequests.searchUsersRequest; any encoding of it is left to
   * that method.
   */
  public static com.android.volley.toolbox.JsonObjectRequest createLastTimestampRequest(final String profileServer,
      final String profileService, final String sessionToken, final String query,
      Listener<JSONObject> listener, ErrorListener errorListener) {
    return RequestFactory.createRequest(
        FriendRequests.searchUsersRequest(profileServer, profileService, sessionToken, query),
        listener, errorListener);
  }

  /**
   * Passes seven strings positionally to FriendRequests.leaderboardFriendsRequest, so their order
   * here has to match that method's parameter order.
   */
  public static com.android.volley.toolbox.JsonObjectRequest createFilteredRequest(final String sessionToken,
      final String requester, final String serverUri, final String apiVersion,
      final String apiService, final String leaderboardRank, final String activityFilter,
      Listener<JSONObject> listener, ErrorListener errorListener) {
    return RequestFactory.createRequest(
        FriendRequests.leaderboardFriendsRequest(sessionToken, requester, serverUri, apiVersion,
            apiService, leaderboardRank, activityFilter),
        listener, errorListener);
  }

  /**
   * isOn and notificationsType are forwarded to FriendRequests.externalFriendsRequest together
   * with upmid and the session token.
   */
  public static com.android.volley.toolbox.JsonObjectRequest createToggleRequest(final String serverUrl,
      final String notificationsService, final boolean isOn, final String sessionToken,
      final String upmid, final String notificationsType, Listener<JSONObject> listener,
      ErrorListener errorListener) {
    return RequestFactory.createRequest(
        FriendRequests.externalFriendsRequest(serverUrl, notificationsService, isOn,
            sessionToken, upmid, notificationsType),
        listener, errorListener);
  }

  public static com.android.volley.toolbox.JsonObjectRequest createIdRequest(final String serverUrl,
      final String notificationsService, final String sessionToken,
      Listener<JSONObject> listener, ErrorListener errorListener) {
    return RequestFactory.createRequest(
        FriendRequests.friendNotificationsRequest(serverUrl, notificationsService, sessionToken),
        listener, errorListener);
  }

  /**
   * Unlike its siblings it calls RequestFactory.createJsonRequest, so postObject travels with the
   * request; idList goes into FriendRequests.updateNotificationsRequest.
   */
  public static com.android.volley.toolbox.JsonObjectRequest createPostRequest(final String server, final String service,
      final String sessionToken, final String idList, final JSONObject postObject,
      Listener<JSONObject> listener, ErrorListener errorListener) {
    return RequestFactory.createJsonRequest(
        FriendRequests.updateNotificationsRequest(server, service, sessionToken, idList),
        postObject, listener, errorListener);
  }

  /**
   * Follow, unfollow and remove differ only in which FriendRequests method describes the call;
   * params is handed to the Boolean-result request as its parameters object.
   */
  public static FormEncodedBooleanRequest createFollowRequest(final String clientId,
      final String oauth2Server, final String serviceName, final JSONObject params,
      Listener<Boolean> listener, ErrorListener errorListener) {
    return buildAuthenticatedRequest(
        FriendRequests.acceptInvitationRequest(clientId, oauth2Server, serviceName), params,
        listener, errorListener);
  }

  public static FormEncodedBooleanRequest createUnfollowRequest(final String clientId,
      final String oauth2Server, final String serviceName, final JSONObject params,
      Listener<Boolean> listener, ErrorListener errorListener) {
    return buildAuthenticatedRequest(
        FriendRequests.rejectInvitationRequest(clientId, oauth2Server, serviceName),
        params, listener, errorListener);
  }

  public static FormEncodedBooleanRequest createRemoveRequest(final String clientId,
      final String oauth2Server, final String serviceName, final JSONObject params,
      Listener<Boolean> listener, ErrorListener errorListener) {
    return buildAuthenticatedRequest(
        FriendRequests.deleteFriendRequest(clientId, oauth2Server, serviceName), params,
        listener, errorListener);
  }

  /**
   * Translates the ApiRequest's method through RequestFactory.toVolleyMethod and its URL to a
   * string, and also passes the ApiRequest itself so AuthenticatedRequest.getHeaders can return
   * its headers when the request is sent.
   */
  private static FormEncodedBooleanRequest buildAuthenticatedRequest(ApiRequest params,
      JSONObject reqParams, Listener<Boolean> listener, ErrorListener errorListener) {
    return new AuthenticatedRequest(RequestFactory.toVolleyMethod(params.getMethod()),
        params.getUrl().toString(), reqParams, params.getObjectKey(), listener, errorListener,
        params);
  }
}
