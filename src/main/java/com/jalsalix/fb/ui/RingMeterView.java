/*
 * Draws a ring meter whose fill shows value divided by max, capped at 1, as a gradient arc over a
 * track baked into a bitmap. onSizeChanged must run before drawing: it allocates the bitmaps, sets
 * the stroke widths and bounds, and places the sweep gradient at the view centre. onDraw then
 * layers the baked track, the progress arc and a highlight pass. setValue and setMax feed
 * animateTo, which either snaps currentProgress to the target or starts progressAnimator, whose
 * updates go to RingMeterUpdateListener.
 */
package com.jalsalix.fb.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.jalsalix.fb.R;

public class RingMeterView extends View {

    /**
     * maxValue starts at -1; until it is positive, or whenever value is negative, onDraw draws no
     * progress arc.
     */
    protected int value, maxValue;
    /**
     * Both are fractions of the 330° sweep: currentProgress is what onDraw draws now,
     * targetProgress is the end point of the running or last animation.
     */
    protected float currentProgress, targetProgress;

    /**
     * ringBitmap holds the pre-drawn track and shaderBitmap holds white highlight strokes that
     * ringPaint samples as a shader.
     */
    protected Bitmap scratchBitmap, shaderBitmap, ringBitmap;
    protected Canvas shaderCanvas, ringCanvas;

    protected RectF bounds, progressBounds, glowBounds;

    protected Paint trackPaint, highlightPaint, gradientPaint, clearPaint, ringPaint, shadowPaint;
    protected Matrix gradientMatrix;
    protected SweepGradient sweepGradient;
    protected Path arcPath;

    protected DisplayMetrics metrics;
    protected ValueAnimator progressAnimator;
    private int[] gradientColors;
    private float[] gradientPositions;

    public RingMeterView(Context context) {
        super(context);
        initPaints();
    }

    public RingMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public RingMeterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);

        metrics = new DisplayMetrics();

        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPath = new Path();

        Resources resources = getResources();

        // The goal colour is listed twice so the sweep holds it unchanged from position 0.8 to
        // 1.0.
        gradientColors = new int[]{
                resources.getColor(R.color.fuel_low),
                resources.getColor(R.color.fuel_mid),
                resources.getColor(R.color.fuel_high),
                resources.getColor(R.color.fuel_goal),
                resources.getColor(R.color.fuel_goal)
        };

        gradientPositions = new float[]{0.1f, 0.4f, 0.6f, 0.8f, 1.0f};

        // The gradient is centred at the origin; onSizeChanged moves it to the view centre through
        // its local matrix.
        sweepGradient = new SweepGradient(0.0f, 0.0f, gradientColors, gradientPositions);

        gradientPaint.setShader(sweepGradient);
        gradientPaint.setStyle(Paint.Style.STROKE);
        gradientPaint.setStrokeCap(Paint.Cap.ROUND);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeCap(Paint.Cap.ROUND);
        shadowPaint.setColor(0xFF000000);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(0x44000000);

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setStyle(Paint.Style.STROKE);
        clearPaint.setStrokeCap(Paint.Cap.ROUND);
        clearPaint.setAlpha(255);
        // CLEAR erases destination pixels under the stroke, which is how the track stroke is cut
        // out of ringBitmap.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setColor(0xFFFFFFFF);

        bounds = new RectF();
        progressBounds = new RectF();
        glowBounds = new RectF();

        gradientMatrix = new Matrix();

        value = 0;
        maxValue = -1;
        targetProgress = 0;
        currentProgress = 0;

        // The 0 to -1 range is replaced by setFloatValues in animateTo before every start.
        progressAnimator = ValueAnimator.ofFloat(0.0f, -1.0f);
        progressAnimator.addUpdateListener(new RingMeterUpdateListener(this));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);

        if (ringBitmap != null) {
            ringBitmap.recycle();
        }

        if (shaderBitmap != null) {
            shaderBitmap.recycle();
        }

        if (scratchBitmap != null) {
            scratchBitmap.recycle();
        }

        ringBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        shaderBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        scratchBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        ringCanvas = new Canvas(ringBitmap);
        shaderCanvas = new Canvas(shaderBitmap);

        getDisplay().getMetrics(metrics);

        // The whole bitmap is wiped with a FILL pass, then the paint goes back to STROKE for the
        // arc cut-out below.
        clearPaint.setStyle(Paint.Style.FILL);
        ringCanvas.drawRect(0, 0, width, height, clearPaint);
        clearPaint.setStyle(Paint.Style.STROKE);

        float mainRad, innerRad;

        gradientPaint.setStrokeWidth(20 * metrics.density);
        shadowPaint.setStrokeWidth(20 * metrics.density);
        shadowPaint.setShadowLayer(metrics.density * 4, 0, 0, 0x55000000);

        trackPaint.setShadowLayer(metrics.density * 5, 0, 3 * metrics.density, 0x44000000);

        trackPaint.setStrokeWidth(20 * metrics.density);
        clearPaint.setStrokeWidth(20 * metrics.density);
        highlightPaint.setStrokeWidth(20 * metrics.density);
        ringPaint.setStrokeWidth(20 * metrics.density);

        // mask the track to look like the joined pieces
        mainRad = 110 * metrics.density;
        // A square of radius 110dp around the centre that onDraw reuses; for example, density 2
        // and width 600 give left = 300 - 220 = 80.
        progressBounds.set(width / 2f - mainRad, height / 2f - mainRad, width / 2f + mainRad, height / 2f + mainRad);
        arcPath.rewind();
        // Angles run clockwise from 3 o'clock, so the arc spans 105° to 435°, leaving a 30° gap at
        // the bottom.
        arcPath.addArc(progressBounds, 105.0f, 330.0f);
        ringCanvas.drawPath(arcPath, trackPaint);
        // Clearing the same stroke removes the track body and leaves only the blurred, offset
        // shadow around it.
        ringCanvas.drawPath(arcPath, clearPaint);

       // outer glow for track
        mainRad = 135 * metrics.density;
        glowBounds.set(width / 2f - mainRad, height / 2f - mainRad, width / 2f + mainRad, height / 2f + mainRad);
        arcPath.rewind();
        arcPath.addArc(glowBounds, 105.0f, 330.0f);
        arcPath.offset(0, metrics.density * 4);
        highlightPaint.setShadowLayer(4 * metrics.density, 0, 3 * metrics.density, 0xFFFFFFFF);
        shaderCanvas.drawPath(arcPath, highlightPaint);

        // inner glow for track
        innerRad = 84 * metrics.density;
        glowBounds.set(width / 2f - innerRad, height / 2f - innerRad, width / 2f + innerRad, height / 2f + innerRad);
        arcPath.rewind();
        // The inner arc spans -45° to 225°, covering the right, bottom and left and leaving the
        // top quarter without a highlight.
        arcPath.addArc(glowBounds, -45.0f, 270.0f);
        arcPath.offset(0, metrics.density * 6);
        highlightPaint.setShadowLayer(8 * metrics.density, 0, 3 * metrics.density, 0xFFFFFFFF);
        shaderCanvas.drawPath(arcPath, highlightPaint);

        // The shader samples shaderBitmap at view coordinates, so stroking the ring path shows
        // only the highlight pixels under the 20dp stroke.
        ringPaint.setShader(new BitmapShader(shaderBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        sweepGradient.getLocalMatrix(gradientMatrix);
        // setRotate overwrites what getLocalMatrix copied; turning by 90° puts gradient position 0
        // at 6 o'clock, near the arc start at 105°.
        gradientMatrix.setRotate(90.0f);
        gradientMatrix.postTranslate(width / 2f, height / 2f);
        sweepGradient.setLocalMatrix(gradientMatrix);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(ringBitmap, 0, 0, null);

        if (maxValue > 0 && value >= 0) {
            arcPath.rewind();
            // Sweep scales with progress; for example, 0.5 gives a 165° arc from 105°.
            arcPath.addArc(progressBounds, 105.0f, currentProgress * 330.0f);
            // The shadow pass goes first so the gradient stroke covers it and only its blur shows.
            canvas.drawPath(arcPath, shadowPaint);
            canvas.drawPath(arcPath, gradientPaint);
        }

        arcPath.rewind();
        arcPath.addArc(progressBounds, 105.0f, 330.0f);
        // The highlight overlay always covers the full 330° arc, whatever the progress.
        canvas.drawPath(arcPath, ringPaint);
    }

    protected void animateTo(float target, boolean animate) {
        // Targets within 0.001 of the current one return early, so repeated equal calls do not
        // restart the animator.
        if (Math.abs(targetProgress - target) < 0.001f){
            return;
        }

        float cur = targetProgress;
        // Negative targets clamp to 0; the callers cap the upper end at 1 with Math.min.
        targetProgress = Math.max(0, target);

        if (progressAnimator.isRunning()) {
            // A running animation is resumed from its animated value, so the ring does not jump
            // back to the old target.
            cur = (Float)progressAnimator.getAnimatedValue();
            progressAnimator.cancel();
        }

        if (!animate || maxValue <= 0 || value < 0){
            // A missing max or negative value forces progress to 0 whatever target was computed.
            currentProgress = (maxValue <= 0 || value < 0) ? 0 : targetProgress;
            targetProgress = currentProgress;
            invalidate();
        } else {
            progressAnimator.setFloatValues(cur, targetProgress);
            // A full ring takes 3000ms, with at least 250ms; for example, 0.2 to 0.7 runs 1500ms,
            // while a 0.05 change would give 150ms and is raised to 250.
            progressAnimator.setDuration(Math.max((long)(Math.abs(targetProgress - cur) * 3000), 250));
            progressAnimator.start();
        }
    }

    public void setValue(int value, boolean animate) {
        if (this.value != value) {
            this.value = value;
            // For example, value 30 with max 40 gives 0.75, and value 50 gives 1.25, capped at 1;
            // with maxValue of 0 or less, animateTo snaps progress to 0.
            animateTo(Math.min((float)this.value / maxValue, 1.0f), animate);
        }
    }

    public void setMax(int max, boolean animate) {
        if (this.maxValue != max) {
            this.maxValue = max;
            // Recomputes the fraction with the stored value, so changing only the max also moves
            // the ring.
            animateTo(Math.min((float)value / maxValue, 1.0f), animate);
        }
    }
}
