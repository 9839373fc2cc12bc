package com.jalsalix.fb.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A double tap zooms the image in, or back out when it is zoomed.
 */
class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {
	final TouchImageView imageView;

	TouchGestureListener(TouchImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		imageView.toggleZoom();
		return true;
	}
}
