/*
 * Clears the search box on tap, refocuses it and reopens the keyboard; the emptied text fires
 * SearchTextWatcher, which then clears both result lists unless a skip is pending.
 */
package com.jalsalix.fb.friends;

import android.view.View;

import galralio.ActivityHelper;

class ClearButtonClickListener implements View.OnClickListener {
	final FindFriendsFragment fragment;

	public ClearButtonClickListener(FindFriendsFragment owner) {
		fragment = owner;
	}

	@Override
	public void onClick(View v) {
		fragment.searchBox.setText("");
		fragment.searchBox.requestFocus();
		ActivityHelper.showKeyboard(fragment.getActivity(), fragment.searchBox);
	}
}
