/*
 * Draws a bar chart of bucketed fuel counts, a smoothed curve through a downsampled copy of the
 * counts, and start and end time labels. Everything is painted into an offscreen bitmap, which
 * onDraw copies to the screen. setData and onSizeChanged recompute the layout and the curve path
 * and mark the bitmap for repainting. animate drives two animators whose updates grow the bars and
 * reveal the curve along its length. The dirty flag works the opposite way from usual: false means
 * the bitmap must be repainted, and onDraw sets it to true once it has done so.
 */
package com.jalsalix.fb.sessions.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.jalsalix.fb.R;
import com.jalsalix.fuel.data.BucketedCounts;

import galralio.Logger;
import galralio.PointUtils;
import galralio.TimeFormat;
import galralio.TimeUtils;

/**
 * Renders a series of fuel values as bars with a curve overlaid and start/end time labels.
 */
public class SessionSeriesView extends View implements ValueAnimator.AnimatorUpdateListener
{
    private static final String TAG = SessionSeriesView.class.getSimpleName();

    /**
     * Filled in by onSizeChanged from the display; its density converts the dp sizes used
     * throughout this class.
     */
    private DisplayMetrics displayMetrics;
    private ValueAnimator curveAnimator;
    private ValueAnimator fillAnimator;

    private Path curvePath;
    private Path fillPath;

    private Paint paint;
    private Rect bounds;

    /**
     * Offscreen buffer and the canvas that draws into it; every draw helper paints here, not into
     * the canvas passed to onDraw.
     */
    private Bitmap bitmap;
    private Canvas canvas;
    /**
     * False means the bitmap content is out of date; onDraw repaints it and then sets this to
     * true.
     */
    private boolean dirty;

    /**
     * Pixels per count unit: the bounds height divided by maxValue, so the largest bucket reaches
     * the top of the bounds.
     */
    private float scale = 1.0f;
    private float barWidth;
    private float barSpacing;
    /**
     * Horizontal gap between curve points, chosen so the first and last downsampled values land on
     * bounds.left and bounds.right.
     */
    private float pointSpacing;
    private float pathLength;
    /**
     * Animation fractions in the range 0 to 1. Both start at 0, so the bars have zero height and
     * the curve shows no length until animate advances them.
     */
    private float curveProgress = 0.0f;
    private float fillProgress = 0.0f;

    private int shadowColor;
    private int barColor;
    private int labelColor;

    private Shader shader;
    private int[] gradientColors;

    /**
     * Bars are drawn from data.counts and the curve from values, a downsampled copy; maxValue is
     * the largest raw count and scales both.
     */
    private BucketedCounts data;

    private int[] values;
    private int maxValue;

    private boolean curveVisible = true;

    public SessionSeriesView(Context context)
    {
        super(context);
        init();
    }

    public SessionSeriesView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SessionSeriesView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Only changes the colour used the next time the bitmap is repainted; it neither invalidates
     * the view nor marks the bitmap out of date.
     */
    public void setCurveVisible(boolean visible) {
        curveVisible = visible;
        if (curveVisible) {
            barColor = getResources().getColor(R.color.series_fuel_bar);
        } else {
            barColor = getResources().getColor(R.color.series_fuel_bar_solid);
        }
    }

    private void init()
    {
        displayMetrics = new DisplayMetrics();

        Resources resources = getResources();
        // Ordered from the bottom of the view to the top by the gradient built in onSizeChanged.
        gradientColors = new int[] {
                // Used to paint the gradient
                resources.getColor(R.color.fuel_low),
                resources.getColor(R.color.fuel_mid),
                resources.getColor(R.color.fuel_high),
                resources.getColor(R.color.fuel_goal),
        };

        barColor = resources.getColor(R.color.series_fuel_bar);
        labelColor = resources.getColor(R.color.text_blue_medium_light);
        shadowColor = resources.getColor(R.color.activity_shadow);

        paint = new Paint();
        bounds = new Rect();

        curvePath = new Path();
        fillPath = new Path();
    }

    /** Sets the series of fuel values to be plotted.
     * @param data The bucketed values to be plotted.
     */
    public void setData(BucketedCounts data)
    {
        // Assumes data and its counts are non-null. The maximum is taken over the raw counts,
        // before downsampling.
        this.data = data;
        maxValue = 0;

        for (int i = 0; i < this.data.counts.length; i++) {
            if (this.data.counts[i] > maxValue) maxValue = this.data.counts[i];
        }

        // Layout and curve are rebuilt here as well as in onSizeChanged, so whichever of data and
        // size arrives last produces the final layout.
        values = downsample(this.data.counts);
        computeBarLayout();
        buildCurve();
        dirty = false;
        invalidate();
    }

    /**
     * Downsamples the data to accommodate a narrower visible area.
     * @param data The values to downsample
     * @return The downsampled values.
     */
    private int[] downsample(int[] data)
    {
        // Arrays of length 0 or 1 are returned unchanged.
        if (data.length < 2) return data;

        int[] result;

        // An odd length needs one more slot for the last value
        if ((data.length & 1) == 0) {
            result = new int[data.length / 2];
        } else {
            result = new int[data.length / 2 + 1];
        }

        Logger.debug(TAG, String.format("downsampling data from %d to %d values", data.length, result.length));

        // Each output i is centred on input j = 2i. The first averages inputs 0 and 1, middle ones
        // average j-1, j and j+1, and the last averages j-1 and j. For example, [2,4,6,8,10] gives
        // [3,6,9].
        for (int i = 0; i < result.length; i++) {
            int j = i * 2;
            if (i == 0) {
                result[i] = average(data[j], data[j + 1]);
            } else if (i < result.length - 1) {
                result[i] = average(data[j - 1], data[j], data[j + 1]);
            } else { // Last value
                result[i] = average(data[j - 1], data[j]);
            }
        }

        return result;
    }

    /**
     * Integer mean that truncates toward zero, so 3 and 4 give 3; it needs at least one argument.
     */
    private int average(Integer... list)
    {
        int sum = 0;
        int count = 0;

        for (int i = 0; i < list.length; i++)
        {
            sum += list[i];
            count++;
        }

        return sum / count;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        int extra_space = 10;

        getDisplay().getMetrics(displayMetrics);
        // The gradient runs from the bottom of the view (first colour) up to 4dp below the top
        // (last colour) and clamps beyond that, so the curve's colour depends on its height.
        shader =
                new LinearGradient(
                        0, h, 0, 4 * displayMetrics.density,
                        gradientColors,
                        null, Shader.TileMode.CLAMP);

        // Reserve some space around the edge for labels
        int leftOffset = (int) (52 * displayMetrics.density);
        // With extra_space at 10, the top margin is 8dp; the 52dp side margins hold the time
        // labels drawn outside the bounds.
        int topOffset = (int) ((extra_space - 2) * displayMetrics.density);
        int rightOffset = (int) (52 * displayMetrics.density);
        int bottomOffset = (int) (4 * displayMetrics.density);

        bounds.set(
                leftOffset + getPaddingLeft(),
                topOffset + getPaddingTop(),
                w - getPaddingRight() - rightOffset,
                h - getPaddingBottom() - bottomOffset);

        Logger.debug(TAG, "onSizeChanged:" + bounds);

        // The old bitmap is recycled and a new one is made to match the view, at least 1x1 because
        // createBitmap rejects zero dimensions.
        if (bitmap != null) bitmap.recycle();
        bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        // w or h could have changed, so re-size/reposition everything
        computeBarLayout();
        buildCurve();
        // The new bitmap is blank, so it is marked for repainting.
        dirty = false;
    }

    private void computeBarLayout()
    {
        if (data != null)
        {
            barSpacing = 1.0f * displayMetrics.density;
            float space = barSpacing * data.counts.length - 1.0f;
            // The bounds width, minus the spacing, is shared evenly among the bars, one bar per
            // raw count.
            barWidth = (bounds.right - bounds.left - space) / (float) data.counts.length;
            scale = bounds.height() / (float) maxValue;

            // A single value gets the full width, which avoids dividing by values.length - 1,
            // which would be 0.
            if (values.length == 1) {
                pointSpacing = bounds.width();
            } else {
                pointSpacing = (float) bounds.width() / (float) (values.length - 1);
            }
        }
    }

    private void buildCurve()
    {
        curvePath.reset();
        fillPath.reset();

        if (values == null || values.length == 0) return;

        // Points are float pairs from PointUtils. The y axis grows downward, so subtracting the
        // scaled value from bounds.bottom draws larger values higher.
        float[] p1 = PointUtils.of(bounds.left, bounds.bottom - (int) (values[0] * scale));
        float[] p2 = PointUtils.create();
        float[] midpoint = PointUtils.create();

        // Start at the first point. For each following point, draw a quad curve with the
        // previous point as control point, ending halfway between the two points.
        // The curve thus only passes through the first and last points; the other data
        // points act as control points.

        curvePath.moveTo(p1[0], p1[1]);

        // For values [a, b, c], the path moves to A, then makes a quad with control A ending
        // midway between A and B, then a quad with control B ending midway between B and C; the
        // final lineTo reaches C.
        for (int i = 0; i < values.length - 1; i++)
        {
            int value = values[i + 1];

            // Scale data values to available data space and convert to Y coordinate from top.
            PointUtils.set(p2, (int) (bounds.left + ((i + 1) * pointSpacing)), (int) (bounds.bottom - (int) (value * scale) - (2 * displayMetrics.density)));

            // Get the midpoint between the anchor point (p1) and the latest point (p2)
            PointUtils.scale(PointUtils.add(p2, p1, midpoint), 0.5f, midpoint);

            // Use a quad with p1 (anchor) as control point, moving to the midpoint
            curvePath.quadTo(p1[0], p1[1], midpoint[0], midpoint[1]);

            // The latest point becomes the new anchor
            PointUtils.copy(p1, p2);
        }

        // Finish the line at the last point
        curvePath.lineTo(p1[0], p1[1]);

        // Store path length for animation
        pathLength = new PathMeasure(curvePath, false).getLength();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Repaints the bitmap only when it is out of date; data changes, size changes and
        // animation frames clear dirty to force this, and other redraws just copy the bitmap.
        if (!dirty)
        {
            // The CLEAR transfer mode makes the full-size rectangle erase the bitmap to
            // transparent rather than paint over it.
            clearPaint(paint, displayMetrics);

            // Clear the background
            this.canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

            // Draw stuff. All of it.
            drawLabels();
            drawBars();
            if (curveVisible) {
                drawCurve();
            }

            dirty = true;
        }

        // Draw the canvas to the real view canvas.
        paint.reset();
        // The paint was reset just before this, so the CLEAR mode or curve shader left over from
        // repainting does not affect copying the bitmap.
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }

    private void drawLabels()
    {
        if (data != null)
        {
            setupLabelPaint(paint, displayMetrics);
            // Vertical middle of the bounds plus half of the 10dp text size, which places the
            // baseline so the labels sit roughly centred.
            float yPos = bounds.top + (bounds.height() / 2) + (10 * displayMetrics.density / 2);

            String startText = TimeFormat.formatTime(getContext(), TimeUtils.timeFromMillis(data.startTime)).toLowerCase();
            // The start label ends 3dp left of the bounds, inside the left margin; the end label
            // starts 3dp right of the bounds.
            float startLocation = bounds.left - paint.measureText(startText) - (3 * displayMetrics.density);

            canvas.drawText(startText, startLocation, yPos, paint);

            String endText = TimeFormat.formatTime(getContext(), TimeUtils.timeFromMillis(data.endTime)).toLowerCase();
            float endLocation = bounds.right + (3 * displayMetrics.density);

            canvas.drawText(endText, endLocation, yPos, paint);
        }
    }

    private void drawBars()
    {
        if (data != null)
        {
            setupBarFillPaint(paint, displayMetrics);
            float left;
            float top;

            for (int i = 0; i < data.counts.length; i++)
            {
                // Bar i starts i*(barWidth + barSpacing) to the right of bounds.left. Its height
                // is the raw count times scale times fillProgress, so the bars grow from the
                // baseline as the fill animation runs; for example, count 5, scale 10 and
                // fillProgress 0.5 give 25px.
                left = (int) (bounds.left + (i * barWidth) + (i * barSpacing));
                top = bounds.bottom - (int) (data.counts[i] * scale * fillProgress);
                canvas.drawRect(left, bounds.bottom, left + barWidth, top, paint);
            }
        }

        // Draw a rule that extends a bit beyond the edges
        setupLinePaint(paint, displayMetrics);
        paint.setColor(barColor);
        // The baseline extends 3dp past each side of the bounds.
        float extra = 3 * displayMetrics.density;
        canvas.drawLine(bounds.left - extra, bounds.bottom, bounds.right + extra, bounds.bottom, paint);
    }
    
    private void drawCurve()
    {
        if (values != null)
        {
            // Draw the shadow layer
            setupCurveShadowPaint(paint, displayMetrics);
            // The shadow pass strokes in a transparent colour with a shadow layer offset 3dp down,
            // so only the shadow shows; the gradient stroke is then drawn on top of it.
            canvas.drawPath(curvePath, paint);

            setupCurvePaint(paint, displayMetrics);
            canvas.drawPath(curvePath, paint);
        }
    }

    private PathEffect getPathEffect()
    {
        // A dash of length curveProgress times pathLength is followed by a gap of the full length,
        // so only the leading fraction of the curve shows. For example, pathLength 200 and
        // progress 0.25 show the first 50px.
        return new DashPathEffect(new float[] { curveProgress * pathLength, pathLength }, 0);
    }

    private void setupLinePaint(Paint paint, DisplayMetrics metrics)
    {
        paint.reset();
        paint.setStrokeWidth(1 * metrics.density);
        paint.setColor(barColor);
        // Makes the baseline half transparent; setAlpha after setColor replaces only the alpha of
        // that colour.
        paint.setAlpha(128);
        paint.setStyle(Paint.Style.STROKE);
    }

    private void setupLabelPaint(Paint paint, DisplayMetrics metrics)
    {
        paint.reset();
        paint.setColor(labelColor);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(10 * metrics.density);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setStyle(Paint.Style.FILL);
    }

    private void setupBarFillPaint(Paint paint, DisplayMetrics metrics)
    {
        paint.reset();
        paint.setColor(barColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    private void setupCurvePaint(Paint paint, DisplayMetrics metrics)
    {
        paint.reset();
        paint.setStrokeWidth(4 * metrics.density);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setPathEffect(getPathEffect());
        // The gradient shader supplies the stroke colour, so no colour is set; shader stays null
        // until onSizeChanged has run.
        paint.setShader(shader);
    }

    private void setupCurveShadowPaint(Paint paint, DisplayMetrics metrics)
    {
        paint.reset();
        paint.setStrokeWidth(4 * metrics.density);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.TRANSPARENT);
        paint.setPathEffect(getPathEffect());
        paint.setShadowLayer(1 * metrics.density, 0, 3 * metrics.density, shadowColor);
    }

    private void clearPaint(Paint paint, DisplayMetrics metrics)
    {
        paint.reset();
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /** Starts or cancels the animation that draws the series in over time.
     * @param animate Whether to start the animation; false cancels it.
     * @param duration The number of milliseconds over the animation should take.
     * @param delay The number of milliseconds to delay animation.
     */
    public void animate(boolean animate, int duration, int delay)
    {
        // Both animators are created together by an earlier start, so checking curveAnimator alone
        // covers both when cancelling.
        if (!animate)
        {
            if (curveAnimator != null)
            {
                curveAnimator.cancel();
                curveAnimator = null;
                fillAnimator.cancel();
                fillAnimator = null;
            }
        }
        else
        {
            if (curveAnimator == null)
            {
                // Animators are built once and reused; later calls only change duration and delay,
                // then restart them.
                curveAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                curveAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                curveAnimator.addUpdateListener(this);
            }

            curveAnimator.setDuration(duration);
            curveAnimator.setStartDelay(delay);
            curveAnimator.start();

            if (fillAnimator == null)
            {
                fillAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                fillAnimator.addUpdateListener(this);
            }

            // The bars fill in half the time the curve takes, after the same start delay.
            fillAnimator.setDuration((int)(0.5f * duration));
            fillAnimator.setStartDelay(delay);
            fillAnimator.start();
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator)
    {
        // Both animators report here; any update not from curveAnimator is treated as coming from
        // fillAnimator.
        if (animator == curveAnimator)
        {
            // Clamped to the range 0 to 1 before being used for the dash length and the bar
            // height.
            curveProgress = curveAnimator.getAnimatedFraction();
            if (curveProgress < 0) curveProgress = 0;
            if (curveProgress > 1) curveProgress = 1;
        }
        else
        {
            fillProgress = fillAnimator.getAnimatedFraction();
            if (fillProgress < 0) fillProgress = 0;
            if (fillProgress > 1) fillProgress = 1;
        }

        dirty = false; // Redraw after update
        invalidate();
    }
}
