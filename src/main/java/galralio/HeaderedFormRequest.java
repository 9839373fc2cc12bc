/*
 * FormEncodedJsonRequest that sends the headers of its ApiRequest spec;
 * RequestFactory.createJsonRequest builds it when the spec has an object key.
 */
package galralio;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.util.Map;

import org.json.JSONObject;

/**
 * {@link FormEncodedJsonRequest} that sends the headers of its {@link ApiRequest}
 */
final class HeaderedFormRequest extends FormEncodedJsonRequest {

    final ApiRequest spec;

    HeaderedFormRequest(int method, String url, JSONObject json, String formKey, Response.Listener listener,
            Response.ErrorListener errorListener, ApiRequest spec) {
        super(method, url, json, formKey, listener, errorListener);
        this.spec = spec;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Replaces Volley's default headers completely, and spec.getHeaders() is read again on
        // each call.
        return spec.getHeaders();
    }
}
