package galralio;

import android.content.ContentValues;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ActivityParser parses the API response representations of activities and sessions into ContentValues.
 */
public class ActivityParser {

    public static final String TAG =
            ActivityParser.class.getSimpleName();

    /**
     * Construct a set of Fuel DB rows from summary information about an activity
     *
     * @param activityId ID of the activity
     * @param startAtGmt start at GMT
     * @param summaryJson {@code org.json.JSONArray} of time slices covering one day
     * @return rows for the time slices that have any fuel, calories, steps or stars
     */
    public static ContentValues[] toContentValuesArray(
            long activityId, long startAtGmt, JSONArray summaryJson) throws JSONException {
        // Number of slices in the day. An empty array never enters the loop, so the division below
        // never runs with zero and an empty array is returned.
        int resolution = summaryJson.length();
        List<ContentValues> summaryValues = new ArrayList<>();
        // Every slice, kept or not, advances the timestamp. With 96 slices each covers 15 minutes
        // (900000 ms). The division truncates, so 100 slices give 14 minutes each.
        for (int i = 0; i < summaryJson.length(); i++) {
            JSONObject timeSliceJson = summaryJson.getJSONObject(i);
            int fuel = timeSliceJson.getInt("fuel");
            int calories = timeSliceJson.getInt("calories");
            int steps = timeSliceJson.getInt("steps");
            int stars = timeSliceJson.getInt("stars");
            double distance = timeSliceJson.getDouble("distance");
            // A slice whose only nonzero value is distance is not stored.
            if (fuel != 0 || calories != 0 || steps != 0 || stars != 0) {
                ContentValues values = new ContentValues();
                values.put("activity_id", activityId);
                values.put("idealized_timestamp", startAtGmt);
                values.put("fuel", fuel);
                values.put("calories", calories);
                values.put("steps", steps);
                values.put("stars", stars);
                values.put("distance", distance);
                values.put("resolution", resolution);
                summaryValues.add(values);
            }
            // Each slice covers 1440 / resolution minutes of the day, in milliseconds
            startAtGmt += (long) (60000 * (1440 / resolution));
        }
        return summaryValues.toArray(new ContentValues[summaryValues.size()]);
    }


    /**
     * Parse a JSON response containing activities into content values. If the time zone
     * information of an activity cannot be parsed, that activity is dropped. Goals are
     * associated with an activity via a HashMap that maps activity IDs to their goal.
     *
     * @param insertValues list into which parsed values are placed
     * @param updateValues list for update values
     * @param tags set into which session tags are placed
     * @param jsonObject JSONObject containing activities and challenges
     */
    public static void parseActivitiesResponse(
            List<ContentValues> insertValues,
            List<ContentValues> updateValues,
            Set<String> tags,
            JSONObject jsonObject) throws JSONException {
        // Null arguments are logged and ignored rather than thrown, and the lists are left
        // unchanged.
        if (insertValues == null || updateValues == null || tags == null || jsonObject == null) {
            Logger.warn(TAG, "Null parameter in getContentValuesFromActivitiesResponse");
            return;
        }
        // Store goals in a hashmap with the activityId (UUID) as the key and the target value as the value.
        HashMap<String, Integer> goalsMap = parseGoalMap(jsonObject.optJSONArray("challenges"));

        // goalsMap is null when there is no challenges array, and then no goals are stored.
        parseActivities(
                insertValues, updateValues, tags, jsonObject.getJSONArray("activities"), goalsMap);
    }


    public static void parseSessionsResponse(
        List<ContentValues> insertValues,
        List<ContentValues> updateValues,
        Set<String> tags,
        JSONObject jsonObject) throws JSONException {
        if (insertValues == null || updateValues == null || tags == null || jsonObject == null) {
            Logger.warn(TAG, "Null parameter in getContentValuesFromSessionsResponse");
            return;
        }
        // Sessions carry no goals, so no goal map is passed.
        parseActivities(insertValues, updateValues, tags, jsonObject.getJSONArray("sessions"), null);
    }

    private static void parseActivities(
        List<ContentValues> insertValues,
        List<ContentValues> updateValues,
        Set<String> tags,
        JSONArray activitiesJson,
        HashMap<String, Integer> goalsMap) throws JSONException {

        for (int i = 0; i < activitiesJson.length(); i++) {
            // Each array entry wraps its fields in an "activity" object.
            JSONObject activityObject = activitiesJson.getJSONObject(i).getJSONObject("activity");

            String activityId = activityObject.getString("activityId");
            // An unsupported type or an unparsable start time throws out of the whole parse,
            // unlike time zone errors below. Activities added before it stay in insertValues.
            int activityType = parseActivityType(activityObject.getString("activityType"));

            long gmtTimestamp = parseStartTimeUtc(activityObject.getString("startTimeUtc"));
            ContentValues values = new ContentValues();
            try {
                // optString gives "" for missing keys, which setTimeZoneValues treats as absent.
                setTimeZoneValues(values, gmtTimestamp,
                        activityObject.optString("timeZoneId"),
                        activityObject.optString("timeZone"),
                        activityObject.optString("dstOffset"));
            } catch (IllegalArgumentException e) {
                Logger.error(TAG, "Problem parsing TZ/DST offsets, throwing activity ID "
                        + activityId + "out", e);
                // Only this activity is dropped; parsing continues with the next one.
                continue;
            }
            values.put("gmt_timestamp", gmtTimestamp);
            values.put("msp_uuid", activityId);
            values.put("type", activityType);

            String externalId = activityObject.optString("externalId");

            if (!TextUtils.isEmpty(externalId)) {
                values.put("band_uuid", externalId);
            }

            String sessionType = activityObject.optString("sessionName");
            // com.jalsalix.untagged is SessionJsonWriter's default for sessions without a tag, so it
            // is not kept as a tag.
            if (!TextBlanks.isBlank(sessionType) && !sessionType.equals("com.jalsalix.untagged")) {
                values.put("session_type_tag", sessionType);
                tags.add(sessionType);
            }

            values.put("fuel", activityObject.optInt("totalFuel"));
            values.put("calories", activityObject.optInt("totalCalories"));
            values.put("steps", activityObject.optInt("totalSteps"));
            values.put("stars", activityObject.optInt("totalStars"));
            values.put("distance", activityObject.optDouble("totalDistance", 0.0));
            values.put("active_time", activityObject.optInt("activeTime"));
            values.put("has_gps", activityObject.optBoolean("gps"));
            values.put("has_heart_rate", activityObject.optBoolean("heartrate"));
            values.put("duration", activityObject.optLong("totalDuration"));

            // all day specific metric values
            if (activityType == 0 && goalsMap != null) {
                Integer goalValue = goalsMap.get(activityId);
                if (goalValue != null) {
                    values.put("goal", goalValue);
                } else {
                    Logger.warn(TAG, "Activity ID " + activityId +
                            " doesn't have a corresponding goal found in the dailyGoals hashmap");
                }
            }
            values.put("calibrated", activityObject.optBoolean("isModified"));
            values.put("session_intensity", activityObject.optString("sessionIntensity"));

            insertValues.add(values);

        }
    }

    /**
     * @param startTimeUtc RFC 3339 start-time UTC string in the form of 2013-05-17T22:28:31Z
     * @return milliseconds since the Unix epoch
     */
    private static long parseStartTimeUtc(String startTimeUtc) {
        Time time = new Time();
        if (!time.parse3339(startTimeUtc)) {
            throw new IllegalArgumentException(startTimeUtc + " cannot be parsed.");
        }
        return time.toMillis(true);
    }

    private static void setTimeZoneValues(
            ContentValues values,
            long gmtTimestamp,
            String timeZoneId,
            String timeZone,
            String dstOffset) {
        // Explicit offsets take precedence over timeZoneId, but only when both are non-empty.
        if (!TextUtils.isEmpty(timeZone) && !TextUtils.isEmpty(dstOffset)) {
            putTimeValues(values, gmtTimestamp, parseOffsetSeconds(timeZone), parseOffsetMinutes(dstOffset));
        // timeZoneId is set so timeZone and dstOffset can be calculated from it
        } else if (!TextUtils.isEmpty(timeZoneId)) {
            // Unknown gets zero offsets instead of dropping the activity.
            if ("Unknown".equalsIgnoreCase(timeZoneId)) {
                putTimeValues(values, gmtTimestamp, 0, 0);
                return;
            }
            // TimeZone.getTimeZone falls back to GMT for ids it does not know, so the id matches
            // only when Java recognises it. Unrecognised ids throw and drop the activity.
            if (timeZoneId.equals(TimeZone.getTimeZone(timeZoneId).getID())) {
                Time time = new Time(timeZoneId);
                time.set(gmtTimestamp);
                long timezoneOffset = TimeUtils.getOffsetSeconds(time);
                long dstOffsetValue = TimeUtils.getDstOffsetMinutes(time);
                putTimeValues(values, gmtTimestamp, timezoneOffset, dstOffsetValue);
            } else {
                throw new IllegalArgumentException(
                        "Activity does not have a valid timeZoneId ('"
                                + timeZoneId + "') or timeZone and dstOffset");
            }
        } else {
            throw new IllegalArgumentException(
                    "Activity does not have a valid timeZoneId ('"
                            + timeZoneId + "') or timeZone and dstOffset");
        }
    }

    private static void putTimeValues(ContentValues values, long gmtTimestamp, long timezoneOffset, long dstOffsetValue) {
        values.put("timezone_offset", timezoneOffset);
        values.put("dst_offset", dstOffsetValue);
        values.put("idealized_timestamp",
                TimeUtils.toMillisWithOffset(gmtTimestamp, timezoneOffset, dstOffsetValue));
    }

    /**
     * @param offset timezone offset in an XX:XX format
     * @return timezone offset in seconds
     */
    public static long parseOffsetSeconds(String offset) {
        String[] sections = offset.split(":");
        if (sections.length != 2) {
            throw new IllegalArgumentException(offset + " is not in the expected XX:XX format");
        }
        String str = sections[0];
        // A leading + is removed before parsing. A leading - stays, so the sign comes from the
        // hours part.
        long hours = Long.parseLong(str.charAt(0) == '+' ? str.substring(1) : str);
        long minutes = Long.parseLong(sections[1]);

        long hoursInSeconds = TimeUnit.HOURS.toSeconds(hours);
        boolean isNegative = hoursInSeconds < 0;

        // The sign of the hours applies to the whole offset: "-05:30" gives -(18000 + 1800) =
        // -19800, and "+05:45" gives 20700.
        return (isNegative ? -1 : 1) * (Math.abs(hoursInSeconds) + TimeUnit.MINUTES.toSeconds(minutes));
    }

    /**
     * @param offset timezone offset in an XX:XX format
     * @return timezone offset in minutes
     */
    public static long parseOffsetMinutes(String offset) {
        // toMinutes truncates toward zero: "-05:30" gives -330 and "01:00" gives 60.
        return TimeUnit.SECONDS.toMinutes(parseOffsetSeconds(offset));
    }

    /**
     * These codes are what the type column holds. SessionSyncer and SessionPayloadBuilder select
     * sessions by type 1.
     */
    private static int parseActivityType(String activityTypeString) {
        int activityType;
        if ("ALL_DAY".equalsIgnoreCase(activityTypeString)) {
            activityType = 0;
        } else if ("SESSION".equalsIgnoreCase(activityTypeString)) {
            activityType = 1;
        } else if ("RUN".equalsIgnoreCase(activityTypeString)) {
            activityType = 2;
        } else {
            throw new IllegalArgumentException(activityTypeString + " is an unsupported activity type");
        }
        return activityType;
    }

    public static HashMap<String, Integer> parseGoalMap(JSONArray goalsJson) throws JSONException {

        HashMap<String, Integer> goalsHashMap = new HashMap<>();

        // Null input gives null, not an empty map.
        if (goalsJson == null) {
            return null;
        }

        for (int i = 0; i < goalsJson.length(); i++) {
            JSONObject goal = goalsJson.getJSONObject(i);
            // A repeated activityId keeps the last goal.
            goalsHashMap.put(goal.getString("activityId"),
                    goal.getInt("targetValue"));
        }

        return goalsHashMap;
    }
}
