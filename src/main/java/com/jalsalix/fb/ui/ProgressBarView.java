package com.jalsalix.fb.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.jalsalix.fb.R;

/**
 * Basic horizontal progress bar that grows to indicate progress and can then animate away.
 */
public class ProgressBarView extends View {
    private Paint paint;
    private ObjectAnimator fadeAnimator;

    /**
     * Drawn as a fraction of the width: 0.25 on a 400 px view fills 100 px.
     */
    float progress = 0; // current progress stored as a float from 0.0-1.0

    ValueAnimator progressAnimator;
    /**
     * -1 means no target is waiting.
     */
    float pendingProgress = -1; // if we request an animation before a previous one is finished
    /**
     * While true, setProgress is ignored. Here it is cleared only when finish(false) finds
     * progress at 0.
     */
    boolean finishing = false;

    public ProgressBarView(Context context) {
        super(context);
        initAnimators();
    }

    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimators();
    }

    public ProgressBarView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initAnimators();
    }

    private void initAnimators() {
        paint = new Paint();
        Resources res = getResources();
        paint.setColor(res.getColor(R.color.progress_bar));
        paint.setStyle(Paint.Style.FILL);

        // These 0..1 values are placeholders; setFloatValues replaces them before every start.
        progressAnimator = ValueAnimator.ofFloat(0, 1);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.setDuration(1000); // 1 sec to hit target; changed dynamically later
        progressAnimator.addUpdateListener(new ProgressBarUpdateListener(this));

        progressAnimator.addListener(new ProgressBarAnimationListener(this));

        // ObjectAnimator drives the view's "alpha" property, from opaque to transparent.
        fadeAnimator = ObjectAnimator.ofFloat(this, "alpha", 1, 0);
        fadeAnimator.setDuration(1000); // 1 sec to fade
        fadeAnimator.addListener(new ProgressBarResetListener(this));
    }

    /**
     * The duration is based on how much progress remains, so we make it consistent and scalable
     * no matter where we were coming from or trying to get to.
     */
    final long computeDuration(float initialProgress, float finalProgress) {
        // A full 0→1 sweep takes 1000 ms. 0.3→0.5 takes 200 ms. 0.01→0.02 would take 10 ms, so it
        // is raised to 67 ms.
        return (long) Math.max(
                Math.abs(finalProgress - initialProgress) * 1000,
                // we want to make sure we've at least animated through 4 frames
                // at 60fps so make sure the minimum duration is 1000/60 * 4 = ~67ms
                67);
    }

    /**
     * Called to set the progress we're moving towards. This takes values from 0-1.
     * @param progress Progress moving towards. Value should be between 0 and 1.
     */
    public void setProgress(float progress) {
        // Progress updates are dropped once finishing has started.
        if (finishing) {
            return;
        }

        // Only the latest value requested during an animation is kept.
        if (progressAnimator.isRunning()) {
            // we're already in the process of animating to a particular progress level
            // so we'll remember this progress as one to animate to next
            pendingProgress = progress;
        } else if (Math.abs(this.progress - progress) < 0.005f) {
            // at this level we're not going to be able to see an animation
            // anyway so let's avoid a pointless progression
            return;
        } else {
            // if the difference is big enough we can see the progress slowly move.
            progressAnimator.setFloatValues(this.progress, progress);
            progressAnimator.setDuration(computeDuration(this.progress, progress));
            progressAnimator.start();
        }
    }

    /**
     * This should be called when you want to indicate progress may be concluding.
     * @param finishNow Whether we should try to animate to the end before disappearing. If this
     * is false we may simply jump straight to fading away to non-existence.
     */
    public void finish(boolean finishNow) {
        // Repeated finish calls are ignored until the state is cleared.
        if (finishing) {
            return;
        }

        finishing = true;

        // the finish call is most likely to be called when already moving
        // towards some progress point so take precedence and then finish
        // if possible after our current progress transition.
        if (progressAnimator.isRunning()) {
            if (finishNow) {
                // This will move us forward to finish after we complete the current progress
                pendingProgress = 1;
            }
        } else if (finishNow) {
            // we're not in the middle of an animation so we should jump to the end
            // and then start fading out if we aren't "close enough"
            if (Math.abs(progress - 1) < 0.005f) {
                // Within 0.005 of the end, the bar snaps to full without animating and fades
                // immediately.
                progress = 1;
                invalidate();
                startFadeOut();
            } else {
                progressAnimator.setFloatValues(progress, 1);
                progressAnimator.setDuration(computeDuration(progress, 1));
                progressAnimator.start();
            }
        } else {
            // if we don't want to finish now either start a fading out
            // or reset the whole process if we are still at 0
            if (progress == 0) {
                // we don't need to wait!
                pendingProgress = -1;
                // Clearing finishing lets setProgress start a new run without a fade.
                finishing = false;
            } else {
                startFadeOut();
            }
        }
    }

    /**
     * Starts the animation that makes the progress bar fade out to disappearance.
     */
    final void startFadeOut() {
        // Each fade restarts from fully opaque.
        fadeAnimator.setFloatValues(1, 0);
        fadeAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fills from the left edge, the full height of the view.
        canvas.drawRect(0, 0, (float) getWidth() * progress, getHeight(), paint);
    }

}
