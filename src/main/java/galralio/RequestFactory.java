/*
 * Turns an ApiRequest spec into a Volley request. toVolleyMethod checks the method, and the spec's
 * object key picks the class: with no key, a HeaderedJsonRequest sends params as raw JSON; with a
 * key, a HeaderedFormRequest form-encodes params under it. Both classes send the spec's headers.
 */
package galralio;

import com.android.volley.Response;

import org.json.JSONObject;

/**
 * Factory that creates a {@link com.android.volley.Request} from an
 * {@link galralio.ApiRequest}
 */
public class RequestFactory {

    /**
     * Identity mapping for Volley's GET 0, POST 1, PUT 2 and DELETE 3; for example, 2 returns 2,
     * while 4 or -1 throws IllegalArgumentException.
     */
    public static int toVolleyMethod(int requestMethod) {
        // request methods share Volley's numbering
        switch (requestMethod) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                throw new IllegalArgumentException("Unknown request method.");
        }
    }

    public static PriorityJsonRequest createRequest(ApiRequest spec, Response.Listener<JSONObject> listener,
                                                    Response.ErrorListener errorListener) {
        // Sends no body, so the null cast only fixes the params type.
        return createJsonRequest(spec, (JSONObject) null, listener, errorListener);
    }

    public static PriorityJsonRequest createJsonRequest(ApiRequest spec, JSONObject params,
                                                        Response.Listener<JSONObject> listener,
                                                        Response.ErrorListener errorListener) {
        // The object key alone decides the body format; params is passed unchanged to either
        // class.
        if (spec.getObjectKey() == null) {
            return new HeaderedJsonRequest(toVolleyMethod(spec.getMethod()), spec.getUrl().toString(), params, listener, errorListener, spec);
        } else {
            return new HeaderedFormRequest(toVolleyMethod(spec.getMethod()), spec.getUrl().toString(), params, spec.getObjectKey(), listener, errorListener, spec);
        }
    }
}
