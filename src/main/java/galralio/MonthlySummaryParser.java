/*
 * Compares MSP's monthly activity totals with local summaries and requests daily data only where
 * they differ. For each month in the response, it queries the local totals for that month's span.
 * A mismatch leads to a per-day comparison over the month's "history", while a match marks that
 * month's device samples as uploaded. The start times of mismatched days go to DailyRangeRequests,
 * whose futures are returned. null is returned on an empty response or on a JSON or cursor
 * failure.
 */
package galralio;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.format.Time;

import com.android.volley.toolbox.RequestFuture;
import com.jalsalix.fuel.data.DeviceSampleTable;
import com.jalsalix.fuel.data.FuelContract;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonthlySummaryParser {
    public static final String TAG = MonthlySummaryParser.class.getSimpleName();

    public static Deque<RequestFuture<JSONObject>> parseMonthlyResponse(JSONObject data,
                                                                        Context context,
                                                                        String mAccessToken,
                                                                        int resolution,
                                                                        SyncResult syncResult) {
        Logger.debug(TAG, "Received response");
        long start = SystemClock.elapsedRealtime();
        // An "emptyMessage" reply counts as an IO error and sets fullSyncRequested; nothing is
        // compared.
        if (data.has("emptyMessage")) {
            Logger.debug(TAG, "Empty response");
            syncResult.stats.numIoExceptions++;
            syncResult.fullSyncRequested = true;
        } else {
            try {
                // Months processed before an exception keep any upload marks already applied,
                // since marking happens during the comparison.
                List<Long> daysToDownload = collectDaysToDownload(data, context.getContentResolver());
                return DailyRangeRequests.fetchDailySummaries(
                        DailyRangeRequests.splitIntoRanges(daysToDownload), context, mAccessToken, resolution);
            } catch (JSONException e) {
                Logger.error(TAG, "Exception while parsing monthly summary response", e);
                syncResult.stats.numParseExceptions++;
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "Summary cursor is missing a required column", e);
            }
        }
        Logger.debug(TAG, "Parsing elapse: " + (SystemClock.elapsedRealtime() - start));
        // Reached only on the empty or failure paths, since success returns from inside the try.
        return null;
    }

    private static List<Long> collectDaysToDownload(JSONObject data, ContentResolver resolver)
            throws JSONException {
        Logger.debug(TAG, "Starting to parse response");
        List<Long> daysToDownload = new ArrayList<>();
        JSONArray payloadArray = data.getJSONArray("monthly");
        // One UTC Time is reused for every month. It is set to the month start, then moved by
        // TimeUtils.endOfMonth so that its millis bound the query.
        Time log = new Time("UTC");
        for (int i = 0; i < payloadArray.length(); i++) {
            Logger.debug(TAG, "Month object: " + i);
            Cursor cursor = null;
            JSONObject monthObj = payloadArray.getJSONObject(i);
            JSONObject summary = monthObj.getJSONObject("summary");
            long monthId = summary.getLong("startDate");
            // Missing month totals default to 0 and so match local values of 0; the day totals in
            // findUnmatchedDays use getInt and throw when absent.
            int fuel = summary.optInt("totalFuel", 0);
            int calories = summary.optInt("calories", 0);
            int steps = summary.optInt("steps", 0);
            int stars = summary.optInt("stars", 0);

            log.set(monthId);
            Logger.debug(TAG, "--Start Date: " + log.format("%m-%d-%Y %H:%M:%S"));
            TimeUtils.endOfMonth(log);
            Logger.debug(TAG, "--End Date: " + log.format("%m-%d-%Y %H:%M:%S"));

            try {
                // The range runs from the month's startDate to the end computed above;
                // toMillis(true) ignores DST, which a UTC Time does not have.
                cursor = FuelContract.querySummary(resolver, monthId, log.toMillis(true));

                if (!summaryMatches(cursor, fuel, steps, calories, stars)) {
                    Logger.debug(TAG, "** This month needs activity download!");
                    // Only the month's days are compared next, so days that already match are not
                    // downloaded.
                    daysToDownload.addAll(findUnmatchedDays(monthObj, resolver));
                } else {
                    DeviceSampleTable.markSamplesUploaded(resolver,
                            monthId, log.toMillis(true));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        Logger.debug(TAG, "Finished parsing response");
        return daysToDownload;
    }

    private static List<Long> findUnmatchedDays(JSONObject month, ContentResolver resolver)
            throws JSONException {
        List<Long> daysToDownload = new ArrayList<>();
        JSONArray dailyArray = month.getJSONArray("history");

        Time dayStart = new Time("UTC");
        Time dayEnd = new Time("UTC");
        for (int j = 0; j < dailyArray.length(); j++) {
            JSONObject day = dailyArray.getJSONObject(j);
            // Each day's query runs from its startDate to the end of that day. That end is
            // computed on dayEnd, leaving dayStart unchanged for the log line.
            long dayId = day.getLong("startDate");
            int fuel = day.getInt("fuel");
            int calories = day.getInt("calories");
            int steps = day.getInt("steps");
            int stars = day.getInt("stars");

            dayStart.set(dayId);
            dayEnd.set(dayId);
            TimeUtils.setToEndOfDay(dayEnd);
            Cursor cursor = null;
            Logger.debug(TAG, "Checking activity for day: " + dayStart.format("%m-%d-%Y %H:%M:%S")
                    + " - " + dayEnd.format("%m-%d-%Y %H:%M:%S"));
            try {
                cursor = FuelContract.querySummary(resolver, dayId, dayEnd.toMillis(true));

                if (!summaryMatches(cursor, fuel, steps, calories, stars)) {
                    // Mismatched days are collected by their startDate, the value passed on for
                    // splitting into ranges.
                    daysToDownload.add(dayId);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return daysToDownload;
    }

    /**
     * Compares the first local row with the server totals; all four must be equal. Example: local
     * fuel 120, steps 5000, calories 300, stars 2 against server steps 5001 gives false. Both
     * callers pass the parameters in the order fuel, steps, calories, stars.
     */
    private static boolean summaryMatches(Cursor localSummary, int fuel, int steps, int calories, int stars) {
        // A null or empty cursor throws rather than returning false, and parseMonthlyResponse then
        // gives up on the whole response.
        if (localSummary == null || !localSummary.moveToFirst()) {
            throw new IllegalArgumentException("LocalSummary cursor is null or empty");
        }
        int fuelCol = localSummary.getColumnIndexOrThrow("fuel");
        int fuelInd = localSummary.getInt(fuelCol);
        int energyCol = localSummary.getColumnIndexOrThrow("calories");
        int energyInd = localSummary.getInt(energyCol);
        int stepsCol = localSummary.getColumnIndexOrThrow("steps");
        int stepsInd = localSummary.getInt(stepsCol);
        int starsCol = localSummary.getColumnIndexOrThrow("stars");
        int starsInd = localSummary.getInt(starsCol);

        boolean match = (fuel == fuelInd) && (steps == stepsInd) && (calories == energyInd) && (stars == starsInd);
        Logger.debug(TAG, "Local Data / MSP Data     Fuel: " + fuelInd + " / " + fuel +
                "     Steps: " + stepsInd + " / " + steps +
                "     Calories: " + energyInd + " / " + calories +
                "     Stars: " + starsInd + " / " + stars);
        Logger.debug(TAG, "Does data match: " + match);
        return match;
    }
}
