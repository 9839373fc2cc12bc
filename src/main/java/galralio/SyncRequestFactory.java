/*
 * Builds Volley requests for sport-session calls from SportSessionRequests specs through
 * RequestFactory. createJsonRequest and createPutJsonRequest send a body, encoded under the spec's
 * object key when the spec has one, and the other methods send none. The HTTP method always comes
 * from the spec, not from the factory method's name. The caller queues the returned request.
 */
package galralio;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * Factory class that contains helper methods to create volley requests
 */
public class SyncRequestFactory {

    public static JsonObjectRequest createDeviceQueryRequest(
            String accessToken, String clientId, String mspServer,
            Integer limit, Integer skip, Long since, Long until, Boolean fullSleep,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The boxed limit, skip, since, until and fullSleep are forwarded without unboxing, so a
        // null reaches sessionsRequest unchanged.
        ApiRequest request = SportSessionRequests.sessionsRequest(
                accessToken, clientId, mspServer,
                limit, skip, since, until, fullSleep);
        return RequestFactory.createRequest(request, listener, errorListener);
    }

    public static JsonObjectRequest createIdRequest(
            String accessToken, String clientId, String mspServer,
            long updateDate, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

        // updateDate is a primitive and always has a value; the spec builder decides how it
        // appears in the request.
        ApiRequest request = SportSessionRequests.updatedSessionsRequest(
                accessToken, clientId, mspServer,
                updateDate);
        return RequestFactory.createRequest(request, listener, errorListener);
    }

    public static JsonObjectRequest createJsonRequest(
            final String accessToken, final String clientId, final String mspServer,
            final JSONObject post, final Response.Listener<JSONObject> listener,
            final Response.ErrorListener errorListener) {

        final ApiRequest spec = SportSessionRequests.sessionsListRequest(
                accessToken, clientId, mspServer);

        // post becomes the body; its encoding depends on whether sessionsListRequest sets an
        // object key.
        return RequestFactory.createJsonRequest(spec, post, listener, errorListener);
    }

    public static JsonObjectRequest createPutJsonRequest(
            final String accessToken, final String clientId, final String mspServer,
            final JSONObject payload, final Response.Listener<JSONObject> listener,
            final Response.ErrorListener errorListener) {

        // The name says PUT, but the method used is whatever sessionsSaveRequest puts in the spec.
        final ApiRequest spec = SportSessionRequests.sessionsSaveRequest(
                accessToken, clientId, mspServer);

        return RequestFactory.createJsonRequest(spec, payload, listener, errorListener);
    }

    public static JsonObjectRequest createParamRequest(String accessToken, String clientId, String mspServer, String data,
                                                            Response.Listener<JSONObject> listener,
                                                            Response.ErrorListener errorListener) {
        // data is forwarded unchanged to sessionDetailRequest, and the request has no body.
        final ApiRequest spec = SportSessionRequests.sessionDetailRequest(
                accessToken, clientId, mspServer, data);

        return RequestFactory.createRequest(spec, listener, errorListener);
    }
}
