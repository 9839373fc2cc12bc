/*
 * Places a segment view's caret once, after its first layout, so that it centres over one of four
 * equal-width zones chosen from the index.
 */
package com.jalsalix.fb.activity;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

class SegmentLayoutListener
        implements ViewTreeObserver.OnGlobalLayoutListener {
    final ActivitySegmentView segmentView;
    final int index;


    SegmentLayoutListener(ActivitySegmentView segmentView, int index) {
        this.segmentView = segmentView;
        this.index = index;
    }

    /*
     * Callback for the layout of
     * the widened segment, which assigns
     * the left margin to offset the segment
     * appropriately.
     */
    @Override
    public void onGlobalLayout() {
        // Removed first so the callback runs only once; the widths read below are only valid after
        // layout.
        this.segmentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int segmentWidth = this.segmentView.getWidth() / 4;
        int hangingLeft = this.segmentView.caret.getWidth();
        int zone = this.index / 6;
        int outerMargin = zone * segmentWidth;
        int buffer = segmentWidth / 2;
        // Each six index values share a zone: width 400, index 13 and caret width 20 give zone 2
        // and a margin of 200 + 50 - 10 = 240.
        int newLeft = outerMargin + buffer - hangingLeft / 2;
        ViewGroup.LayoutParams oldLayout = this.segmentView.caret.getLayoutParams();
        // Layout params without margins leave the caret where it is.
        if ((oldLayout instanceof ViewGroup.MarginLayoutParams)) {
            ((ViewGroup.MarginLayoutParams) oldLayout).leftMargin = newLeft;
            this.segmentView.caret.setLayoutParams(oldLayout);
        }
    }
}
