package com.jalsalix.fb.profile;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * {@link android.view.ViewTreeObserver.OnPreDrawListener} that positions a view
 * at its column within the row once the views have been measured.
 */
class BestDayAlignListener implements ViewTreeObserver.OnPreDrawListener {

    final View target;
    final int column;
    final View reference;
    final ProfileBestDayRow row;

    BestDayAlignListener(ProfileBestDayRow outerRow, View dot, View exesHolder, int col) {
        this.row = outerRow;
        this.target = dot;
        this.reference = exesHolder;
        this.column = col;
    }

    @Override
    public boolean onPreDraw() {
        // Removed first so the listener runs only once, even though the layout change below starts
        // another draw pass.
        row.getViewTreeObserver().removeOnPreDrawListener(this);

        ViewGroup.LayoutParams lp = target.getLayoutParams();
        // Without margin params the dot is neither moved nor made visible.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            // The dot's inner width; half of it is taken off the reference width. E.g. usable
            // reference width 600 and dot 20 give boundary 590, so column 3 gets a left margin of
            // 590/6*3 = 295.
            int targetWidth = target.getWidth()-target.getPaddingLeft()-target.getPaddingRight();
            // usable width of the reference minus half the target width
            int boundary = reference.getWidth()-reference.getPaddingLeft()-
                    reference.getPaddingRight()-targetWidth/2;

            // six equal steps across the row, one per column after the first
            ((ViewGroup.MarginLayoutParams) lp).leftMargin = (int)(boundary/6.0f*(column));
            target.setLayoutParams(lp);
            target.setVisibility(View.VISIBLE);
        }
        // cancel this draw pass; the layout change triggers a new one
        return false;

    }
}
