/*
 * Keeps a milestone view animating: each time an animation ends while its animating flag is still
 * set, pendingFill becomes the new targetFill and another animation is started toward it.
 */
package com.jalsalix.fb.ui;

import android.animation.Animator;

class MilestoneAnimationListener implements Animator.AnimatorListener {
	final MilestoneView milestoneView;

	MilestoneAnimationListener(MilestoneView milestoneView) {
		this.milestoneView = milestoneView;
	}

	@Override
	public void onAnimationStart(Animator animation) {
		// left undefined
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		if (milestoneView.animating) {
			milestoneView.targetFill = milestoneView.pendingFill;
			milestoneView.startAnimation();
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
