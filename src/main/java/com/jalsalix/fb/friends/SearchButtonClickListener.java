/*
 * Sends taps on the search container to submitSearch, which checks the network, the text length
 * and whether a search is already running.
 */
package com.jalsalix.fb.friends;

import android.view.View;

class SearchButtonClickListener implements View.OnClickListener {
	final FindFriendsFragment fragment;

	public SearchButtonClickListener(FindFriendsFragment owner) {
		fragment = owner;
	}

	@Override
	public void onClick(View v) {
		fragment.submitSearch();
	}
}
