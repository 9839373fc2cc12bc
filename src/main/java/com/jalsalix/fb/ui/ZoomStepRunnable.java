/*
 * Runs on the view's handler: targetScale is multiplied by one plus or minus the seconds since the
 * last step and applied about the centre, so 1.055 after 0.01 s gives 1.0655.
 */
package com.jalsalix.fb.ui;

class ZoomStepRunnable implements Runnable {
	final ZoomAnimationThread thread;

	ZoomStepRunnable(ZoomAnimationThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		// Grab the time delta.
		thread.imageView.updateTime();
		// Apply the scale.
		float deltaScale = thread.zoomIn ? 1 + thread.imageView.deltaSeconds : 1 - thread.imageView.deltaSeconds;
		float scale = thread.targetScale * deltaScale;
		thread.imageView.applyZoom(scale, thread.imageView.viewWidth / 2, thread.imageView.viewHeight / 2);
	}
}
