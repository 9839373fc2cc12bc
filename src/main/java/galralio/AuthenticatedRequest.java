/*
 * Behaves like FormEncodedBooleanRequest except that its HTTP headers come from the ApiRequest
 * that described the call.
 */
package galralio;

import com.android.volley.AuthFailureError;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import java.util.Map;

import org.json.JSONObject;

final class AuthenticatedRequest extends FormEncodedBooleanRequest {
  /**
   * Set by ApiRequests.buildAuthenticatedRequest to the same ApiRequest whose method and URL built
   * this request.
   */
  final ApiRequest params2;

  AuthenticatedRequest(int method, String url, JSONObject params, String objectKey,
      Listener<Boolean> listener, ErrorListener errorListener, ApiRequest params2) {
    super(method, url, params, objectKey, listener, errorListener);
    this.params2 = params2;
  }

  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    return params2.getHeaders();
  }
}
