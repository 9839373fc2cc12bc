package com.jalsalix.fb.ui;

import android.animation.Animator;

/**
 * End and cancel reset alike: finishing is cleared, progress goes to 0 and alpha to 1, so the bar
 * is reusable however the fade stops.
 */
class ProgressBarResetListener implements Animator.AnimatorListener {
	final ProgressBarView progressBar;

	ProgressBarResetListener(ProgressBarView progressBar) {
		this.progressBar = progressBar;
	}

	@Override
	public void onAnimationStart(Animator animation) {
		// left undefined
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		progressBar.finishing = false;
		// Clear the progress
		progressBar.progress = 0;
		// Reset the alpha
		progressBar.setAlpha(1.f);
		// Force an invalidation
		progressBar.invalidate();
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		progressBar.finishing = false;
		// Clear the progress
		progressBar.progress = 0;
		// Reset the alpha
		progressBar.setAlpha(1.f);
		// Force an invalidation
		progressBar.invalidate();
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
		// left undefined
	}
}
