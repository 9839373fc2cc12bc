/*
 * PriorityJsonRequest with a raw JSON body that sends the headers of its ApiRequest spec;
 * RequestFactory builds it when the spec has no object key.
 */
package galralio;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.Map;

import org.json.JSONObject;

/**
 * {@link PriorityJsonRequest} that sends the headers of its {@link ApiRequest}
 */
final class HeaderedJsonRequest extends PriorityJsonRequest {

    final ApiRequest spec;

    HeaderedJsonRequest(int method, String url, JSONObject json, Response.Listener listener,
            Response.ErrorListener errorListener, ApiRequest spec) {
        super(method, url, json, listener, errorListener);
        this.spec = spec;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Every header comes from the spec, and getHeaders() is read again on each call.
        return spec.getHeaders();
    }
}
