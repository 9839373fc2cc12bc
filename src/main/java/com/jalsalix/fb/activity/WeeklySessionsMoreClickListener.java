/*
 * Forwards any click to the sessions listener's onClear, which the fragment's forwarder turns into
 * a request for more sessions.
 */
package com.jalsalix.fb.activity;

import android.view.View;

class WeeklySessionsMoreClickListener implements View.OnClickListener {
    final ActivityWeeklySessions weeklySessions;

    WeeklySessionsMoreClickListener(ActivityWeeklySessions weeklySessions) {
        this.weeklySessions = weeklySessions;

    }

    @Override
    public void onClick(View v) {
        if (weeklySessions.listener != null) {
            weeklySessions.listener.onClear();
        }
    }
}
