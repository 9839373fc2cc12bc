package galralio;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import org.json.JSONObject;

/**
 * Provides a factory for creating activity requests.
 */
public class ActivityRequests2 {
  /**
   * Both factories mark their request LOW priority. Volley dispatches higher-priority requests
   * from the queue before these.
   */
  public static PriorityJsonRequest createActivityRequest(
      final String serverHost, final String activityService, final String requester,
      final Integer limit, final Long offset,
      final String sessionToken, final String userAuthtoken,
      final String upmid, Listener<JSONObject> listener, ErrorListener errorListener) {
    // The summary URL takes limit and offset. They are boxed, so whether null is allowed depends
    // on activitySummaryRequest.
    PriorityJsonRequest request = RequestFactory.createRequest(ActivityRequests.activitySummaryRequest(
        serverHost, activityService, requester,
        limit, offset, sessionToken, userAuthtoken, upmid),
        listener,
        errorListener);
    request.setPriority(Request.Priority.LOW);
    return request;
  }

  public static PriorityJsonRequest createActivityRangeRequest(
      final String serverHost, long startTime, long endTime, final String activityService,
      final String sessionToken, final String requester,
      Listener<JSONObject> listener, ErrorListener errorListener) {
    // startTime and endTime are passed through to activitiesRequest unchanged.
    PriorityJsonRequest request = RequestFactory.createRequest(ActivityRequests.activitiesRequest(
        serverHost, startTime, endTime, activityService, sessionToken,
        requester),
        listener,
        errorListener);
    request.setPriority(Request.Priority.LOW);
    return request;
  }


}
