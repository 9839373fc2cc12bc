/*
 * Refreshes four fuel-score columns on existing friend rows, one per time period, from leaderboard
 * responses. syncFuelStats queues all four requests before waiting on any, so they can run
 * together on the Volley queue; applyFuelStats then waits on each in turn and writes the scores by
 * upmid. Each map key is both the provider column being filled and the key parseLeaderboard stores
 * the score under.
 */
package galralio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.jalsalix.social.data.FriendsContract;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class FuelStatsSyncer {

    public static final String TAG = FuelStatsSyncer.class.getSimpleName();

    public static void syncFuelStats(Context context, String userId, SyncResult syncResult)
            throws InterruptedException {
        HashMap<String, RequestFuture<JSONObject>> futures = new HashMap<String, RequestFuture<JSONObject>>();
        // The key must match a friends column, since it becomes the ContentValues key passed to
        // update.
        futures.put("fuel_today", requestFuelStats(context, userId, "TODAY"));
        futures.put("fuel_yesterday", requestFuelStats(context, userId, "YESTERDAY"));
        futures.put("fuel_this_week", requestFuelStats(context, userId, "CURRENTWEEK"));
        futures.put("fuel_last_week", requestFuelStats(context, userId, "LASTWEEK"));

        applyFuelStats(context.getContentResolver(), futures, syncResult);
    }

    private static RequestFuture<JSONObject> requestFuelStats(Context context, String userId, String timePeriod) {
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest request = ApiRequests.createFilteredRequest("ALL_DAY", timePeriod, "TOTAL_FUEL", "METRIC", userId, "YOUR_APP_ID", "api.vendor.example", future, future);
        // 10000 ms timeout, one retry, and a backoff multiplier of 1.0, so the retry keeps the
        // same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0F));
        Logger.debug(TAG, "Friend request for " + timePeriod + " " + request.getUrl());
        VolleyProvider.getRequestQueue(context).add(request);

        return future;

    }

    private static void applyFuelStats(ContentResolver contentResolver, HashMap<String, RequestFuture<JSONObject>> futures, SyncResult syncResult)
            throws InterruptedException {
        // HashMap iteration does not follow insertion order, which is harmless because each period
        // is handled independently and a failure in one only bumps a counter before the next is
        // applied.
        for (Map.Entry<String, RequestFuture<JSONObject>> entry : futures.entrySet()) {
            try {
                ContentValues[] values = SyncJsonParser.parseLeaderboard(entry.getValue().get(), entry.getKey());
                Logger.debug(TAG, "Attempting to update " + values.length + " records for column " + entry.getKey());
                int updated = 0;
                for (ContentValues value : values) {
                    // Update only touches rows that already exist, so a leaderboard user with no
                    // friend row adds 0 and no row is created.
                    updated += contentResolver.update(FriendsContract.CONTENT_URI, value, "upmid = ?", new String[]{value.getAsString("upmid")});
                }
                // With 6 leaderboard entries of which 5 match friend rows, this logs the warning
                // "Only updated 5 records".
                if (updated == values.length) {
                    Logger.debug(TAG, "Updated " + updated + " records");
                } else {
                    Logger.warn(TAG, "Only updated " + updated + " records");
                }
            } catch (ExecutionException e) {
                Logger.error(TAG, "ExecutionException while processing leaderboard responses", e);
                syncResult.stats.numIoExceptions += 1;
            } catch (JSONException e) {
                Logger.error(TAG, "JSONException while processing leaderboard responses", e);
                syncResult.stats.numParseExceptions += 1;
            }
        }
    }
}
