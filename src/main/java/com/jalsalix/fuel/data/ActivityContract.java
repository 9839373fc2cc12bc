/*
 * Client-side helpers for the activity rows of the fuel content provider. They build activity
 * URIs, look up row ids by uuid through a provider call or by day through a query on type-0 rows,
 * find when a day's running fuel first reached its goal, and insert type-1 session rows. Every
 * method is static and goes through the ContentResolver it is given, so the provider holds all
 * state, and each cursor opened here is closed before the method returns.
 */
package com.jalsalix.fuel.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;

import java.util.List;

import galralio.Logger;
import galralio.TimeUtils;

public class ActivityContract {
    public static final Uri ACTIVITIES_URI = FuelUris.baseUri.buildUpon().appendPath("activities").build();

    public static final Uri ACTIVITIES_WITH_SAMPLES_URI =
            FuelUris.baseUri.buildUpon().appendPath("activities_with_samples").build();

    public static final Uri AVERAGES_URI =
            FuelUris.baseUri.buildUpon().appendPath("activities").appendPath("summary").appendPath("averages").build();

    public static final Uri TOTALS_URI =
            FuelUris.baseUri.buildUpon().appendPath("activities").appendPath("summary").appendPath("totals").build();

    /**
     * Appends the id as one more path segment, giving the form that getActivityIdFromUri reads
     * back.
     */
    public static Uri getActivityUri(long id) {
        return ACTIVITIES_URI.buildUpon().appendPath(Long.toString(id)).build();
    }

    /**
     * Parses the second path segment (index 1) as an int; a URI with fewer segments throws
     * IndexOutOfBoundsException and a non-numeric segment throws NumberFormatException.
     */
    public static int getActivityIdFromUri(Uri activityUri) {
        List<String> segments = activityUri.getPathSegments();
        return Integer.parseInt(segments.get(1));
    }

    /**
     * Asks the provider, through ContentResolver.call on the base URI, to map a uuid to a row id.
     * Returns -1 when uuid is null, when the call returns no Bundle, or when the Bundle has no
     * "_id" entry.
     */
    public static long getActivityIdByUuid(ContentResolver resolver, String uuid) {
        long id = -1;

        if (uuid != null) {
            Bundle args = new Bundle();
            args.putString("msp_uuid", uuid);

            Bundle result =
                    resolver.call(FuelUris.baseUri, "com.jalsalix.fuel.activity.method.id_lookup", null, args);
            if (result != null) {
                id = result.getLong("_id", -1);
            }
        }

        return id;
    }

    /**
     * Returns null rather than a URI when the uuid lookup yields -1.
     */
    public static Uri getActivityUriByUuid(ContentResolver resolver, String uuid) {
        Uri result = null;
        long id = getActivityIdByUuid(resolver, uuid);
        if (id != -1) {
            result = getActivityUri(id);
        }

        return result;
    }

    /**
     * Matches a type-0 row whose idealized_timestamp equals activityDate after the two TimeUtils
     * calls. Those calls receive the caller's own Time object, so any change they make is visible
     * to the caller. Returns -1 when nothing matches; if several rows match, the loop keeps the id
     * of the last one read.
     */
    public static long getActivityIdByTime(ContentResolver resolver, Time activityDate) {
        long activityId = -1;

        TimeUtils.toUtc(activityDate);
        TimeUtils.truncateToDay(activityDate);
        // toMillis(true) ignores the isDst field and derives the result from the other fields.
        long activityTimestamp = activityDate.toMillis(true);

        // Look up an activity of type 0 with the given timestamp.
        String selection = "idealized_timestamp = ? AND type = 0";

        Cursor cursor = resolver.query(ACTIVITIES_URI,
                new String[]{"_id"},
                selection,
                new String[]{Long.toString(activityTimestamp)},
                null);

        if (cursor != null) {

            while (cursor.moveToNext()) {
                // Extract the Activity id
                activityId = cursor.getInt(cursor.getColumnIndex("_id"));
            }

            cursor.close();
        }

        return activityId;
    }

    private static final String LOG_TAG = ActivityContract.class.getSimpleName();

    /**
     * Month is zero-based, as android.text.format.Time expects. Returns the idealized timestamp of
     * the first minute sample where the running fuel reaches the day's goal. Otherwise it returns
     * -1.
     */
    public static long findGoalHitTime(ContentResolver resolver, int year, int month, int day) {
        long goalHitTimestamp = -1L;
        int dailyGoal = 0;

        Time goalHitDate = new Time();
        // Midnight of the given day; normalize(true) folds out-of-range fields, so day 32 of month
        // 0 becomes 1 February.
        goalHitDate.set(0, 0, 0, day, month, year);
        goalHitDate.normalize(true);
        TimeUtils.toUtc(goalHitDate);

        String[] activityQuery = new String[]{
                "fuel",
                "goal",
        };

        String selection = "idealized_timestamp = ? AND type = 0";

        String[] activitySelectionArgs = new String[]{
                Long.toString(goalHitDate.toMillis(true)),
        };

        Cursor activityCursor =
                resolver.query(ACTIVITIES_URI, activityQuery, selection, activitySelectionArgs, null);
        if (activityCursor != null) {
            try {
                // Zero or several matching day rows count as no answer; the finally block still
                // closes the cursor on this early return.
                if (activityCursor.getCount() != 1) {
                    Logger.warn(LOG_TAG,
                            "Activity query returned " + activityCursor.getCount() +
                                    " rows.  Expected 1 row");
                    return -1L;
                }
                activityCursor.moveToFirst();
                int dailyFuel = activityCursor.getInt(0);
                dailyGoal = activityCursor.getInt(1);

                // The loop below stops at the first sample where the running sum reaches the goal.
                if (dailyFuel >= dailyGoal) {
                    //only bother with finding a goal hit time if the goal was hit on the day
                    Uri minuteUri = FuelContract.aggregateDateIdUri(year, month, day, 60000L);

                    CharSequence sampleFuel = "fuel";
                    CharSequence sampleTime = "idealized_timestamp";
                    String[] sampleQuery =
                            new String[]{sampleTime.toString(), sampleFuel.toString()};

                    Cursor sampleCursor = resolver.query(minuteUri, sampleQuery, null, null, null);
                    final int fuelColumn = 1;
                    final int timeColumn = 0;

                    if (sampleCursor != null) {
                        int runningFuel = 0;
                        // Example: goal 100 and minute samples 40, 30, 50 give running totals 40,
                        // 70, 120, so the third sample's timestamp is returned. A goal of 0 is met
                        // by the first sample; totals that never reach the goal leave -1.
                        while (sampleCursor.moveToNext()) {
                            runningFuel += sampleCursor.getInt(fuelColumn);
                            if (runningFuel >= dailyGoal) {
                                goalHitTimestamp = sampleCursor.getLong(timeColumn);
                                break;
                            }
                        }
                        sampleCursor.close();
                    } else {
                        Logger.warn(LOG_TAG, "Sample query was null.  Cannot calculate goal hit time");
                        return -1L;
                    }
                }
            } finally {
                activityCursor.close();
            }
        }

        return goalHitTimestamp;
    }

    /**
     * Writes a session row (type 1). It is marked dirty and uncalibrated, and its session tag is
     * stored as given. Returns the provider's insert result.
     */
    public static Uri insertActivity(
            ContentResolver resolver,
            String deviceUuid,
            long fuelToAppId,
            int fuelEarned,
            int caloriesBurned,
            int stepsTaken,
            int distance,
            int stars,
            long gmtTimestamp,
            int timezoneOffset,
            int dstOffset,
            long durationMs,
            String sessionType
    ) {
        ContentValues values = new ContentValues();
        values.put("band_uuid", deviceUuid);
        values.put("device_id", fuelToAppId);
        values.put("fuel", fuelEarned);
        values.put("calories", caloriesBurned);
        values.put("steps", stepsTaken);
        values.put("stars", stars);
        values.put("distance", distance);
        values.put("gmt_timestamp", gmtTimestamp);
        // The idealized timestamp is computed from the GMT time and both offsets; the day lookups
        // above select on this column.
        long idealizedTimestamp = TimeUtils.toMillisWithOffset(gmtTimestamp, timezoneOffset, dstOffset);
        values.put("idealized_timestamp", idealizedTimestamp);
        values.put("timezone_offset", timezoneOffset);
        values.put("dst_offset", dstOffset);
        values.put("calibrated", false);
        // Type 1 marks a session row; getActivityIdByTime and findGoalHitTime select only type 0,
        // so rows written here never match them.
        values.put("type", 1);
        // A null tag leaves the column out of the insert instead of writing null.
        if (sessionType != null) {
            values.put("session_type_tag", sessionType);
        }
        values.put("duration", durationMs);
        values.put("dirty", true);

        return resolver.insert(ACTIVITIES_URI, values);
    }
}
