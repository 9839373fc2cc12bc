/*
 * Builds the data needed to fetch activity summaries and activity ranges for the signed-in user,
 * then wraps it for the network layer. Each public entry point first fills an ApiRequest with
 * method code 0, a URI and an appId header. The two create methods then hand that ApiRequest to
 * RequestFactory with the caller's listeners and lower the priority of the resulting request.
 * Every URI starts from HttpsUriBuilders.httpsBuilder, so the fuel.api.server system property,
 * when set, redirects all of them to one server. Optional query values go through the append
 * helpers below, which drop missing values instead of sending them.
 */
package galralio;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import org.json.JSONObject;

public class ActivityRequests {

    /**
     * appId travels as a header, while the access token travels in the query string of the summary
     * URI.
     */
    public static ApiRequest activitySummaryRequest(String summaryId, String endDate, String frequency, Integer fidelity, Long updateDate,
            String accessToken, String appId, String host) {
        ApiRequest request = new ApiRequest();
        request.setMethod(0);
        request.setUrl(buildActivitySummaryUri(summaryId, endDate, frequency, fidelity, updateDate, accessToken, host));
        request.addHeader("appId", appId);
        return request;
    }

    /**
     * summaryId is concatenated into an encoded path, so it goes in as given, and a slash inside
     * it adds path segments. endDate and the token are always appended; the three helpers then add
     * only the values that are present. Example: frequency "", fidelity 0 and updateDate null give
     * ...?endDate=...&access_token=...&fidelity=0.
     */
    private static Uri buildActivitySummaryUri(String summaryId, String endDate, String frequency, Integer fidelity, Long updateDate,
            String accessToken, String host) {

        Uri.Builder builder = HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("v1.0/me/activities/summary/" + summaryId)
                .appendQueryParameter("endDate", endDate)
                .appendQueryParameter("access_token", accessToken);
        appendNonEmptyParam("frequency", frequency, builder);
        appendIntParam("fidelity", fidelity, builder);
        appendLongParam("updateDate", updateDate, builder);
        return builder.build();
    }

    /**
     * startTime and endTime are unboxed in buildActivitiesUri, so calling this directly with a
     * null time throws NullPointerException.
     */
    public static ApiRequest activitiesRequest(String activityType, Long startTime, Long endTime, String accessToken, String appId, String host) {
        ApiRequest request = new ApiRequest();
        request.setMethod(0);
        request.setUrl(buildActivitiesUri(activityType, startTime, endTime, accessToken, host));
        request.addHeader("appId", appId);
        return request;
    }

    private static Uri buildActivitiesUri(String activityType, Long startTime, Long endTime, String accessToken, String host) {
        return HttpsUriBuilders.httpsBuilder(host)
                .appendEncodedPath("v2.0/me/activities/" + activityType)
                .appendQueryParameter("access_token", accessToken)
                .appendQueryParameter("startTime", Long.toString(startTime.longValue()))
                .appendQueryParameter("endTime", Long.toString(endTime.longValue()))
                .build();
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so both leave the key out.
     */
    private static void appendNonEmptyParam(String key, String value, Uri.Builder builder) {
        if (!TextUtils.isEmpty(value)) {
            builder.appendQueryParameter(key, value);
        }
    }

    /**
     * Only null is skipped; zero and negative values are sent as decimal text.
     */
    private static void appendIntParam(String key, Integer value, Uri.Builder builder) {
        if (value != null) {
            builder.appendQueryParameter(key, Integer.toString(value.intValue()));
        }
    }

    private static void appendLongParam(String key, Long value, Uri.Builder builder) {
        if (value != null) {
            builder.appendQueryParameter(key, Long.toString(value.longValue()));
        }
    }

    public static PriorityJsonRequest createActivityRequest(
        final String summaryId, final String endDate, final String frequency,
        final Integer fidelity, final Long updateDate,
        final String accessToken, final String appId,
        final String host, Listener<JSONObject> listener, ErrorListener errorListener) {
        // The summary URL takes fidelity and updateDate. They are boxed, and activitySummaryRequest
        // leaves a null one out.
        PriorityJsonRequest request = RequestFactory.createRequest(activitySummaryRequest(
            summaryId, endDate, frequency,
            fidelity, updateDate, accessToken, appId, host),
            listener,
            errorListener);
        // Priority is set on the finished request, after RequestFactory has built it.
        request.setPriority(Request.Priority.LOW);
        return request;
    }

    public static PriorityJsonRequest createActivityRangeRequest(
        final String activityType, long startTime, long endTime, final String accessToken,
        final String appId, final String host,
        Listener<JSONObject> listener, ErrorListener errorListener) {
        // The primitive times are boxed here, so this path never reaches the null unboxing in
        // buildActivitiesUri.
        PriorityJsonRequest request = RequestFactory.createRequest(activitiesRequest(
            activityType, startTime, endTime, accessToken, appId,
            host),
            listener,
            errorListener);
        request.setPriority(Request.Priority.LOW);
        return request;
    }
}
