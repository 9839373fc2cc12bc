/*
 * GET request that decodes the response body, parses it as JSON, turns it into a UserProfile
 * through ProfileParser.parseUserInfo and hands that profile to the listener. A charset that
 * cannot be decoded falls back to the platform default, while malformed JSON or a null profile
 * becomes a ParseError. HeaderedObjectRequest extends this class to add the spec's headers.
 */
package galralio;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectParseRequest extends Request<UserProfile> {

    private final Response.Listener<UserProfile> listener;

    public ObjectParseRequest(final String url,
            final Response.Listener<UserProfile> listener, final Response.ErrorListener errorListener) {
        // method 0: GET
        super(0, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<UserProfile> parseNetworkResponse(final NetworkResponse response) {
        Response<UserProfile> volleyResponse;
        try {
            String jsonString;

            try {
                // An unsupported charset does not fail the request; the bytes are decoded with the
                // platform default instead.
                jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            } catch (final UnsupportedEncodingException e) {
                // fall back to the default charset
                jsonString = new String(response.data);
            }

            final JSONObject json = new JSONObject(jsonString);
            // The variable sleep holds the parsed UserProfile.
            final UserProfile sleep = ProfileParser.parseUserInfo(json);

            // A null result from the parser is reported as a ParseError carrying the raw
            // NetworkResponse, so the error listener can inspect the status and data.
            if (sleep == null) {
                volleyResponse = Response.error(new ParseError(response));
            } else {
                volleyResponse = Response.success(sleep,
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (final JSONException je) {
            // Malformed JSON arrives as a ParseError that wraps the JSONException.
            volleyResponse = Response.error(new ParseError(je));
        }
        return volleyResponse;
    }

    @Override
    protected void deliverResponse(final UserProfile response) {
        notifyListener(response);
    }

    /**
     * Delivery goes through this hook, so a subclass can change it without overriding
     * deliverResponse.
     */
    protected void notifyListener(final UserProfile response) {
        listener.onResponse(response);
    }
}
