/*
 * Copies each animated float into the ring meter's currentProgress and invalidates it, so the next
 * draw shows that value.
 */
package com.jalsalix.fb.ui;

import android.animation.ValueAnimator;

class RingMeterUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	final RingMeterView ringMeter;

	RingMeterUpdateListener(RingMeterView ringMeter) {
		this.ringMeter = ringMeter;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator valueAnimator) {
		ringMeter.currentProgress = (Float) valueAnimator.getAnimatedValue();
		// Force an invalidation
		ringMeter.invalidate();
	}
}
