/*
 * Animator callbacks for the drop down. When an animation ends without being cancelled, the
 * listener hides the options and the overlay, swaps in the down arrow and reports selectedIndex to
 * the drop down's listener. The cancelled flag carries state from onAnimationCancel to the
 * onAnimationEnd call that follows it.
 */
package com.jalsalix.fb.friends;

import android.animation.Animator;
import android.view.View;

import com.jalsalix.fb.R;

/**
 * On animation complete we restore the view back to unexpanded
 */
class DropDownAnimatorListener implements Animator.AnimatorListener
{
	final FriendsLeaderboardDropDownView dropDown;
	private boolean cancelled;

	DropDownAnimatorListener(final FriendsLeaderboardDropDownView dropDown)
	{
		this.dropDown = dropDown;
	}

	@Override
	public void onAnimationStart(final Animator animation)
	{
	}

	@Override
	public void onAnimationEnd(final Animator animation)
	{
		//A cancelled animation skips the collapse work once and clears the flag
		if (!cancelled)
		{
			dropDown.optionsContainer.setVisibility(View.INVISIBLE);
			dropDown.currentItemText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_down_arrow, 0);
			dropDown.overlayView.setVisibility(View.GONE);
			if (dropDown.listener != null)
			{
				dropDown.listener.onOptionSelected(dropDown.selectedIndex);
			}
		}
		else
		{
			cancelled = false;
		}
	}

	@Override
	public void onAnimationCancel(final Animator animation)
	{
		// Animator calls onAnimationEnd right after onAnimationCancel, so this flag is the only
		// way that end call can be told apart from a normal finish.
		cancelled = true;
	}

	@Override
	public void onAnimationRepeat(final Animator animation)
	{
	}
}
