/*
 * Volley success handler for a new daily goal. It marks the day's goal change as synced, then
 * sends the goal to each band in the activity's connectedDevices map. The band callbacks are
 * delivered through the activity's main handler. A failed band write does not undo the synced
 * flag.
 */
package com.jalsalix.fb;

import android.content.ContentResolver;
import android.text.format.Time;

import com.android.volley.Response;
import com.jalsalix.fuel.data.GoalChanges;
import com.jalsalix.fuel.device.BandConnection;

import galralio.TimeUtils;
import galralio.Logger;

import java.util.Iterator;

import org.json.JSONObject;

class GoalSaveResponseListener implements Response.Listener<JSONObject> {
    final ContentResolver resolver;
    final MainActivity activity;
    final Time time;
    final int goal;
    GoalSaveResponseListener(MainActivity activity, ContentResolver resolver, Time time, int goal) {
        this.activity = activity;
        this.resolver = resolver;
        this.time = time;
        this.goal = goal;
    }

    @Override
    public void onResponse(final JSONObject jsonResponse) {
        Logger.debug(MainActivity.TAG, "New goal saved to MSP.");
        GoalChanges.updateSyncStatus(resolver, TimeUtils.toDateInt(time), true);

        // Send the new goal to every known device.
        for (Iterator iterator = activity.connectedDevices.keySet().iterator();
             iterator.hasNext();) {
            // Each key is cast to BandConnection; a key of any other type throws
            // ClassCastException.
            BandConnection connection = (BandConnection) iterator.next();
            connection.setGoal(goal,
                    new GoalBandSaveListener(this),
                    new GoalBandSaveErrorListener(this),
                    activity.mainHandler);
        }
    }
}
