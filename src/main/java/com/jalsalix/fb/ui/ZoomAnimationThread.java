package com.jalsalix.fb.ui;

import android.os.Handler;

/**
 * Background thread that posts a zoom step every 10 ms until currentZoom reaches the bound, then
 * clears animating. applyZoom clamps exactly to the bound, so the loop ends.
 */
class ZoomAnimationThread extends Thread {
	final TouchImageView imageView;
	final boolean zoomIn;
	final Handler handler;
	final float targetScale;

	ZoomAnimationThread(TouchImageView imageView, boolean zoomIn, Handler handler, float targetScale) {
		this.imageView = imageView;
		this.zoomIn = zoomIn;
		this.handler = handler;
		this.targetScale = targetScale;
	}

	@Override
	public void run() {
		// Reset our delta timer.
		imageView.updateTime();
		// Keep zooming until we've reached the desired zoom level.
		while (zoomIn ? imageView.currentZoom < imageView.maxZoom : imageView.currentZoom > imageView.minZoom) {
			// Steps are posted to the handler, so the matrix is changed on that thread, not here.
			handler.post(new ZoomStepRunnable(this));
			// Sleep for 10ms between scales.
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				// Do nothing.
			}
		}
		// Flip animation flag.
		imageView.animating = false;
	}
}
