package com.jalsalix.fb.friends;

import android.view.View;

/**
 * Tapping the search container submits the remote search.
 */
class SearchButtonClickListener implements View.OnClickListener {
	final FriendsSearchFragment2 fragment;

	public SearchButtonClickListener(FriendsSearchFragment2 owner) {
		fragment = owner;
	}

	@Override
	public void onClick(View v) {
		fragment.submitSearch();
	}
}
