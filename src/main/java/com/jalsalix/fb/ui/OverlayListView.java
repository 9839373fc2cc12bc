package com.jalsalix.fb.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * Draws an overlay on top of any child views that match a matcher.
 */
public class OverlayListView extends ListView {
    /**
     * ARGB colour: alpha 0xa0 (160 of 255) over black, so rows stay partly visible under the
     * overlay.
     */
    private static final String TAG = OverlayListView.class.getSimpleName();

    private ViewFinder.ViewMatcher matcher;
    private Paint overlayPaint;
    private Rect clipRect;
    private boolean overlayEnabled = false;

    public OverlayListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWillNotDraw(false);  // We want to draw differently on top of this view.

        clipRect = new Rect();

        // Semi-transparent black as default.
        overlayPaint = new Paint(0);
        overlayPaint.setColor(0xa0000000);
    }

    /**
     * Sets the view matcher to be used to filter views.
     *
     * @param matcher view filter
     */
    public void setMatcher(ViewFinder.ViewMatcher matcher) {
        this.matcher = matcher;
        invalidate();
    }

    /**
     * Sets overlay color.
     *
     * @param color color to use
     */
    public void setOverlayColor(int color) {
        overlayPaint.setColor(color);
        invalidate();
    }

    public int getOverlayColor() {
        return overlayPaint.getColor();
    }

    /**
     * Sets overlay enables state.
     *
     * @param enabled true if the overlay should be displayed, false otherwise
     */
    public void setOverlayEnabled(boolean enabled) {
        overlayEnabled = enabled;
        invalidate();
    }

    /**
     * Sets overlay alpha.
     *
     * @param alpha alpha transparency value
     */
    public void setOverlayAlpha(int alpha) {
        overlayPaint.setAlpha(alpha);
        invalidate();
    }

    /**
     * Fraction 0..1 scaled to 0..255, truncated: 0.5 gives 127.
     */
    public void setOverlayAlpha(float alpha) {
        overlayPaint.setAlpha((int) (255 * alpha));
        invalidate();
    }

    public float getOverlayAlpha() {
        return overlayPaint.getAlpha() / 255f;
    }

    /**
     * Children are drawn first so the overlay lands on top of them. Nothing is drawn unless the
     * overlay is enabled and a matcher is set.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (overlayEnabled) {
            // Only the horizontal extent comes from the clip; top and bottom are set per matching
            // child.
            clipRect.left = canvas.getClipBounds().left;
            clipRect.right = canvas.getClipBounds().right;
            // Tracks whether the previous child was also matched. The divider between two matched
            // rows is then covered once, not twice, which would darken it under a translucent
            // paint.
            boolean drawnLast = false;
            for(int i=0; i<getChildCount(); i++) {
                View child = getChildAt(i);
                if(matcher != null && matcher.matches(child)) {
                    if(drawnLast) {
                        clipRect.top = child.getTop();
                    } else {
                        // go slightly beyond the top of the view if we're starting a grouping
                        clipRect.top = child.getTop() - getDividerHeight();
                    }
                    // go slightly beyond the bottom of the view
                    clipRect.bottom = child.getBottom() + getDividerHeight();

                    canvas.drawRect(clipRect, overlayPaint);

                    drawnLast = true;
                } else {
                    drawnLast = false;
                }
            }
        }
    }
}
