package com.jalsalix.fb.ui;

import android.animation.Animator;

/**
 * A negative pendingProgress, set to -1, means no value is queued.
 */
class ProgressBarAnimationListener implements Animator.AnimatorListener {

	final ProgressBarView progressBar;

	ProgressBarAnimationListener(ProgressBarView progressBar) {
		this.progressBar = progressBar;
	}

	@Override
	public void onAnimationStart(Animator animation) {
		// left undefined
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// If there is no new progress point to animate to
		if (progressBar.pendingProgress < 0) {
			// We may have been waiting to finish the animation
			if (progressBar.finishing) {
				progressBar.startFadeOut();
			}
		}
		// We're so close that it doesn't matter
		else if (Math.abs(progressBar.progress - progressBar.pendingProgress) < 0.005f) {
			progressBar.progress = progressBar.pendingProgress;
			progressBar.pendingProgress = -1;
			// Force an invalidation
			progressBar.invalidate();
			// We may have been waiting to finish the animation
			if (progressBar.finishing) {
				progressBar.startFadeOut();
			}
		}
		// We may have something else to animate to
		else {
			// Restart the animation from the message queue
			progressBar.post(new ProgressBarRestartRunnable(this));
		}
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		// left undefined
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
		// left undefined
	}
}
