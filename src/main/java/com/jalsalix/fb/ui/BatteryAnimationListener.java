/*
 * Chains battery fill animations: when an animation ends while the view's pendingUpdate flag is
 * set, targetFill is copied into currentFill and the view is asked to animate again.
 */
package com.jalsalix.fb.ui;

import android.animation.Animator;

class BatteryAnimationListener implements Animator.AnimatorListener {
	final BatteryView batteryView;

	BatteryAnimationListener(BatteryView batteryView) {
		this.batteryView = batteryView;
	}

	@Override
	public void onAnimationStart(Animator animation) {
		// left undefined
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		if (batteryView.pendingUpdate) {
			batteryView.currentFill = batteryView.targetFill;
			batteryView.startAnimation();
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
