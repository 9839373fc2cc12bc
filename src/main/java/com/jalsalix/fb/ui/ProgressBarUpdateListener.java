/*
 * Copies each animated value into the progress bar's progress field and invalidates the view, so
 * drawing follows the animator frame by frame.
 */
package com.jalsalix.fb.ui;

import android.animation.ValueAnimator;

class ProgressBarUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	final ProgressBarView progressBar;

	ProgressBarUpdateListener(ProgressBarView progressBar) {
		this.progressBar = progressBar;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator valueAnimator) {
		progressBar.progress = (Float) valueAnimator.getAnimatedValue();
		// Force an invalidation
		progressBar.invalidate();
	}
}
