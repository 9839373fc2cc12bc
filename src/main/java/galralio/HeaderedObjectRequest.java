/*
 * ObjectParseRequest, always sent as GET, that sends the headers of its ApiRequest spec;
 * ObjectRequestFactory builds it from a spec's URL.
 */
package galralio;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.Map;

/**
 * {@link ObjectParseRequest} that sends the headers of its {@link ApiRequest}
 */
final class HeaderedObjectRequest extends ObjectParseRequest {

    final ApiRequest spec;

    HeaderedObjectRequest(String url, Response.Listener listener, Response.ErrorListener errorListener,
            ApiRequest spec) {
        super(url, listener, errorListener);
        this.spec = spec;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Headers come only from the spec, which is read on each call.
        return spec.getHeaders();
    }
}
