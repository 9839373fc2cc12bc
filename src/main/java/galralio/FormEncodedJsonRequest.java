/*
 * PriorityJsonRequest whose JSON body is sent as one URL-encoded form field, written as
 * paramKey=<encoded json>. Response parsing, retry policy and priority come from the parent
 * classes unchanged.
 */
package galralio;

import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Provides a {@link com.android.volley.toolbox.JsonObjectRequest} whose JSON body is sent
 * form encoded under a parameter key
 */
public class FormEncodedJsonRequest extends PriorityJsonRequest {

    private final String paramKey;
    private final JSONObject params;

    public FormEncodedJsonRequest(final int method, final String url,
            final JSONObject jsonRequest, final String paramKey, final Response.Listener<JSONObject> listener,
            final Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);

        // A missing key fails construction, since the body format needs a field name.
        if (paramKey == null) {
            throw new IllegalArgumentException("paramKey is required, use JsonObjectRequest if a paramKey is not necessary");
        }

        this.paramKey = paramKey;
        params = jsonRequest;
    }

    @Override
    public String getBodyContentType() {
        // The declared charset comes from getParamsEncoding, while getBody always encodes with
        // "utf-8", so the two agree only while that encoding stays UTF-8.
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    @Override
    public byte[] getBody() {
        byte[] responseBody = null;
        try {
            // No JSON object means a null body.
            if (params != null) {
                // With key data and {"a":1} the body is data=%7B%22a%22%3A1%7D; the key itself is
                // not encoded.
                final String body = paramKey + "=" + URLEncoder.encode(params.toString(), "utf-8");

                responseBody = body.getBytes("utf-8");
            }
        } catch (final UnsupportedEncodingException uee) {
            com.android.volley.VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", params.toString(),
                    "utf-8");
        }
        return responseBody;
    }

}
