package com.jalsalix.fuel.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import galralio.Logger;

/**
 * URIs and helpers for per-day supergoal rows, keyed by an int date. "achieved" and "viewed" only
 * ever move upward through these helpers.
 */
public class SupergoalContract {
    public static final Uri SUPERGOALS_URI =
            FuelUris.baseUri.buildUpon().appendPath("supergoals").build();

    /**
     * Indexed by supergoal level 0 to 5, the same levels tracked in recordSupergoal. For example,
     * level 2 maps to 2.0.
     */
    public static final float LEVEL_MULTIPLIERS[] = {
            1.0f, 1.5f, 2.0f, 2.5f, 3.0f, 4.0f
    };

    public static final String PROJECTION[] = new String[]{
            "_id",
            "achieved",
            "viewed",
            "date"
    };

    public static Uri getSupergoalUri(long id) {
        return SUPERGOALS_URI.buildUpon().appendPath(Long.toString(id)).build();
    }

    /**
     * Expects a path like supergoals/<id>. Other shapes throw.
     */
    public static int getSupergoalIdFromUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return Integer.parseInt(segments.get(1));
    }

    /**
     * Return a Cursor for the daily supergoal record matching the specified day.
     *
     * @param resolver The current ContentResolver.
     * @param date     The date in int form of the desired supergoal.
     * @return A Cursor for the supergoal record. Must be closed by the client.
     */
    public static Cursor querySupergoalForDate(ContentResolver resolver, int date) {
        String selection = "date = ? ";
        String[] selectionArgs = {Integer.toString(date)};
        return resolver.query(SUPERGOALS_URI, PROJECTION, selection, selectionArgs, null);
    }

    private static final String LOG_TAG = SupergoalContract.class.getSimpleName();

    /**
     * Sets the `achieved` value to the newer greater value and returns `true` if a greater value
     * than what the database currently has was inserted, otherwise returns `false`. If the two
     * values are the same or the one being inserted is less, nothing happens.
     *
     * @param resolver        The current ContentResolver.
     * @param achievedValue   The new supergoal level.
     * @param achievedDateInt The date to be updated, as an int.
     * @return Whether or not a change was made.
     */
    public static boolean recordSupergoal(
            ContentResolver resolver,
            int achievedValue,
            int achievedDateInt
    ) {
        // Stays true only if a row was inserted, or if a higher level was written to at least one
        // row.
        boolean result = true;
        String[] selectionArgs = {Integer.toString(achievedDateInt)};
        Cursor supergoalCursor =
                resolver.query(SUPERGOALS_URI, PROJECTION,
                        "date = ? ",
                        selectionArgs, null);
        try {
            ContentValues values = new ContentValues();
            // A null cursor counts as no existing row, so an insert is attempted.
            if (supergoalCursor == null || !supergoalCursor.moveToFirst()) {
                Logger.info(LOG_TAG, "No previous supergoal, setting supergoal: " + achievedValue +
                        " for date: " + achievedDateInt);
                // A first insert is not reported through trackEvent. Only upgrades of an existing
                // row are.
                values.put("date", achievedDateInt);
                values.put("achieved", achievedValue);
                Uri insert = resolver.insert(SUPERGOALS_URI, values);
                if (insert == null) {
                    result = false;
                }
            } else {
                int currentAchieved =
                        supergoalCursor.getInt(
                                supergoalCursor
                                .getColumnIndexOrThrow("achieved")
                        );
                // Only a strictly higher level is written. An equal or lower level changes
                // nothing.
                if (currentAchieved >= achievedValue) {
                    Logger.info(LOG_TAG, "Existing supergoal: " + currentAchieved + " >= " +
                            achievedValue + " for date: " + achievedDateInt);
                    result = false;
                } else {
                    Logger.info(LOG_TAG, "Previous supergoal: " + currentAchieved +
                            " New supergoal: " + achievedValue + " for date: " + achievedDateInt);
                    // Levels outside 0 to 5 are still stored below but are not tracked.
                    switch (achievedValue) {
                        case 0:
                            Logger.trackEvent(null, LOG_TAG, "f.achievementtype", "daily goal");
                            break;
                        case 1:
                            Logger.trackEvent(null, LOG_TAG, "f.achievementtype", "water");
                            break;
                        case 2:
                            Logger.trackEvent(null, LOG_TAG, "f.achievementtype", "ice");
                            break;
                        case 3:
                            Logger.trackEvent(null, LOG_TAG, "f.achievementtype", "fire");
                            break;
                        case 4:
                            Logger.trackEvent(null, LOG_TAG, "f.achievementtype", "rainbow");
                            break;
                        case 5:
                            Logger.trackEvent(null, LOG_TAG, "f.achievementtype", "supernova");
                            break;
                    }
                    values.put("achieved", achievedValue);

                    // Updates by date rather than _id, so every row with that date gets the new
                    // level.
                    result = resolver.update(SUPERGOALS_URI, values,
                            "date = ? ",
                            selectionArgs) > 0;
                }
            }
        } finally {
            if (supergoalCursor != null) {
                supergoalCursor.close();
            }
        }

        return result;
    }

    /**
     * Mark the specified goal as viewed up to the given level. Only done when that level has been
     * achieved and was not yet viewed. It returns false if no update was made.
     *
     * @param resolver  The current ContentResolver.
     * @param newViewed The new supergoal level which was seen.
     * @param gmtDate   The date to be updated, as an int.
     * @return Whether or not the update was made.
     */
    public static boolean markSupergoalViewed(
            ContentResolver resolver,
            int newViewed,
            int gmtDate
    ) {
        // Stays false unless the row exists, newViewed is at most "achieved" and above the current
        // "viewed", and the update touches a row.
        boolean result = false;
        String[] args = {Integer.toString(gmtDate)};
        String selection = "date = ? ";
        Cursor supergoalCursor =
                resolver.query(SUPERGOALS_URI, PROJECTION, selection, args, null);
        ContentValues values = new ContentValues();
        try {
            if (supergoalCursor != null && supergoalCursor.moveToFirst()) {
                int achievedValue =
                        supergoalCursor.getInt(
                                supergoalCursor
                                .getColumnIndexOrThrow("achieved")
                        );
                int viewed =
                        supergoalCursor.getInt(
                                supergoalCursor
                                .getColumnIndexOrThrow("viewed")
                        );
                if (achievedValue >= newViewed && viewed < newViewed) {
                    values.put("viewed", newViewed);

                    result = resolver.update(SUPERGOALS_URI, values, selection, args) > 0;
                } else {
                    Logger.warn(LOG_TAG, "Attempted to set VIEWED to " + newViewed +
                            " but VIEWED: " + viewed + " and ACHIEVED: " +
                            achievedValue);
                }
            } else {
                Logger.warn(LOG_TAG, "Could not set goal viewed, no goal record matched query");
            }
        } finally {
            if (supergoalCursor != null) {
                supergoalCursor.close();
            }
        }

        return result;
    }
}
