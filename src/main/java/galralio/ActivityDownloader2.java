package galralio;

import android.content.Context;
import android.content.SyncResult;
import android.os.SystemClock;
import android.text.format.Time;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalsalix.fuel.data.SyncStatsContract;
import com.jalsalix.profile.data.ProfileStore;

import java.util.Deque;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class ActivityDownloader2 {
    private static final String TAG = ActivityDownloader2.class.getSimpleName();

    /**
     * Downloads the monthly summaries between <code>searchFromTime</code> and
     * <code>searchUpToTime</code> and then the activity samples of every day that differs
     * from the local data.
     *
     * @param searchUpToTime a {@link Time} represents the latest possible time to
     *                       search.
     */
    public static boolean downloadSamplesForRange(Context context,
                                                  String mAccessToken,
                                                  SyncResult syncResult,
                                                  Time searchFromTime,
                                                  Time searchUpToTime,
                                                  long syncLastUpdateTime,
                                                  int resolution
    ) throws InterruptedException {
        // The same future is both the success and the error listener, so get() either returns the
        // response or throws ExecutionException.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest request = ActivityRequests.createActivityRequest(
                searchFromTime.format("%d%m%y"),
                searchUpToTime.format("%d%m%y"),
                "month",
                null,
                syncLastUpdateTime,
                mAccessToken,
                "your-app-id",
                "api.service.example",
                future,
                future);

        Logger.debug(TAG, request.getUrl());
        // A 60 second timeout with one retry.
        request.setRetryPolicy(
                new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleyProvider.getRequestQueue(context).add(request);
        try {
            JSONObject monthData = future.get();
            Deque<RequestFuture<JSONObject>> downloads =
                    MonthlySummaryParser.parseMonthlyResponse(monthData,
                            context,
                            mAccessToken,
                            resolution,
                            syncResult);
            if (downloads != null) {
                boolean allSuccessful = true;
                while (!downloads.isEmpty()) {
                    // Each daily request is awaited in queue order, and this thread blocks until
                    // it completes.
                    JSONObject dayData;
                    try {
                        dayData = downloads.pop().get();
                    } catch (ExecutionException e) {
                        Logger.error(TAG, "Execution exception while fetching daily samples", e);
                        syncResult.stats.numIoExceptions++;
                        allSuccessful = false;
                        continue;
                    }
                    // syncDailyActivity is evaluated before the &&, so every day is still stored
                    // after an earlier day fails.
                    allSuccessful = ActivitySampleParser.syncDailyActivity(
                            dayData, context.getContentResolver(), syncResult) &&
                            allSuccessful;
                }
                return allSuccessful;
            }
        } catch (ExecutionException e) {
            Logger.error(TAG, "Execution exception while fetching monthly summary", e);
            syncResult.stats.numIoExceptions++;
        }
        // Reached when the monthly request fails or the monthly response yields no download list.
        return false;
    }

    public static boolean downloadHighResSamples(String syncType,
                                                 Context context,
                                                 String mAccessToken,
                                                 SyncResult syncResult) throws InterruptedException {

        long syncLastUpdateTime =
                SyncStatsContract.getLastSyncStartTime(context.getContentResolver(),
                        syncType, 0, 1);

        long start = SystemClock.elapsedRealtime();

        // The high-res range runs from the profile's hi-res epoch up to now, and passes the last
        // sync start of this sync type as syncLastUpdateTime.
        Time hiResBeginningTime = new Time("UTC");
        hiResBeginningTime.set(ProfileStore.getHiResFuelEpoch(context));

        boolean success = downloadSamplesForRange(
                context, mAccessToken, syncResult, hiResBeginningTime, TimeUtils.nowUtc(),
                syncLastUpdateTime, 1440);
        Logger.debug(TAG, "Total Activity Sample high res download elapse: " +
                (SystemClock.elapsedRealtime() - start));
        return success;
    }

    /**
     * Downloads low resolution samples for the given range.
     */
    public static boolean downloadLowResSamples(
            Context context,
            String mAccessToken,
            SyncResult syncResult,
            Time searchFromTime,
            Time searchUpToTime) throws InterruptedException {
        long start = SystemClock.elapsedRealtime();

        // The low-res path passes 0 as the last update time, unlike the high-res path.
        boolean success = downloadSamplesForRange(
                context, mAccessToken, syncResult, searchFromTime, searchUpToTime, 0L,
                96);

        Logger.debug(TAG, "Total Activity Sample low res download elapse: " +
                (SystemClock.elapsedRealtime() - start));
        return success;
    }
}
