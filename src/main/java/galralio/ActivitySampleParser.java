/*
 * Turns a server response of daily activity into local activity-sample rows. For each entry in
 * "daily", it resolves the server activity ID to a local one and converts the day's "history" with
 * ActivityParser. It bulk-inserts those rows, then marks the device samples in the inserted time
 * span as uploaded. It returns false on a JSON error or on the first day that yields no rows, and
 * true otherwise.
 */
package galralio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SyncResult;
import android.text.format.Time;

import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.data.DeviceSampleTable;
import com.jalsalix.fuel.data.FuelContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySampleParser {

    public static final String TAG = ActivitySampleParser.class.getSimpleName();

    public static boolean syncDailyActivity(JSONObject response, ContentResolver contentResolver,
                                            SyncResult syncResult) {
        try {
            JSONArray dailyDataArray = response.getJSONArray("daily");
            Time log = new Time("UTC");
            for (int i = 0; i < dailyDataArray.length(); i++) {
                JSONObject dailyObject = dailyDataArray.getJSONObject(i);
                JSONArray samplesArray = dailyObject.getJSONArray("history");
                JSONObject summaryObject = dailyObject.getJSONObject("summary");
                JSONArray activityIds = dailyObject.getJSONArray("activityIds");
                long dayId = summaryObject.getLong("startDate");
                log.set(dayId);
                String serverId = getActivityId(activityIds);
                long localId = ActivityContract.getActivityIdByUuid(
                        contentResolver, serverId);

                // -1 means no local activity has this server ID, so the day is skipped and the
                // loop moves on to the next entry.
                if (localId == -1) {
                    Logger.warn(TAG, "Could not find a local ID for activity ID: " + serverId);
                    continue;
                }

                ContentValues[] samples = ActivityParser.toContentValuesArray(localId, dayId,
                        samplesArray);
                // An empty row set ends the whole call with false, so days later in the array are
                // not processed in this call.
                if (samples.length <= 0) {
                    Logger.debug(TAG, "Didn't find any activity samples in response object for " +
                            log.format3339(false));
                    return false;
                }
                Logger.debug(TAG, "Attempting to insert " +
                        samples.length + " activity samples for " + log.format3339(false));
                int insertCount = contentResolver.bulkInsert(
                        FuelContract.activitySamplesUri,
                        samples);
                Logger.debug(TAG, "Inserted " +
                        insertCount + " activity samples for " + log.format3339(false));
                // Samples are marked only after at least one row was inserted, so an insert that
                // stores nothing leaves them unmarked.
                if (insertCount > 0) {
                    deleteSamplesInRange(contentResolver, samples);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Days inserted before the parse error stay inserted; only the failure count in the
            // sync stats records the problem.
            syncResult.stats.numParseExceptions++;
            return false;
        }

        return true;
    }

    /**
     * Reads "activityId" from the first array element. Returns null when the array is empty or
     * that element is not an object, and throws JSONException when the object lacks the key.
     */
    private static String getActivityId(JSONArray activityIdsArray) throws JSONException {
        JSONObject activityIdsObject = activityIdsArray.optJSONObject(0);
        if (activityIdsObject == null) {
            return null;
        } else {
            return activityIdsObject.getString("activityId");
        }
    }

    /**
     * Finds the smallest and largest "idealized_timestamp" among the rows and passes them as the
     * range to DeviceSampleTable.markSamplesUploaded. For example, timestamps 3000, 1000 and 2000
     * give min 1000 and max 3000. Rows without the key are ignored; if none has it, min stays
     * Long.MAX_VALUE and max stays 0.
     */
    static int deleteSamplesInRange(ContentResolver contentResolver, ContentValues[] samples) {
        long min = Long.MAX_VALUE;
        long max = 0;
        for (ContentValues sample : samples) {
            Long timestamp = sample.getAsLong("idealized_timestamp");
            if (timestamp != null) {
                if (timestamp > max)
                    max = timestamp;
                if (timestamp < min)
                    min = timestamp;
            }
        }
        return DeviceSampleTable.markSamplesUploaded(contentResolver, min, max);
    }

}
