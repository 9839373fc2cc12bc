/*
 * Builds friend, invitation, notification, search, leaderboard and external-network calls, along
 * with JSON bodies for some of them. Each xxxRequest method creates an ApiRequest, sets a method
 * code and the URI from its matching buildXxxUri, and then either adds headers or sets the object
 * key to "object". Calls to v1.0 and v2.0 paths add an appId header. Calls to nsl paths add no
 * header and send app and format=json in the query. The body builders return JSONObjects and never
 * touch an ApiRequest.
 */
package galralio;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendRequests {

    /**
     * offset is zero-based; buildAllFriendsUri sends it as a one-based startIndex.
     */
    public static ApiRequest allFriendsRequest(int offset, int limit, String accessToken, String appId,
            String host) {
        ApiRequest request = new ApiRequest();
        request.setMethod(0);
        request.setUrl(buildAllFriendsUri(offset, limit, accessToken, host));
        request.addHeader("appId", appId);
        return request;
    }

    /**
     * Example: offset 0 and limit 20 give startIndex=1&count=20, and offset 20 gives
     * startIndex=21. An offset of Integer.MAX_VALUE overflows to a negative startIndex.
     */
    public static Uri buildAllFriendsUri(int offset, int limit, String accessToken, String host) {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("v1.0/me/friends/all")
                .appendQueryParameter("startIndex", Integer.toString(offset + 1))
                .appendQueryParameter("count", Integer.toString(limit))
                .appendQueryParameter("access_token", accessToken)
                .build();
    }

    public static ApiRequest friendsByUpmidRequest(String upmid, int offset, int limit, String accessToken,
            String appId, String host) {
        ApiRequest request = new ApiRequest();
        request.setMethod(0);
        request.setUrl(buildFriendsByUpmidUri(upmid, offset, limit, accessToken, host));
        request.addHeader("appId", appId);
        return request;
    }

    /**
     * Uses the same one-based paging as buildAllFriendsUri, with the friend's upmid sent as
     * friendUpmId instead of a /me path.
     */
    public static Uri buildFriendsByUpmidUri(String upmid, int offset, int limit, String accessToken,
            String host) {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("v1.0/user/friends")
                .appendQueryParameter("friendUpmId", upmid)
                .appendQueryParameter("startIndex", Integer.toString(offset + 1))
                .appendQueryParameter("count", String.valueOf(limit))
                .appendQueryParameter("access_token", accessToken)
                .build();
    }

    /**
     * Uses addHeaders rather than addHeader, so both entries from friendRequestHeaders land in the
     * request's map.
     */
    public static ApiRequest friendNotificationsRequest(String accessToken, String appId,
                                                        String host) {
        ApiRequest request = new ApiRequest();
        request.setMethod(0);
        request.setUrl(buildFriendNotificationsUri(accessToken, host));
        request.addHeaders(friendRequestHeaders(appId));
        return request;
    }

    /**
     * eventType is fixed to FRIEND.INVITE, so only invite notifications are requested.
     */
    public static Uri buildFriendNotificationsUri(String accessToken, String host) {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("v2.0/me/notifications")
                .appendQueryParameter("eventType", "FRIEND.INVITE")
                .appendQueryParameter("access_token", accessToken)
                .build();
    }

    /**
     * Returns a new map on each call; the requestType value is a fixed literal.
     */
    public static Map<String, String> friendRequestHeaders(String appId) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("appId", appId);
        headers.put("requestType", "EVENT_TYPE_AND_TO_UPMID");
        return headers;
    }

    /**
     * Produces {"notificationIds":[...]} with the ids in list order.
     */
    public static JSONObject notificationIdsBody(List<String> notificationIds) throws JSONException {
        JSONArray arr = new JSONArray(notificationIds);
        return new JSONObject().put("notificationIds", arr);
    }

    /**
     * No appId header is added; the app name goes in the query instead, and the object key is set
     * to "object".
     */
    public static ApiRequest sendInvitationRequest(String accessToken, String app, String host) throws JSONException {
        ApiRequest request = new ApiRequest();
        request.setMethod(1);
        request.setUrl(buildSendInvitationUri(accessToken, app, host));
        request.setObjectKey("object");
        return request;
    }

    /**
     * The invitation create, accept and reject URIs share one query layout and differ only in the
     * last path segment.
     */
    public static Uri buildSendInvitationUri(String accessToken, String app, String host) {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("nsl/friend/invitation/create")
                .appendQueryParameter("app", app)
                .appendQueryParameter("format", "json")
                .appendQueryParameter("access_token", accessToken)
                .build();
    }

    /**
     * Has the same shape as sendInvitationRequest; only the path, friend/external/create, differs.
     */
    public static ApiRequest sendExternalInvitationRequest(String accessToken, String app, String host) throws JSONException {
        ApiRequest request = new ApiRequest();
        request.setMethod(1);
        request.setUrl(buildSendExternalInvitationUri(accessToken, app, host));
        request.setObjectKey("object");
        return request;
    }

    public static Uri buildSendExternalInvitationUri(String accessToken, String app, String host) {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("nsl/friend/external/create")
                .appendQueryParameter("app", app)
                .appendQueryParameter("format", "json")
                .appendQueryParameter("access_token", accessToken)
                .build();
    }

    /**
     * inviteType is the literal "email" for every call. inviteMessage is left out when message is
     * null or "". Example: message "" gives
     * {"ExternalFriendRequest":{"externalUid":...,"inviteType":"email"}}.
     */
    public static JSONObject externalInvitationBody(String emailOrPhone, String message) throws JSONException
    {
        JSONObject general = new JSONObject();
        general.put("externalUid", emailOrPhone).put("inviteType", "email");
        if (message != null && !message.isEmpty()) {
            general.put("inviteMessage", message);
        }
        return new JSONObject().put("ExternalFriendRequest", general);
    }


    public static ApiRequest acceptInvitationRequest(String accessToken, String app, String host) {
        ApiRequest request = new ApiRequest();
        request.setMethod(1);
        request.setUrl(buildAcceptInvitationUri(accessToken, app, host));
        request.setObjectKey("object");
        return request;
    }

    public static Uri buildAcceptInvitationUri(String accessToken, String app, String host) {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("nsl/friend/invitation/accept")
                .appendQueryParameter("app", app)
                .appendQueryParameter("format", "json")
                .appendQueryParameter("access_token", accessToken)
                .build();
    }

    /**
     * Uses method code 2 against the same v2.0/me/notifications path that
     * friendNotificationsRequest reads; eventTypeValue is sent as the status parameter.
     */
    public static ApiRequest updateNotificationsRequest(String accessToken, String appId, String host, String eventTypeValue) {
        ApiRequest request = new ApiRequest();
        request.setMethod(2);
        request.setUrl(buildUpdateNotificationsUri(accessToken, host, eventTypeValue));
        request.addHeader("appId", appId);
        return request;
    }

    public static Uri buildUpdateNotificationsUri(String accessToken, String host, String eventTypeValue) {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("v2.0/me/notifications")
                .appendQueryParameter("status", eventTypeValue)
                .appendQueryParameter("access_token", accessToken)
                .build();
    }

    public static ApiRequest rejectInvitationRequest(String accessToken, String app, String host) {
        ApiRequest request = new ApiRequest();
        request.setMethod(1);
        request.setUrl(buildRejectInvitationUri(accessToken, app, host));
        request.setObjectKey("object");
        return request;
    }

    public static Uri buildRejectInvitationUri(String accessToken, String app, String host) {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("nsl/friend/invitation/reject")
                .appendQueryParameter("app", app)
                .appendQueryParameter("format", "json")
                .appendQueryParameter("access_token", accessToken)
                .build();
    }

    /**
     * Deletion uses method code 1 and the object key, like the invitation calls.
     */
    public static ApiRequest deleteFriendRequest(String accessToken, String app, String host) {
        ApiRequest request = new ApiRequest();
        request.setMethod(1);
        request.setUrl(buildDeleteFriendUri(accessToken, app, host));
        request.setObjectKey("object");
        return request;
    }

    public static Uri buildDeleteFriendUri(String accessToken, String app, String host) {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("nsl/friend/delete")
                .appendQueryParameter("app", app)
                .appendQueryParameter("format", "json")
                .appendQueryParameter("access_token", accessToken)
                .build();
    }

    /**
     * Produces {"User":{"id":userId}}.
     */
    public static JSONObject userIdBody(String userId) throws JSONException {
        JSONObject user = new JSONObject();
        user.put("id", userId);
        return new JSONObject().put("User", user);
    }

    /**
     * No appId header or object key is set; the search window is fixed in the URI.
     */
    public static ApiRequest searchUsersRequest(String stringToSearch, String accessToken, String app,
                                                String host) {
        ApiRequest request = new ApiRequest();
        request.setMethod(0);
        request.setUrl(buildSearchUsersUri(stringToSearch, accessToken, app, host));
        return request;
    }

    /**
     * startIndex 1 and count 5 are constants, so only one window of five results can be requested.
     * stringToSearch is query-encoded by appendQueryParameter.
     */
    public static Uri buildSearchUsersUri(String stringToSearch, String accessToken, String app,
                                          String host) {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("nsl/user/search")
                .appendQueryParameter("startIndex", "1")
                .appendQueryParameter("count", "5")
                .appendQueryParameter("searchstring", stringToSearch)
                .appendQueryParameter("app", app)
                .appendQueryParameter("format", "json")
                .appendQueryParameter("access_token", accessToken)
                .build();
    }

    /**
     * appId is sent twice: as the app query parameter and as the appId header.
     */
    public static ApiRequest leaderboardFriendsRequest(String activityType, String period, String timePeriod, String clientId,
            String accessToken, String appId, String host) {
        ApiRequest request = new ApiRequest();
        request.setMethod(0);
        request.setUrl(buildLeaderboardFriendsUri(activityType, period, timePeriod, clientId, accessToken, appId, host));
        request.addHeader("appId", appId);
        return request;
    }

    /**
     * Each filter is appended only when non-null, and an empty string is still sent as an empty
     * value. Parameters are renamed on the way: period becomes frequency, timePeriod becomes name
     * and clientId becomes type. Example: activityType "RUN" with the rest null adds only
     * activityType=RUN after the fixed parameters.
     */
    public static Uri buildLeaderboardFriendsUri(String activityType, String period, String timePeriod, String clientId,
            String accessToken, String appId, String host) {
        Uri.Builder uriBuilder = HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("v1.0/me/leaderboard/friend")
                .appendQueryParameter("app", appId)
                .appendQueryParameter("format", "json")
                .appendQueryParameter("access_token", accessToken);

        if (activityType != null)
        {
            uriBuilder.appendQueryParameter("activityType", activityType);
        }

        if (period != null)
        {
            uriBuilder.appendQueryParameter("frequency", period);
        }

        if (timePeriod != null)
        {
            uriBuilder.appendQueryParameter("name", timePeriod);
        }
        if (clientId != null)
        {
            uriBuilder.appendQueryParameter("type", clientId);
        }

        return uriBuilder.build();
    }

    /**
     * No appId header is set; excludeNikeFriends travels only in the query.
     */
    public static ApiRequest externalFriendsRequest(String providerId, String externalUids, boolean excludeNikeFriends,
                                                    String accessToken, String app, String host) {
        ApiRequest request = new ApiRequest();
        request.setMethod(0);
        request.setUrl(buildExternalFriendsUri(providerId, externalUids, excludeNikeFriends, accessToken, app, host));
        return request;
    }

    /**
     * Paging is fixed at startIndex 0 and count 5000, unlike the one-based paging of the friends
     * lists. The boolean goes out as "true" or "false", and externalfriends is added only when
     * externalUids is non-null.
     */
    public static Uri buildExternalFriendsUri(String providerId, String externalUids, boolean excludeNikeFriends,
                                              String accessToken, String app, String host) {
        Uri.Builder uriBuilder = HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("nsl/user/externalnetwork/friend/list")
                .appendQueryParameter("externalnetwork", providerId)
                .appendQueryParameter("excludeNikeFriends", Boolean.toString(excludeNikeFriends))
                .appendQueryParameter("startIndex", "0")
                .appendQueryParameter("count", "5000")
                .appendQueryParameter("app", app)
                .appendQueryParameter("format", "json")
                .appendQueryParameter("access_token", accessToken);
        if (externalUids != null)
        {
            uriBuilder.appendQueryParameter("externalfriends", externalUids);
        }

        return uriBuilder .build();
    }
    /**
     * Shares method code 1 and object key "object" with the nsl invitation calls.
     */
    public static ApiRequest friendMatchRequest(String accessToken, String app, String host,
                                                          boolean excludeNikeFriends) throws JSONException {
        ApiRequest request = new ApiRequest();

        request.setMethod(1);
        request.setUrl(buildFriendMatchUri(accessToken, app, host, excludeNikeFriends));
        request.setObjectKey("object");
        return request;
    }

    /**
     * extended is always "true" and returnPreference is always "All"; only excludeNikeFriends
     * varies between calls.
     */
    public static Uri buildFriendMatchUri(String accessToken, String app, String host,
                                          boolean excludeNikeFriends)
    {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("nsl/user/friend/match")
                .appendQueryParameter("returnPreference", "All")
                .appendQueryParameter("extended", Boolean.toString(true))
                .appendQueryParameter("excludeNikeFriends", Boolean.toString(excludeNikeFriends))
                .appendQueryParameter("app", app)
                .appendQueryParameter("format", "json")
                .appendQueryParameter("access_token", accessToken)
                .build();
    }

    /**
     * Arrays.asList wraps the array, so a null array throws NullPointerException. The addresses
     * end up three levels deep, as {"EmailCheck":{"emailIdList":{"java.lang.String":[...]}}}, in
     * array order.
     */
    public static JSONObject emailCheckBody(String[] emails) throws JSONException
    {
        List<String> emailsList = Arrays.asList(emails);
        return new JSONObject()
                .put("EmailCheck",
                        new JSONObject().put("emailIdList",
                                new JSONObject().put("java.lang.String",
                                        new JSONArray(emailsList))));
    }
}
