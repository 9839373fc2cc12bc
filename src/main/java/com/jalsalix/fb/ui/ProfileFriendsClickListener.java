/*
 * Routes clicks from a profile friends list. The see-all button calls onSeeAllClicked, and a view
 * whose id is listed in friendImageIds reports its tag as the friend position.
 */
package com.jalsalix.fb.ui;

import android.view.View;

import com.jalsalix.fb.R;

import java.util.Arrays;

class ProfileFriendsClickListener implements View.OnClickListener {

	final ProfileFriendsListView friendsView;

	ProfileFriendsClickListener(ProfileFriendsListView friendsView) {
		this.friendsView = friendsView;
	}

	@Override
	public void onClick(View view) {
		if (friendsView.listener == null) {
			return;
		}

		final int id = view.getId();
		if (id == R.id.profile_see_all_button) {
			friendsView.listener.onSeeAllClicked();
		} else if (Arrays.asList(friendsView.friendImageIds).contains(id)) {
			// The tag must be an Integer; it is passed on only if it indexes friendImageViews, so
			// a tag of 5 with three views is ignored.
			Integer position = (Integer) view.getTag();
			if (position >= 0 && position < friendsView.friendImageViews.size()) {
				friendsView.listener.onFriendClicked(position);
			}
		}
	}
}
