/*
 * Posted to restart the progress bar's animator from its current progress to pendingProgress,
 * timed by computeDuration over that pair. pendingProgress is then reset to -1, which means
 * nothing is queued.
 */
package com.jalsalix.fb.ui;

class ProgressBarRestartRunnable implements Runnable {
	final ProgressBarAnimationListener listener;

	ProgressBarRestartRunnable(ProgressBarAnimationListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.progressBar.progressAnimator.setFloatValues(listener.progressBar.progress, listener.progressBar.pendingProgress);
		listener.progressBar.progressAnimator.setDuration(listener.progressBar.computeDuration(listener.progressBar.progress, listener.progressBar.pendingProgress));
		listener.progressBar.progressAnimator.start();
		// Make sure to cleanup after ourselves.
		listener.progressBar.pendingProgress = -1;
	}
}
