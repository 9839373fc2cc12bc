/*
 * Turns a confirmed single tap on a PickleView into a bar click by mapping the tap's x position to
 * a bar slot and passing that slot's id to the view's click listener.
 */
package com.jalsalix.fb.activity.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

class PickleGestureListener extends  GestureDetector.SimpleOnGestureListener {
    final PickleView view;

    PickleGestureListener(PickleView view) {
        this.view = view;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // find which bar we are tapping and fire the click to the delegate
        boolean result = true;
        if (view.bars != null && view.bars.length > 0 && view.clickListener != null) {
            float width = view.getWidth();
            if (width > 0) {
                // Slots are treated as equal: with 7 bars on a 700-pixel view, a tap at x=250
                // gives 250/700*7 = 2.5, cast down to bar 2.
                int barIndex = (int)((e.getX() / width) * view.bars.length);
                if (barIndex >= 0 && barIndex < view.bars.length) {
                    view.clickListener.onBarClicked(view.data.ids[barIndex]);
                }
            }
        }
        else
        {
            // Without bars or a listener, the tap goes to the default handling.
            result = super.onSingleTapConfirmed(e);
        }
        return result;
    }
}
