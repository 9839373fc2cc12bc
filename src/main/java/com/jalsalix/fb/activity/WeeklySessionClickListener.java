/*
 * Turns a click on a session row into onSessionSelected on the sessions view's listener.
 */
package com.jalsalix.fb.activity;

import android.view.View;

class WeeklySessionClickListener implements View.OnClickListener {
    final ActivityWeeklySessions weeklySessions;

    WeeklySessionClickListener(ActivityWeeklySessions weeklySessions) {
        this.weeklySessions = weeklySessions;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while no listener is set, or when the view is not a session row.
        if (weeklySessions.listener != null && v instanceof WeeklySessionView) {
            final WeeklySessionView view = (WeeklySessionView) v;
            // listener has been set and view is correct type
            weeklySessions.listener.onSessionSelected(view.getSessionId());
        }
    }
}
