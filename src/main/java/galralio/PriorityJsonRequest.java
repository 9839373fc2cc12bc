package galralio;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A subclass of {@link JsonObjectRequest} that enable sub-classes to
 * configure themselves to be higher or lower priority than the default
 * {@link Priority#NORMAL} priority.
 * 
 */
public class PriorityJsonRequest extends JsonObjectRequest {

    /**
     * This stays NORMAL unless setPriority changes it, and getPriority() returns it.
     */
    private com.android.volley.Request.Priority priority = Priority.NORMAL;

    public PriorityJsonRequest(final int method, final String url,
            final JSONObject jsonRequest, final Response.Listener<JSONObject> listener,
            final Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);

        // 10 second timeout with one retry. A multiplier of 1.0 keeps the retry at the same
        // timeout.
        setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1,
                1.0F));
    }

    /**
     * Set the priority for the Request
     */
    public void setPriority(final com.android.volley.Request.Priority priority) {
        this.priority = priority;
    }

    @Override
    public com.android.volley.Request.Priority getPriority() {
        return priority;
    }
}
