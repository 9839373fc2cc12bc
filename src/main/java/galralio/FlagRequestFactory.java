/*
 * Builds Volley requests from SyncRequestBuilder specs through RequestFactory. Only
 * createFlagRequest sends a body, which is encoded under the spec's object key when the spec has
 * one, and the caller queues the returned request.
 */
package galralio;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * Factory class that contains helper methods to create volley requests
 */
public class FlagRequestFactory {

    public static JsonObjectRequest createFlagRequest(
            final String accessToken, final String clientId, final boolean enable,
            final JSONObject payload, final String mspHost,
            final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {

        // enable goes into the spec, not the payload, so it shapes the URL or method that
        // SyncRequestBuilder produces.
        final ApiRequest spec = SyncRequestBuilder.createSyncParams(
                accessToken, clientId, mspHost, enable);

        return RequestFactory.createJsonRequest(spec, payload, listener, errorListener);
    }

    public static JsonObjectRequest createSimpleRequest(
            final String accessToken, final String clientId, final String mspHost,
            final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {

        // No body is sent; the response is whatever JSON the status endpoint returns.
        final ApiRequest spec = SyncRequestBuilder.createSyncStatusParams(
                accessToken, clientId, mspHost);

        return RequestFactory.createRequest(spec, listener, errorListener);
    }

    /**
     * DeviceSync.syncLastSyncOffsets calls this with each device's uuid as the xid and reads
     * lastSyncOffset from the response.
     */
    public static JsonObjectRequest createExtendedRequest(
            final String accessToken, final String clientId, final String mspHost,
            final String xid, final Response.Listener<JSONObject> listener,
            final Response.ErrorListener errorListener) {

        final ApiRequest spec = SyncRequestBuilder.createLastTimestampParams(
                accessToken, clientId, mspHost, xid);

        return RequestFactory.createRequest(spec, listener, errorListener);
    }
}
