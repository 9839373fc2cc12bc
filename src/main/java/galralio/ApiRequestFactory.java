/*
 * Builds Volley requests for user-profile calls. Each static method gets an ApiRequest spec from
 * UserProfileRequests and hands it to RequestFactory, which picks the request class and checks the
 * HTTP method. The caller must queue the returned request, and the outcome arrives through the
 * listener or the errorListener. The image upload path is built differently: it converts the
 * spec's method itself and builds a ProfileImageUploadRequest from the spec's URL and the file.
 */
package galralio;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;

import org.json.JSONObject;

/**
 * Factory class that serves as a central location for creating requests.
 */
public class ApiRequestFactory {

    /**
     * Sends no body, because createRequest passes null params; mspServer is forwarded to the spec
     * builder along with mspHost.
     */
    public static JsonObjectRequest createStandardRequest(
            String accessToken, String clientId, String mspHost, String mspServer,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        ApiRequest request = UserProfileRequests.profileRequest(
                accessToken, clientId, mspHost, mspServer);
        return RequestFactory.createRequest(request, listener, errorListener);
    }

    /**
     * jsonObject becomes the body; if the spec carries an object key, RequestFactory form-encodes
     * it under that key instead of sending raw JSON.
     */
    public static JsonObjectRequest createJsonBodyRequest(
            String accessToken, String clientId, JSONObject jsonObject, String mspHost,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        ApiRequest request = UserProfileRequests.profileUpdateRequest(
                accessToken, clientId, mspHost);
        return RequestFactory.createJsonRequest(request, jsonObject, listener, errorListener);
    }


    public static JsonObjectRequest createKeyedRequest(
            String accessToken, String clientId, String mspHost,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        ApiRequest request = UserProfileRequests.profileGetRequest(
                accessToken, clientId, mspHost);
        return RequestFactory.createRequest(request, listener, errorListener);
    }

    public static ProfileImageUploadRequest createFileUploadRequest(
            String accessToken, String clientId, String mspHost, File file,
            Response.Listener<ProfileImageUploadRequest.UploadResult> listener,
            Response.ErrorListener errorListener) {
        // The argument order differs from the other calls, with mspHost first; "json" is passed
        // through as given.
        ApiRequest request = UserProfileRequests.profileImageUploadRequest(mspHost, accessToken, clientId, "json");

        // toVolleyMethod throws IllegalArgumentException when the spec's method is outside 0..3,
        // so a bad spec fails here rather than when the request is queued.
        return ProfileImageUploadRequest.createUpload(RequestFactory.toVolleyMethod(request.getMethod()),
                request.getUrl().toString(), file, listener, errorListener);
    }

    public static JsonObjectRequest createPagedRequest(
            String accessToken, String clientId, String mspServer, String mspHost, int mX, int mY,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // mX and mY go to the crop spec unchanged, together with mspServer and the "json"
        // argument; the request has no body.
        ApiRequest request = UserProfileRequests.profileImageCropRequest(
                mspServer, accessToken, clientId, mspHost, "json", mX, mY);
        return RequestFactory.createRequest(request, listener, errorListener);
    }

    public static JsonObjectRequest createTimedRequest(
            String accessToken, String clientId, String mspHost, String xid, String startTime, String endTime,
            long limit, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // xid, startTime, endTime and limit are forwarded unchanged; any formatting or range rules
        // belong to frequenciesRequest.
        ApiRequest request = UserProfileRequests.frequenciesRequest(accessToken, clientId, mspHost,
                xid, startTime, endTime, limit);
        return RequestFactory.createRequest(request, listener, errorListener);
    }

}
