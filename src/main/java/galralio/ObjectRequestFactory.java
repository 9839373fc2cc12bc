/*
 * Builds ObjectParseRequests from SnapshotRequests specs. createObjectRequest wraps any spec in a
 * HeaderedObjectRequest, which takes only the spec's URL and headers, so the request is always a
 * GET whatever method the spec holds.
 */
package galralio;

import com.android.volley.Response;

/**
 * Factory that creates requests for {@link UserProfile} instances
 */
public class ObjectRequestFactory {

    public static ObjectParseRequest createSummaryRequest(
            String accessToken, String clientId, String mspHost, String objectKey,
            Response.Listener<UserProfile> listener, Response.ErrorListener errorListener) {

        // objectKey is forwarded to the spec builder and ends up in the URL or headers it
        // produces.
        ApiRequest request = SnapshotRequests.snapshotRequest(
                accessToken, clientId, mspHost, objectKey);
        return createObjectRequest(request, listener, errorListener);
    }



    public static ObjectParseRequest createExtendedSummaryRequest(
            String accessToken, String clientId, String mspHost, String objectKey, String detailCode,
            Response.Listener<UserProfile> listener, Response.ErrorListener errorListener) {

        // Like createSummaryRequest, but detailCode is also forwarded to userSnapshotRequest.
        ApiRequest request = SnapshotRequests.userSnapshotRequest(
                accessToken, clientId, mspHost, objectKey, detailCode);
        return createObjectRequest(request, listener, errorListener);
    }

    public static ObjectParseRequest createObjectRequest(ApiRequest request, Response.Listener<UserProfile> listener,
            Response.ErrorListener errorListener) {
        // The spec's method is never read here; ObjectParseRequest always uses GET.
        return new HeaderedObjectRequest(request.getUrl().toString(), listener, errorListener, request);
    }
}
