package com.jalsalix.fb.activity;

import android.text.TextUtils;
import android.view.View;

/*
 * A little bit of indirection to
 * the activity, which hands us the
 * session-summary view.
 */
class SessionClickListener
        implements View.OnClickListener {
    final ActivityMonthlySessions activity;


    SessionClickListener(ActivityMonthlySessions activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The clicked view must be a SessionSummaryView, and its type text is the action. Empty
        // text or no listener means the click does nothing.
        String action = ((SessionSummaryView) v).getType();
        if (!TextUtils.isEmpty(action)) {
            if (this.activity.listener != null) {
                this.activity.listener.onSessionSelected(action);
            }
        }
    }
}
