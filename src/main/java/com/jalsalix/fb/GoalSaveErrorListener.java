/*
 * Volley error handler for sending a new daily goal to the server. It marks the goal change for
 * the day in time as not synced, using TimeUtils.toDateInt as the key, and shows a short failure
 * toast.
 */
package com.jalsalix.fb;

import android.content.ContentResolver;
import android.text.format.Time;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalsalix.fuel.data.GoalChanges;

import galralio.TimeUtils;
import galralio.Logger;

class GoalSaveErrorListener implements Response.ErrorListener {
    final MainActivity activity;
    final ContentResolver resolver;
    final Time time;
    GoalSaveErrorListener(MainActivity activity, ContentResolver resolver, Time time) {
        this.activity = activity;
        this.resolver = resolver;
        this.time = time;
    }
    @Override
    public void onErrorResponse(final VolleyError error) {
        // A null error message is printed as the text null by the string concatenation.
        Logger.warn(MainActivity.TAG, "Error response from sending new goal\n" + error.getMessage());
        GoalChanges.updateSyncStatus(resolver, TimeUtils.toDateInt(time), false);
        MainActivity.showToast(activity, activity.getResources().getString(R.string.daily_goal_save_failed_network), Toast.LENGTH_SHORT);

    }
}
