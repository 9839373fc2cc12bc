package com.jalsalix.fuel.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.jalsalix.fuel.device.DeviceSyncService;
import com.jalsalix.fuel.device.SyncListener;

import galralio.TimeUtils;
import galralio.Logger;

/**
 * Tracks fuel against the goal for one date and records each higher supergoal level reached. -1 in
 * fuel, goal and achievedLevel means not yet known. State changes only in synchronized methods.
 */
public class GoalObserver extends ContentObserver implements SyncListener{
    private static final String TAG = GoalObserver.class.getSimpleName();

    private ContentResolver resolver;
    private Context context;
    private int fuel;
    private long goal;
    private boolean connected;
    private int achievedLevel;
    private int date;

    /**
     * Creates a content observer.
     *
     * @param handler The handler to run {@link #onChange} on, or null if none.
     */
    public GoalObserver(Context c, ContentResolver r, Handler handler) {
        super(handler);
        connected = false;
        fuel = -1;
        goal = -1;
        achievedLevel = -1;

        resolver = r;
        context = c;

        //Set date as today
        date = TimeUtils.toDateInt(TimeUtils.todayAllDay());

        //Load the current Goal for the date
        goal = GoalChanges.getNewGoalForDate(context.getContentResolver(), date);
        Logger.info(TAG, "Goal: " + goal + " date = " + date);
    }

    /**
     * Called when content provider properties change
     */
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Notifications without a URI, and self changes, are ignored.
        if (!selfChange && uri != null) {
            onChange(selfChange);
        }
    }

    /**
     * Chained call from onChange(selfChange,uri) Evaluates the
     * new goal achievements based on the set goal from the DB
     */
    @Override
    public synchronized void onChange(boolean selfChange) {
        if(!selfChange) {
            long oldgoal = goal;
            long newGoal = GoalChanges.getNewGoalForDate(context.getContentResolver(), date);
            // Only goals from 100 to 35000 are accepted. Anything else, including -1 for a missing
            // goal, keeps the previous value.
            if(newGoal >= 100 && newGoal <=35000) {
                goal = newGoal;
                if (oldgoal != goal) {
                    Logger.info(TAG, "Goal update from: " + oldgoal + " to: " + goal);
                    //If goal has been changed update the achievements immediately
                    evaluateSupergoal();
                } else {
                    Logger.info(TAG, "Goal unchanged: " + goal);
                }
            } else  {
                Logger.error(TAG, "Invalid goal received: " + newGoal);
            }
        }
    }

    /**
     * Called when the sync status changes
     * @param ss sync status object
     */
    @Override
    public synchronized void onSyncStatus(DeviceSyncService.SyncStatus ss) {
        boolean wasConnected = connected;
        // States 1 and 2 count as connected. Evaluation runs once on the drop to disconnected,
        // because totals arriving while connected are not evaluated.
        connected = ss.state == 2 || ss.state == 1;
        if (wasConnected && !connected) {
            evaluateSupergoal();
        }
    }

    /**
     * Called when aggregates are updated.
     *
     * @param totals The DailyActivityTotals object.
     * */
    @Override
    public synchronized void onDailyActivityTotals(DeviceSyncService.DailyActivityTotals totals) {
        // On a new day, achievedLevel resets so that day's levels are recorded from scratch. The
        // goal may load as -1, which stops evaluation until a valid goal arrives.
        if (date != totals.dayStart) {
            date = totals.dayStart;
            // Day changed; reload the goal for the new date.
            goal = GoalChanges.getNewGoalForDate(context.getContentResolver(), date);
            achievedLevel = -1;
        }

        // Set the latest fuel counter to that of the device during updates.
        fuel = totals.fuel;

        // When not connected, evaluate the new supergoal based on the change in fuel.
        if (!connected) {
            evaluateSupergoal();
        }
    }

    /**
     * This function will be called to compute any changes in goal level achieved.
     * The level will only be updated if level has changed and the achieved level is lower.
     */
    private synchronized void evaluateSupergoal() {
        if (goal < 0) {
            Logger.error(TAG, "No goal configured.");
            return;
        }

        Logger.info(TAG, "Goal: " + goal + " Fuel: " + fuel + " date: " + date + " achieved: " + achievedLevel);

        // Map the fuel relative to the goal onto a supergoal level
        int level = -1;
        // With goal 2000, fuel 5200 is 2.6 times the goal: it passes 2.5 × 2000 = 5000 but not 3 ×
        // 2000 = 6000, giving level 3. Fuel below 2000, including the initial -1, leaves level at
        // -1.
        if (fuel >= goal * 4.0f) {
            Logger.info(TAG, "Supernova");
            level = 5;
        }else if (fuel >= goal * 3.0f) {
            Logger.info(TAG, "Rainbow.");
            level = 4;
        } else if (fuel >= goal * 2.5f) {
            Logger.info(TAG, "Fire.");
            level = 3;
        } else if (fuel >= goal * 2.0f) {
            Logger.info(TAG, "Ice.");
            level = 2;
        } else if (fuel >= goal * 1.5f) {
            Logger.info(TAG, "Water.");
            level = 1;
        } else if (fuel >= goal * 1.0f) {
            Logger.info(TAG, "Daily Goal.");
            level = 0;
        }

        //Record only when a higher level is reached
        if (level != -1 && achievedLevel < level) {
            if (!SupergoalContract.recordSupergoal(resolver, level, date))
                Logger.warn(TAG, "Did not update supergoal");
            // achievedLevel advances even when the write fails. That level is not retried unless a
            // higher one is reached or the day changes.
            achievedLevel = level;
        }
    }

}
