/*
 * Listens for the series view's first layout, unregisters itself, and lets the fragment compute
 * minGapMillis from the real width.
 */
package galralio;

import android.view.ViewTreeObserver;

class TodayLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final TodayFragment today;

    TodayLayoutListener(TodayFragment pToday) { today = pToday; }

    @Override
    public void onGlobalLayout() {
        today.seriesView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        today.computeMinGap();
    }
}
