/*
 * Volley request that sends a JSON object as one form field, written as paramKey=<json text>, and
 * reduces the JSON reply to a Boolean through NotificationsParser.isSuccessful. getBody and
 * getBodyContentType override what JsonRequest would send, so the JSON string passed to super is
 * not used as the body. Charset and JSON failures in the reply reach the error listener as a
 * ParseError.
 */
package galralio;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a request that responds with a boolean and sends its JSON body
 * form encoded under a parameter key
 */
public class FormEncodedBooleanRequest extends JsonRequest<Boolean> {

    private final String paramKey;
    private final JSONObject params;

    public FormEncodedBooleanRequest(final int method, final String url,
            final JSONObject jsonRequest, final String paramKey, final Response.Listener<Boolean> listener,
            final Response.ErrorListener errorListener) {
        // The JSON string also goes to JsonRequest, but the body from getBody() below is built from
        // params and paramKey.
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                errorListener);

        // This check runs after super() has finished, so a null key fails construction with
        // IllegalArgumentException before the request can be queued.
        if (paramKey == null) {
            throw new IllegalArgumentException("paramKey is required, use JsonObjectRequest if a paramKey is not necessary");
        }

        this.paramKey = paramKey;
        params = jsonRequest;
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded";
    }

    @Override
    public byte[] getBody() {
        byte[] responseBody = null;
        try {
            // With no JSON object the body is null, and the request goes out with no body.
            if (params != null) {
                // The JSON text is appended as is, without URL encoding; with key data and {"a":1}
                // the body is data={"a":1}.
                final String body = paramKey + "=" + params.toString();

                responseBody = body.getBytes("utf-8");
            }
        } catch (final UnsupportedEncodingException uee) {
            // On an encoding failure the error is only logged, and the null body is returned.
            com.android.volley.VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", params.toString(),
                    "utf-8");
        }
        return responseBody;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(final NetworkResponse response) {
        Response<Boolean> volleyResponse;
        try {
            // The response charset comes from the headers, so the decoded text follows what the
            // server declares.
            final String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            final JSONObject json = new JSONObject(jsonString);
            final boolean result = NotificationsParser.isSuccessful(json);

            // Cache headers are parsed so that Volley's cache can store the Boolean result.
            volleyResponse = Response.success(Boolean.valueOf(result),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (final UnsupportedEncodingException e) {
            // Both an unsupported charset and malformed JSON end as a ParseError for the error
            // listener, never as a false result.
            volleyResponse = Response.error(new ParseError(e));
        } catch (final JSONException je) {
            volleyResponse = Response.error(new ParseError(je));
        }

        return volleyResponse;
    }

}
