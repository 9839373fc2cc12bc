/*
 * Writes an edited start time and duration back to the session on a plain background thread
 * started by onDurationChanged. For a single session it recomputes fuel, steps, calories and
 * distance over the new window with buildSessionTotals and updates the activity row through the
 * content resolver. When several sessions are being edited, nothing is written.
 */
package com.jalsalix.fb.sessions;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.text.format.Time;

import com.jalsalix.fuel.data.ActivityContract;

import galralio.TimeUtils;

class SaveSessionsRunnable implements Runnable {
    final SessionEditFragment fragment;

    SaveSessionsRunnable(SessionEditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        final Activity activity = fragment.getActivity();
        // One ContentValues is shared by every pass of the loop; with a single session the loop
        // writes once.
        ContentValues values = new ContentValues();
        if (null != activity) {
            final ContentResolver resolver = activity.getContentResolver();
            if (null != resolver) {
                for (final Long session : fragment.sessionIds) {
                    // A null id or multi-session editing skips the write, so duration edits only
                    // ever reach a single session.
                    if (null != session && !fragment.multiple) {
                        ContentValues totals = SessionEditFragment.buildSessionTotals(resolver, fragment.sessionTime, fragment.duration);
                        // An empty result means no samples cover the new window, so the toast is
                        // shown and the row keeps its old time and totals.
                        if (0 == totals.size()) {
                            if (fragment.isVisible()) {
                                activity.runOnUiThread(new NikePlusToastRunnable(this));
                            }
                        } else {
                            values.put("idealized_timestamp", fragment.sessionTime);
                            Time time = TimeUtils.timeFromMillis(fragment.sessionTime);
                            TimeUtils.subtractOffset(time, fragment.timezoneOffset, fragment.dstOffset);
                            values.put("gmt_timestamp", time.toMillis(false));
                            values.put("duration", fragment.duration);
                            values.putAll(totals);
                        }
                        // The row is marked dirty even when the totals were missing and nothing
                        // else changed.
                        values.put("dirty", true);
                        resolver.update(ActivityContract.getActivityUri(session), values, null, null);
                    }
                }
            }
        }
    }
}
