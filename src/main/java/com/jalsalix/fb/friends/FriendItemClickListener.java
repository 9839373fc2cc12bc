/*
 * Maps a list click to the friend at that adapter position and passes the friend's upmid to the
 * host activity's callback.
 */
package com.jalsalix.fb.friends;

import android.view.View;
import android.widget.AdapterView;

class FriendItemClickListener implements AdapterView.OnItemClickListener
{
	final FriendsLeaderboardFragment fragment;

	FriendItemClickListener(final FriendsLeaderboardFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		final LeaderboardFriend item = (LeaderboardFriend)fragment.adapter.getItem(position);
		// getItem returns null for the header row between the two buckets, so clicks on the header
		// are ignored.
		if (item != null)
		{
			fragment.friendClickListener.onFriendClick(item.upmid);
		}
	}
}
