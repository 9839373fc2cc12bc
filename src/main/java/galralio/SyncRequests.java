/*
 * Builds the sync upload as a Volley request: the target comes from
 * ChallengeRequests.challengeRequest, and payload goes through RequestFactory.createJsonRequest
 * with the caller's listeners.
 */
package galralio;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import org.json.JSONObject;

public class SyncRequests {

  public static com.android.volley.toolbox.JsonObjectRequest createSyncPostRequest(final String serverHost,
      final String activityService, final String requester, JSONObject payload,
      Listener<JSONObject> listener, ErrorListener errorListener) {
    return RequestFactory.createJsonRequest(
        ChallengeRequests.challengeRequest(serverHost, activityService, requester),
        payload,
        listener,
        errorListener);
  }


}
