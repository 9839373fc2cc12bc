/*
 * Draws 24 dots in an evenly spaced horizontal row, one per bucket of a BucketedCounts: larger and
 * in the lit color when the bucket's count is non-zero, and smaller in the unlit color otherwise.
 * setData copies the counts into a fixed 24-entry array and invalidates. onDraw reads only that
 * array, so data that is missing or has the wrong length shows all dots unlit.
 */
package com.jalsalix.fb.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.jalsalix.fb.R;

import galralio.Logger;

import com.jalsalix.fuel.data.BucketedCounts;

import java.util.Arrays;

/**
 * A row of 24 stars, one for each interval of the data.  A star is lit
 * when its interval has a non-zero count and unlit otherwise.
 */
public class MeaslesView extends View
{
    private static final String TAG = MeaslesView.class.getSimpleName();

    protected Paint paint;
    protected DisplayMetrics metrics;
    protected BucketedCounts data;

    protected float margin;

    protected int litColor;
    protected int unlitColor;
    /**
     * Always has 24 entries; setData copies counts into it or replaces it with a zeroed array.
     */
    protected int starStates[];

    public MeaslesView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }

    public MeaslesView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public MeaslesView(Context context)
    {
        super(context);
        initialize();
    }

    private void initialize()
    {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // setFlags replaces the whole flag set, so only anti-aliasing remains on and dithering
        // from the constructor is dropped.
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        starStates = new int[24];
        metrics = new DisplayMetrics();

        Resources res = getResources();
        unlitColor = res.getColor(R.color.star_unlit);
        litColor = res.getColor(R.color.star_lit);
    }

    public void setData(BucketedCounts data)
    {
        this.data = data;
        // Any count array whose length is not exactly 24 is ignored as a whole instead of partly
        // copied.
        if (data == null || data.counts == null || data.counts.length != 24)
        {
            Logger.debug(TAG, "Empty or invalid data received, zeroing.");
            starStates = new int[24];
        }
        else
        {
            Logger.debug(TAG, Arrays.toString(data.counts));
            // Copying the values, instead of holding the caller's array, means later changes to
            // data.counts show up only after another setData call.
            System.arraycopy(this.data.counts, 0, starStates, 0, 24);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {

        super.onDraw(canvas);

        getDisplay().getMetrics(metrics);
        // The margin works out to 0 for every density, so the dots span the full width.
        margin = 0 * metrics.density;

        float litRadius = 3 * metrics.density;
        float unlitRadius = 2 * metrics.density;
        float xPos = margin;
        // Dividing by 25 for 24 dots leaves equal gaps at both ends. A 500 px view gives a spread
        // of 20, with dots at x from 20 to 480.
        float starSpread = (this.getWidth() - 2 * margin) / 25;
        // This is integer division before conversion, so a height of 41 centers the dots at y 20.
        float yPos = this.getHeight() / 2;

        for (int i = 0; i < 24; i++)
        {
            xPos = xPos + starSpread;
            if (starStates[i] != 0)
            {
                paint.setColor(litColor);
                canvas.drawCircle(xPos, yPos, litRadius, paint);
            }
            else
            {
                paint.setColor(unlitColor);
                canvas.drawCircle(xPos, yPos, unlitRadius, paint);
            }
        }
    }

}
