/*
 * Sets a session summary view's bottom margin to the session separation dimension after its first
 * layout, then stops listening.
 */
package com.jalsalix.fb.activity;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.jalsalix.fb.R;

/*
 * Listens out
 * for the layout to snag
 * the layout params
 * and apply the separation
 * size to the view.
 */
class SessionSummaryLayoutListener
        implements ViewTreeObserver.OnGlobalLayoutListener {
    final SessionSummaryView summary;


    SessionSummaryLayoutListener(SessionSummaryView summary) {
        this.summary = summary;
    }

    @Override
    public void onGlobalLayout() {
        // Detached at once so the margin is set only on the first layout pass, and the
        // setLayoutParams below does not trigger it again.
        this.summary.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        ViewGroup.LayoutParams oldLayout = this.summary.getLayoutParams();
        if ((oldLayout instanceof ViewGroup.MarginLayoutParams)) {
            // getDimension returns pixels as a float; the cast truncates, for example 12.75
            // becomes 12.
            int separation = (int) this.summary.getContext().getResources().getDimension(R.dimen.activity_session_summary_separation);
            ((ViewGroup.MarginLayoutParams) oldLayout).bottomMargin = separation;
            this.summary.setLayoutParams(oldLayout);
        }
    }
}
