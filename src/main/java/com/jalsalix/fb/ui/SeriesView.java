/*
 * Draws a series of bucketed counts as a smoothed curve, with optional grid lines and event icons.
 * The curve's stroke gradient shifts through four colors as the running total crosses fractions of
 * scaleMax. setData normalizes the counts against the larger of the biggest count and 600 in
 * updateValues. That method either copies the result straight into currentValues or starts the
 * shared ValueAnimator, whose updates morph the values (type 0) or grow a reveal dash (otherwise);
 * onDraw renders whatever currentValues holds. Data and events that arrive while an animation runs
 * wait in pending fields until onAnimationEnd, and padding and display metrics are cached in
 * onSizeChanged for drawing.
 */
package com.jalsalix.fb.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Shader;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.jalsalix.fb.R;
import com.jalsalix.fb.AttrStyleables;

import com.jalsalix.fuel.data.BucketedCounts;

import galralio.ArrayInterpolator;
import galralio.ColorUtils;
import galralio.Logger;
import galralio.PointUtils;
import galralio.TimeUtils;

import java.util.Arrays;
import java.util.List;

public class SeriesView extends View
        implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    private static final String tag = SeriesView.class.getSimpleName();

    /**
     * Set when setData arrives mid-animation; onAnimationEnd then moves pendingData and
     * pendingScaleMax into data and scaleMax and clears it through updateValues.
     */
    private boolean pendingUpdate = false;
    /**
     * Set when setEvents arrives while events cannot be shown yet; onAnimationEnd turns it into
     * showEvents.
     */
    private boolean pendingEvents;

    /**
     * Raised only on a false-to-true change in setDrawTicks and cleared after the grid is drawn.
     */
    private boolean ticksDirty = false;
    private boolean drawTicks = false;

    private DisplayMetrics metrics;

    private ValueAnimator animator;
    /**
     * 0 morphs previousValues toward targetValues with an overshoot; any other type keeps the
     * final values and grows dashFraction instead, with the dash itself applied only for type 1.
     */
    private int animationType;

    private Paint paint;
    private Path path;
    private float paddingLeft, paddingRight, paddingTop, paddingBottom;
    /**
     * All three arrays share data.counts.length once data is set: currentValues is what gets
     * drawn, targetValues holds counts divided by valueRange, and previousValues is the snapshot
     * an overshoot animation starts from.
     */
    private float[] currentValues;
    private float[] targetValues;
    private float[] previousValues;
    private BucketedCounts data;
    /**
     * Divisor for the running total that picks gradient colors; defaults to 10000 until setData
     * supplies one.
     */
    private int scaleMax;
    private BucketedCounts pendingData;
    private int pendingScaleMax;
    /**
     * Normalization divisor for the counts; updateValues never lets it drop below 600.
     */
    private int valueRange;
    private int[] colors;
    private int[] gradientColors;
    private float[] gradientPositions;
    private int shadowColor;
    /**
     * Fraction of the path length drawn during a reveal animation, from 0 to 1.
     */
    private float dashFraction;
    private List<TimedValue> events;
    private boolean showEvents;
    private Bitmap stopwatchIcon;
    private Bitmap goalIcon;
    private Bitmap moonIcon;
    /**
     * Height of the tallest icon; onDraw reserves this plus 5dp above the curve when drawIcons is
     * on.
     */
    private int iconHeight;
    private boolean drawIcons;
    private PathMeasure pathMeasure;
    private int contextTickColor;
    /**
     * Thresholds on the running-total fraction at which the curve color changes; they must be
     * ascending for the while loop in onDraw.
     */
    private float[] stops;
    /**
     * Buckets starting after this instant are not drawn; it is refreshed only in updateValues, so
     * "now" is when data was last applied rather than when the frame is drawn.
     */
    private Time time;

    private static final float[] gradientStops = {
            0.1f, 0.4f, 0.6f, 0.8f
    };

    /**
     * Public interface methods.
     */

    public SeriesView(Context context) {
        super(context);
        initAttributes(null);
    }

    public SeriesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public SeriesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        super.onDetachedFromWindow();
    }

    private void initAttributes(AttributeSet attrs) {
        if (attrs != null) {
            // Index 0 of this styleable is read as the drawIcons flag, falling back to false when
            // the attribute is absent.
            TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, AttrStyleables.PickleViewStyleable.SeriesView);
            if (styledAttrs != null) {
                drawIcons = styledAttrs.getBoolean(
                        0,
                        false
                );
                styledAttrs.recycle();
            }
        }

        // One Paint is shared by every drawing step, so each style method resets it before setting
        // its own state.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        currentValues = new float[0];
        previousValues = new float[0];
        targetValues = new float[0];
        scaleMax = 10000;
        metrics = new android.util.DisplayMetrics();
        path = new Path();
        valueRange = 600;
        data = null;
        Resources res = getResources();
        colors = new int[] {
                res.getColor(R.color.fuel_low),
                res.getColor(R.color.fuel_mid),
                res.getColor(R.color.fuel_high),
                res.getColor(R.color.fuel_goal)
        };
        shadowColor = res.getColor(R.color.activity_curve_shadow);
        stops = gradientStops;
        gradientColors = new int[colors.length];
        gradientPositions = new float[colors.length];

        time = TimeUtils.nowUtc();

        stopwatchIcon = BitmapFactory.decodeResource(res, R.drawable.home_icon_stopwatch);
        goalIcon = BitmapFactory.decodeResource(res, R.drawable.ic_goalhit);
        moonIcon = BitmapFactory.decodeResource(res, R.drawable.session_ic_moon);

        // The strip above the curve must fit whichever icon is tallest, since any of the three can
        // appear.
        iconHeight = Math.max(
                moonIcon.getHeight(),
                Math.max(
                        stopwatchIcon.getHeight(), goalIcon.getHeight()
                )
        );

        contextTickColor = res.getColor(R.color.series_view_context_icon_tick);

        pathMeasure = new PathMeasure();
    }

    public void setDrawTicks(boolean drawTicks) {
        // Only a false-to-true change marks the grid dirty; turning ticks off leaves the flag
        // alone.
        if (drawTicks && drawTicks != this.drawTicks) {
            ticksDirty = true;
        }
        this.drawTicks = drawTicks;
    }

    public void setEvents(List<TimedValue> events) {
        this.events = events;
        // A null or empty list hides events at once. Events show immediately only when no
        // animation has started and at least two values exist to place them on; otherwise they
        // wait in pendingEvents for onAnimationEnd.
        if (events == null || events.size() == 0) {
            showEvents = false;
        } else if ((animator == null || !animator.isStarted()) && (currentValues != null
                && currentValues.length >= 2)) {
            showEvents = true;
            invalidate();
        } else {
            pendingEvents = true;
            showEvents = false;
        }
    }

    public void configureAnimation(boolean forceEnable, int duration, int delay) {
        configureAnimationWithType(forceEnable, duration, delay, 1);
    }

    public void configureAnimationWithType(boolean forceEnable, int duration, int delay,
            int type) {
        // Dropping the animator makes later setData calls copy values straight into currentValues.
        if (!forceEnable) {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        } else {
            // An animator of the same type is reused, so repeated calls only change duration and
            // delay; a type change cancels the old one and builds a new one with fresh listeners.
            if (animator == null || animationType != type) {
                if (animator != null) {
                    animator.cancel();
                }
                animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                if (type == 0) {
                    animator.setInterpolator(new OvershootInterpolator(2.0f));
                } else {
                    animator.setInterpolator(new DecelerateInterpolator(1.0f));
                    // The reveal starts from an empty dash so nothing is drawn before the first
                    // update.
                    dashFraction = 0.0f;
                }
                animator.addUpdateListener(this);
                animator.addListener(this);
            }
            animationType = type;
            animator.setDuration(duration);
            animator.setStartDelay(delay);
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // A mismatch is only logged; the values still come from the current field animator.
        if (animator != animation) {
            Logger.warn(tag, "Animation updated does not match current animation.");
        }
        if (animationType == 0) {
            float t = animator.getAnimatedFraction();
            ArrayInterpolator.interpolate(previousValues, targetValues, t, currentValues);
        } else {
            dashFraction = animator.getAnimatedFraction();
        }
        invalidate();
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // don't need to do anything
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // ValueAnimator also calls this after cancel(), so stashed data is applied then too;
        // updateValues may start the animator again for the new data.
        if (pendingUpdate) {
            this.data = pendingData;
            this.scaleMax = pendingScaleMax;
            pendingData = null;
            updateValues();
        }
        // Events deferred by setEvents become visible once the values have settled.
        if (pendingEvents) {
            pendingEvents = false;
            showEvents = true;
            invalidate();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // no need to do anything
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // this animator shouldn't repeat, so this can be a no-op;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Fills the cached metrics whose density scales stroke widths, icon gaps and the icon
        // strip.
        getDisplay().getMetrics(metrics);

        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();
    }

    public void setData(BucketedCounts data, int scaleMax) {
        // While an animation runs, the newest data replaces any earlier pending data and is
        // applied only when the animation ends.
        if (animator != null && animator.isRunning()) {
            this.pendingData = data;
            this.pendingScaleMax = scaleMax;
            this.pendingUpdate = true;
        } else {
            this.data = data;
            this.scaleMax = scaleMax;
            updateValues();
        }
    }

    private void updateValues() {
        pendingUpdate = false;
        time = TimeUtils.nowUtc();
        // Without counts all arrays become empty, so onDraw draws at most the grid.
        if (data == null || data.counts == null) {
            valueRange = 600;
            previousValues = new float[0];
            currentValues = new float[0];
            targetValues = new float[0];
            invalidate();
            return;
        }
        // Arrays.copyOf keeps the existing prefix and pads new slots with zero, so a longer series
        // animates its new buckets up from 0.
        if (previousValues.length != data.counts.length) {
            previousValues = Arrays.copyOf(previousValues, data.counts.length);
        }
        if (currentValues.length != data.counts.length) {
            currentValues = Arrays.copyOf(currentValues, data.counts.length);
        }
        if (targetValues.length != data.counts.length) {
            targetValues = Arrays.copyOf(targetValues, data.counts.length);
        }
        // current values are actual values.  previous values aren't.
        // We want to animate from them.
        System.arraycopy(currentValues, 0, previousValues, 0, previousValues.length);
        int largestValue = 0;
        for (int i = 0; i < data.counts.length; i++) {
            largestValue = data.counts[i] > largestValue ? data.counts[i] : largestValue;
        }
        // the control adds a minimum range requirement
        largestValue = Math.max(largestValue, 600);
        // Example: a largest count of 450 gives a range of 600, so a count of 300 becomes 0.5; a
        // largest count of 1200 gives a range of 1200.
        valueRange = largestValue;
        for (int i = 0; i < data.counts.length; i++) {
            targetValues[i] = ((float) data.counts[i] / (float) valueRange);
        }
        // Equal arrays mean nothing to animate or redraw, so the update stops here.
        if (!Arrays.equals(targetValues, currentValues)) {
            if (animator != null) {
                // A reveal animation draws final values from the start, so they are copied in
                // before the dash begins to grow.
                if (animationType == 1) {
                    System.arraycopy(targetValues, 0, currentValues, 0, currentValues.length);
                }
                animator.start();
            } else {
                System.arraycopy(targetValues, 0, currentValues, 0, currentValues.length);
                invalidate();
            }
        } else {
            Logger.debug(tag, "Time series unchanged, suppressing update");
        }
    }

    private void drawGrid(Canvas canvas) {
        final float left = paddingLeft;
        // Despite its name this is the drawable width, which the line spacing divides.
        final float right = getWidth() - (paddingLeft + paddingRight);
        final float top = paddingTop;
        final float bottom = getHeight() - paddingBottom;

        getDisplay().getMetrics(metrics);

        styleGridPaint(paint, metrics);
        final int numPrimaryLines = 5;
        // Primary lines split the width into quarters, including both edges: for a width of 400
        // they sit at left plus 0, 100, 200, 300 and 400.
        for (int i = 0; i < numPrimaryLines; i++) {
            canvas.drawLine(left + i * (right / (numPrimaryLines - 1)), top,
                    left + i * (right / (numPrimaryLines - 1)), bottom, paint);
        }

        styleTickPaint(paint, metrics);
        final int numSecondaryLines = 12;
        for (int i = 0; i < numSecondaryLines; i++) {
            // Twelfths that land on a quarter (i = 0, 3, 6, 9) are skipped because a primary line
            // is already there, leaving i = 1, 2, 4, 5, 7, 8, 10 and 11.
            if (i % (numSecondaryLines / 4) != 0) {
                canvas.drawLine(left + i * (right / numSecondaryLines), top,
                        left + i * (right / numSecondaryLines), bottom, paint);
            }
        }
    }

    private void drawIcons(float x, float y, int iconMask, Canvas canvas) {
        // Bits 1, 2 and 4 select the stopwatch, goal and moon icons, which fill left, middle and
        // right slots in that order; at least one bit must be set, since every layout draws
        // leftIcon.
        boolean hasStopwatch = (iconMask & 1) != 0;
        boolean hasGoal = (iconMask & 2) != 0;
        boolean hasMoon = (iconMask & 4) != 0;

        // The tick line below the icons ends at the event's curve point shifted by the difference
        // between top and bottom padding.
        float endY = y + paddingTop - paddingBottom;

        Bitmap leftIcon = null;
        Bitmap middleIcon = null;
        Bitmap rightIcon = null;

        if (hasStopwatch) {
            leftIcon = stopwatchIcon;
        }
        if (hasGoal) {
            if (leftIcon == null) {
                leftIcon = goalIcon;
            } else {
                middleIcon = goalIcon;
            }
        }
        if (hasMoon) {
            if (leftIcon == null) {
                leftIcon = moonIcon;
            } else if (middleIcon == null) {
                middleIcon = moonIcon;
            } else {
                rightIcon = moonIcon;
            }
        }

        resetPaint(paint);

        int maxHeight;
        // Three icons: the middle one is centered on x with the others beside it. With density 2
        // the spacing is 8px, and each gap between icons is half of it, 4px.
        if (rightIcon != null) {
            float density = metrics.density * 4.0f;
            canvas.drawBitmap(leftIcon,
                    x - leftIcon.getWidth() - middleIcon.getWidth() / 2 - density / 2.0f,
                    paddingTop,
                    paint);
            canvas.drawBitmap(middleIcon, x - middleIcon.getWidth() / 2, paddingTop, paint);
            canvas.drawBitmap(rightIcon, x + middleIcon.getWidth() / 2 + density / 2.0f,
                    paddingTop, paint);
            maxHeight = Math.max(Math.max(leftIcon.getHeight(), middleIcon.getHeight()),
                    rightIcon.getHeight());
        } else if (middleIcon != null) {
            float density = metrics.density * 4.0f;
            // Two icons sit on either side of x, with an 8px gap around x at density 2.
            canvas.drawBitmap(leftIcon, x - leftIcon.getWidth() - density / 2.0f, paddingTop, paint);
            canvas.drawBitmap(middleIcon, x + density / 2.0f, paddingTop, paint);
            maxHeight = Math.max(leftIcon.getHeight(), middleIcon.getHeight());
        } else {
            // A single icon is centered on x.
            canvas.drawBitmap(leftIcon, x - leftIcon.getWidth() / 2, paddingTop, paint);
            maxHeight = leftIcon.getHeight();
        }

        styleIconPaint(paint, metrics);
        // The tick line starts 5dp below the tallest drawn icon, so it never overlaps the bitmaps.
        float verticalOffset = 5.0f * metrics.density;
        canvas.drawLine(x, paddingTop + maxHeight + verticalOffset, x, endY, paint);
    }

    private void getPosOnPath(PathMeasure pathMeasure, long startTime, long endTime,
            long currentTime, float[] point) {
        // Event time maps linearly to arc length: start 0, end 1000, current 250 and a path 400
        // long give a point 100 along it.
        float frac = (float) (currentTime - startTime) / (float) (endTime - startTime);
        float distance = frac * pathMeasure.getLength();
        pathMeasure.getPosTan(distance, point, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawTicks) {
            drawGrid(canvas);
            ticksDirty = false;
        }

        // A curve needs at least two values; with fewer only the grid is drawn.
        if (currentValues.length < 2) {
            return;
        }

        final float drawWidth = getWidth() - (paddingLeft + paddingRight);
        float drawHeight = getHeight() - (paddingTop + paddingBottom);
        float metricsY = 0.0f;
        // The icon strip is taken off the curve's height and pushes the curve down by the same
        // amount.
        if (drawIcons) {
            metricsY = iconHeight + 5.0f * metrics.density;
            drawHeight = drawHeight - metricsY;
        }

        int seriesValues = currentValues.length;
        // Example: a drawable width of 480 with 25 values puts the points 20px apart.
        float pxPerValue = drawWidth / (float) (seriesValues - 1);

        // Running sum of normalized values, which the loop rescales into a fraction of scaleMax to
        // choose colors.
        float runningTotal = currentValues[0];
        // working values
        float[] lastPoint = PointUtils.of(
                paddingLeft,
                drawHeight + metricsY - (currentValues[0] * drawHeight - paddingTop)
        );
        float[] nextPoint = PointUtils.create();
        float[] midPoint = PointUtils.create();

        // This is the instant cached by updateValues, not the time of this frame.
        long now = time.toMillis(false);
        path.rewind();
        path.incReserve(seriesValues);
        path.moveTo(lastPoint[0], lastPoint[1]);

        int stopIndex = 0;
        long earlyStop = 0;
        // Gradient arrays are rebuilt each frame because onDraw may truncate them below.
        gradientColors = Arrays.copyOf(colors, colors.length);
        gradientPositions = new float[stops.length];

        float bucketValue = 0.0f;
        int bucketIndex = 1;
        // Point i is used as a control point and the segment ends at the midpoint to point i+1,
        // giving a smooth curve; the path ends halfway between the last two points, and the final
        // value is never a control point.
        for (bucketIndex = 1; bucketIndex < seriesValues - 1; bucketIndex++) {
            // Without data every bucket counts as past; otherwise the first bucket starting after
            // now ends the curve.
            if (data == null || data.bucketStarts[bucketIndex] <= now) {
                runningTotal += currentValues[bucketIndex];
                // This equals runningTotal * valueRange / scaleMax: with range 600 and scaleMax
                // 10000, a total of 2.5 (1500 counts) gives 0.15, which crosses the 0.1 stop.
                bucketValue = runningTotal / ((float) scaleMax / (float) valueRange);

                // One large bucket can cross several stops, so this loops until the next stop is
                // out of reach.
                while (stopIndex < colors.length && bucketValue >= stops[stopIndex]) {
                    if (stopIndex == 0) {
                        // The first stop begins at the previous bucket: bucket 5 of 25 places it
                        // at 4/25 = 0.16.
                        gradientPositions[stopIndex] =
                                bucketIndex == 1 ? 0.0f : (bucketIndex - 1) / (float) seriesValues;
                    } else {
                        // Later stops are pulled back by how far the value overshot: bucket 10 of
                        // 25 with a value of 0.45 past stop 0.4 gives 0.4 - 0.05 * 0.04 = 0.398.
                        float interval = 1.0f / (float) seriesValues;
                        float pos = bucketIndex / (float) seriesValues -
                                (bucketValue - stops[stopIndex]) * interval;
                        float prevPos = gradientPositions[stopIndex - 1];
                        // Positions are kept strictly increasing by at least one bucket width,
                        // which the gradient's positions require.
                        gradientPositions[stopIndex] = Math.max(pos, prevPos + interval);
                    }
                    stopIndex++;
                }
                // Height maps inverted into the plot area: with drawHeight 200, no icon strip,
                // paddingTop 8 and value 0.5, y = 200 - (100 - 8) = 108.
                PointUtils.set(lastPoint, bucketIndex * pxPerValue + paddingLeft,
                        drawHeight + metricsY -
                                (currentValues[bucketIndex] * drawHeight - paddingTop));
                PointUtils.set(nextPoint, (bucketIndex + 1) * pxPerValue + paddingLeft,
                        drawHeight + metricsY -
                                (currentValues[(bucketIndex + 1)] * drawHeight - paddingTop));
                PointUtils.scale(PointUtils.add(nextPoint, lastPoint, midPoint), 0.5f, midPoint);
                path.quadTo(lastPoint[0], lastPoint[1], midPoint[0], midPoint[1]);
            } else {
                // Start of the last drawn bucket; the events below use it as the end of the
                // timeline.
                earlyStop = data.bucketStarts[bucketIndex - 1];
                break;
            }
        }

        // When some but not all stops were crossed, a final color for the reached value is
        // appended at the stop position, and the arrays are cut to the entries filled. Example:
        // two stops crossed give three colors.
        if (stopIndex > 0 && stopIndex < colors.length) {
            gradientColors[stopIndex] = ColorUtils.colorForStops(colors, stops, bucketValue);
            gradientPositions[stopIndex] = bucketIndex / (float) seriesValues;
            stopIndex++;
            gradientColors = Arrays.copyOf(gradientColors, stopIndex);
            gradientPositions = Arrays.copyOf(gradientPositions, stopIndex);
        }

        styleShadowPaint(paint, metrics);
        DashPathEffect dashPath = null;
        // The shadow and the curve share the same dash, so both are revealed together.
        if (animator != null && animationType == 1) {
            pathMeasure.setPath(path, false);
            float len = pathMeasure.getLength();
            // The "on" length grows with dashFraction, while the "off" length is longer than the
            // whole path, so only the first dash ever shows.
            dashPath = new DashPathEffect(
                    new float[] {
                            len * dashFraction, len * 1.5f
                    },
                    0.0f
            );
            paint.setPathEffect(dashPath);
        } else {
            dashPath = null;
        }
        canvas.drawPath(path, paint);

        if (showEvents) {
            if (events != null && events.size() > 0) {
                if (data != null) {
                    long startTime = data.bucketStarts[0];
                    // Events are placed by time between the first bucket start and the last bucket
                    // start, or earlyStop when future buckets were cut off.
                    long endTime = data.bucketStarts[seriesValues - 1];
                    // Ignore events in the future
                    if (earlyStop != 0) {
                        endTime = earlyStop;
                    }
                    float[] loc = new float[] {
                            0.0f, 0.0f
                    };
                    // Measured again here because the dash branch only measures the path during a
                    // reveal animation.
                    pathMeasure.setPath(path, false);
                    for (TimedValue event : events) {
                        // Events outside the drawn time span are skipped, so no icon lands off the
                        // path.
                        if (event.timestamp >= startTime && event.timestamp <= endTime) {
                            getPosOnPath(pathMeasure, startTime, endTime, event.timestamp, loc);
                            drawIcons(loc[0], loc[1], event.value, canvas);
                        }
                    }
                }
            }
        }

        // Icons and their tick lines are drawn before the curve stroke, so the curve paints over
        // them.
        styleCurvePaint(paint, metrics);
        // With no stop crossed there is no gradient, and the curve takes the first color.
        if (stopIndex > 0) {
            paint.setShader(
                    new LinearGradient(0.0f, 0.0f, getWidth(), 0.0f, gradientColors, gradientPositions,
                            Shader.TileMode.CLAMP)
            );
        } else {
            paint.setColor(colors[0]);
        }
        // styleCurvePaint cleared the path effect, so the reveal dash is set again.
        if (dashPath != null) {
            paint.setPathEffect(dashPath);
        }
        canvas.drawPath(path, paint);

    }

    /**
     * Clears state from earlier steps; the bitmaps only need anti-aliasing.
     */
    private void resetPaint(Paint paint) {
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    private void styleCurvePaint(Paint paint, DisplayMetrics metrics) {
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(4.0f * metrics.density);
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * The black stroke carries a density-scaled shadow offset down and to the right in
     * shadowColor.
     */
    private void styleShadowPaint(Paint paint, DisplayMetrics metrics) {
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(3.0f * metrics.density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.BLACK);
        paint.setShadowLayer(1.0f, 1.5f * metrics.density, 2.5f * metrics.density, shadowColor);
    }

    private void styleGridPaint(Paint paint, DisplayMetrics metrics) {
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(1.0f * metrics.density);
        paint.setPathEffect(null);
        // ARGB color: black at low alpha for the primary grid lines.
        paint.setColor(0x33000000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.SQUARE);
    }

    private void styleTickPaint(Paint paint, DisplayMetrics metrics) {
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(1.0f * metrics.density);
        paint.setPathEffect(null);
        // Fainter black than the primary lines, for the twelfth ticks.
        paint.setColor(0x11000000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.SQUARE);
    }

    private void styleIconPaint(Paint paint, DisplayMetrics metrics) {
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(1.0f * metrics.density);
        paint.setPathEffect(null);
        // Tick lines under the event icons use the context tick color from the resources.
        paint.setColor(contextTickColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.SQUARE);
    }
}
