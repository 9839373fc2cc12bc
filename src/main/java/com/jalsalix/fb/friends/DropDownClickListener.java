/*
 * Handles clicks on the overlay, the current item container and each option row of the drop down.
 * A row click updates the selection from the row's tag before toggle is called.
 */
package com.jalsalix.fb.friends;

import android.view.View;

import com.jalsalix.fb.R;

/**
 * Changes the selection and dismisses the drop down when a row is clicked
 */
class DropDownClickListener implements View.OnClickListener
{
	final FriendsLeaderboardDropDownView dropDown;

	DropDownClickListener(final FriendsLeaderboardDropDownView dropDown)
	{
		this.dropDown = dropDown;
	}

	@Override
	public void onClick(final View view)
	{
		// A click on the overlay toggles only while the overlay is visible, so a click on a hidden
		// overlay does nothing.
		if (view.getId() == R.id.friendsLeaderboardOverlay)
		{
			if (dropDown.overlayView.getVisibility() == View.VISIBLE)
			{
				dropDown.toggle();
			}
		}
		else
		{
			if (view.getId() != R.id.leaderboardCurrentContainer)
			{
				// Option rows must carry their index as an Integer tag, and that index also picks
				// the entry in optionViews whose text is shown.
				dropDown.selectedIndex = (Integer)view.getTag();
				dropDown.currentItemText.setText(dropDown.optionViews[dropDown.selectedIndex].getText());
			}
			dropDown.toggle();
		}
	}
}
