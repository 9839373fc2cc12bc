package com.jalsalix.fb.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for image views.
 *
 */
class TouchImageViewTouchListener implements View.OnTouchListener {
	final TouchImageView touchImageView;

	TouchImageViewTouchListener(TouchImageView touchImageView) {
		this.touchImageView = touchImageView;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// We don't want to handle touch events on the imageView if we're in the gallery.
		if (!touchImageView.inGallery) {
			touchImageView.handleTouch(motionEvent);
			return true;
		} else {
			return false;
		}
	}
}
