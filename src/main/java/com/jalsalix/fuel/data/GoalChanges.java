/*
 * Client helpers for goal_changes rows reached through a content provider under FuelUris.baseUri.
 * Rows are keyed by an integer date from TimeUtils. recordGoalChange reads the current goal
 * through getNewGoalForDate's provider call, inserts a row, and falls back to an update when the
 * insert returns null. updateSyncStatus marks a date's row as synced, or deletes it after a failed
 * sync. queryToday and getTodayGoal use the date of tomorrowAllDay, and getYesterdayGoal uses that
 * of todayAllDay.
 */
package com.jalsalix.fuel.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;

import galralio.TimeUtils;

public class GoalChanges {
    public static final Uri CONTENT_URI =
            FuelUris.baseUri.buildUpon().appendPath("goal_changes").build();
    public static Uri getUriForId(long id) {
        return CONTENT_URI.buildUpon().appendPath(Long.toString(id)).build();
    }
    /**
     * Parses path segment 1 as an int; for a URI whose path is /goal_changes/42 this gives 42. A
     * non-numeric segment throws NumberFormatException, and fewer than two segments throws
     * IndexOutOfBoundsException.
     */
    public static int getDateFromUri(Uri uri) {
        return Integer.parseInt(uri.getPathSegments().get(1));
    }

    /**
     *
     * @param cr  The {@link android.content.ContentResolver}
     * @return  The goal changes for the date of {@link TimeUtils#tomorrowAllDay()}
     */
    public static Cursor queryToday(ContentResolver cr) {
        return GoalChanges.queryByDate(cr,TimeUtils.toDateInt(TimeUtils.tomorrowAllDay()));

    }

    /**
     * date is unique in the table, so the cursor holds at most one row. The caller must close it,
     * and ContentResolver.query may return null.
     */
    public static Cursor queryByDate(ContentResolver cr, int date) {
        return cr.query(CONTENT_URI,
                new String[] { "_id",
                        "date",
                        "old_goal",
                        "new_goal",
                        "sync_status"},
                        "date = ?",
                        new String[] { Integer.toString(date)},null);
    }

    public static void updateSyncStatus(ContentResolver resolver,
                                        int date,
                                        boolean success) {
        // On success sync_status becomes 1. On failure the row for that date is removed entirely
        // rather than left unsynced.
        if (success) {
            ContentValues cv = new ContentValues();
            cv.put("sync_status", 1);
            resolver.update(CONTENT_URI,
                    cv,
                    "date = ?",
                    new String[]{Integer.toString(date)});
        } else {
            //Delete the records for this date that could not be synced
            resolver.delete(CONTENT_URI,
                    "date = ?",
                    new String[]{Integer.toString(date)});
        }
    }

    /**
     * Construct a content values & update the goal_changes table with a new target
     */
    public static Time recordGoalChange(ContentResolver resolver, int newGoal) {
        Time time = TimeUtils.tomorrowAllDay();
        ContentValues values = new ContentValues();
        values.put("date", (int)TimeUtils.toDateInt(time));
        // This reads the goal already stored for the target date, not the previous day's goal. A
        // result of -1 means none was found, and then old_goal takes its column default of 0.
        long oldGoal = GoalChanges.getNewGoalForDate(resolver, (int) TimeUtils.toDateInt(time));
        if (oldGoal != -1) {
            values.put("old_goal", oldGoal);
        }
        values.put("new_goal",newGoal);

        //Insert value, if row exist update the new_goal and set sync_status to 0
        if(null == resolver.insert(CONTENT_URI, values)) {
            // Try an update.
            values.put("sync_status", 0);

            resolver.update(CONTENT_URI, values, "date = ?",
                    new String[]{Integer.toString((int) TimeUtils.toDateInt(time))});
        }

        // The returned Time tells the caller which date the goal was recorded for.
        return time;
    }

    /**
     * The lookup runs as a provider call with the date in a Bundle rather than as a query. It
     * returns -1 both when the provider returns no Bundle and when the Bundle lacks new_goal.
     */
    public static int getNewGoalForDate(ContentResolver resolver, int date) {
        Bundle bundle = new Bundle();
        bundle.putInt("date",date);
        Bundle result = resolver.call(FuelUris.baseUri,"com.jalsalix.fuel.goal_changes.method.lookup",null,bundle);
        if(null != result){
            return result.getInt("new_goal", -1);
        } else {
            return -1;
        }
    }

    public static int getYesterdayGoal(ContentResolver resolver) {
        return getNewGoalForDate(resolver, TimeUtils.toDateInt(TimeUtils.todayAllDay()));
    }

    public static int getTodayGoal(ContentResolver resolver) {
        return getNewGoalForDate(resolver, TimeUtils.toDateInt(TimeUtils.tomorrowAllDay()));
    }

}
