/*
 * Static helpers that read the user's goal from the activities provider and score bucketed totals
 * against per-bucket goals, where a goal of -1 marks a bucket with no goal.
 */
package com.jalsalix.fb.activity;

import android.content.ContentResolver;
import android.database.Cursor;

import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.data.BucketedCounts;

public class GoalStats {

    /**
     * Returns the goal of the newest type-0 row with a positive goal at or before the given time,
     * or -1 when the cursor is null or empty. The LIMIT rides in the sort string so only one row
     * comes back, and the cursor is closed on every path.
     */
    public static int queryGoal(ContentResolver cr, long idealizedMillis) {
        int goal = -1;
        /* Latest goal at or before the given time */
        String goalSel = "idealized_timestamp <= ? AND type = ? AND goal > 0";
        String goalSelArgs[] = {
                // Time millis
                Long.toString(idealizedMillis),
                Integer.toString(0)
        };
        String goalSort = "idealized_timestamp DESC LIMIT 1";
        String columns[] = { "goal" };
        Cursor c = cr.query(ActivityContract.ACTIVITIES_URI, columns, goalSel, goalSelArgs,
                goalSort);
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    goal = c.getInt(c.getColumnIndex("goal"));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return goal;
    }

    public static void fillGoals(ContentResolver cr, int[] goals, long idealizedMillis) {
        if (goals.length > 0) {
            // Only the first slot is looked up; zeros after it are then filled forward, so {0, 0,
            // 5, 0} with a queried goal g becomes {g, g, 5, 5}.
            if (goals[0] == 0) {
                goals[0] = queryGoal(cr, idealizedMillis);
            }

            for (int i = 1; i < goals.length; i++) {
                if (goals[i] == 0) {
                    goals[i] = goals[i - 1];
                }
            }
        }
    }

    public static float goalRatio(BucketedCounts totals, BucketedCounts goals) {
        float goalHitCount = 0.0f;
        int length = totals.counts.length;
        float bucketCount = length;
        // Arrays of different lengths are not compared, so the ratio comes out as 0, or as -1 when
        // totals is empty.
        if (length == goals.counts.length) {
            for (int i = 0; i < length; i++) {
                if (goals.counts[i] == -1) {
                    /* If there is no goal to meet don't count it. */
                    bucketCount--;
                } else if (totals.counts[i] >= goals.counts[i]) {
                    goalHitCount++;
                }
            }
        }
        // Example: four buckets, one without a goal and two met, give 2 / 3; -1 means no bucket
        // had a goal.
        return bucketCount > 0 ? goalHitCount / bucketCount : -1f;
    }

    public static int countGoalsMet(BucketedCounts totals, BucketedCounts goals) {
        int goalHitCount = 0;
        int bucketCount = totals.counts.length;
        // Mismatched lengths count as zero goals met.
        if (bucketCount == goals.counts.length) {
            for (int i = 0; i < bucketCount; i++) {
                if (totals.counts[i] >= goals.counts[i] && goals.counts[i] != -1) {
                    goalHitCount++;
                }
            }
        }
        return goalHitCount;
    }
}
