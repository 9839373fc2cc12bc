/*
 * Gives the statistics screen a click handler that finishes it and swaps in the zoom animations.
 */
package com.jalsalix.fb.activity;

import android.view.View;

import com.jalsalix.fb.R;

/**
 * FinishClickListener closes the statistics activity with the zoom transition.
 */
class FinishClickListener implements View.OnClickListener {

    final StatisticsActivity activity;

    FinishClickListener(StatisticsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
        // Called right after finish() so the zoom pair replaces the default exit transition.
        activity.overridePendingTransition(R.anim.statistics_zoom_enter, R.anim.statistics_zoom_exit);
    }
}
