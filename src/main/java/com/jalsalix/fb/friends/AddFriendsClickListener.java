/*
 * Sends a click on its view to the fragment's openAddFriends, which starts the friend search
 * screen.
 */
package com.jalsalix.fb.friends;

import android.view.View;

class AddFriendsClickListener implements View.OnClickListener
{
	final FriendsLeaderboardFragment fragment;

	AddFriendsClickListener(final FriendsLeaderboardFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View v)
	{
		fragment.openAddFriends();
	}
}
