/*
 * Measures like a FrameLayout but substitutes its width constraint for the height constraint.
 */
package com.jalsalix.fb.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A {@link FrameLayout} who's height is always equivalent to the measured width.
 */
public class SquareFrameLayout extends FrameLayout {
    public SquareFrameLayout(Context context) {
        super(context);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing widthMeasureSpec twice discards the parent's height constraint: an exact width
        // of 300px yields a 300px by 300px measurement.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
