package galralio;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.IOException;

/**
 * Volley request with a multipart form body
 * @param <T> The response type
 */
public abstract class MultipartRequest<T> extends Request<T> {

    private static final String TAG = MultipartRequest.class.getSimpleName();

    private final Response.Listener<T> listener;
    private final MultipartBody multipartBody;

    /**
     * Subclasses supply the response parsing. The body is rebuilt from the parts each time getBody() is
     * called.
     */
    public MultipartRequest(int requestMethod, String url, MultipartBody body,
            Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(requestMethod, url, errorListener);
        this.listener = listener;
        multipartBody = body;

        // 30 second timeout, one retry
        setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1,
                1.0F));
    }

    @Override
    protected void deliverResponse(T t) {
        listener.onResponse(t);
    }

    @Override
    public String getBodyContentType() {
        // This must name the boundary that MultipartBody writes, or the parts cannot be split.
        return "multipart/form-data; boundary=" + MultipartBody.MSP_BOUNDARY;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // If assembling fails, the error is logged and a null body is returned instead of
        // throwing.
        byte[] body = null;
        try {
            body = multipartBody.buildBody();
        } catch (IOException e) {
            Logger.error(TAG, "Error assembling multipart request", e);
        }
        return body;
    }
}
