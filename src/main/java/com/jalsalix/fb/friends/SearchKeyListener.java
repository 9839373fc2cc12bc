/*
 * Handles key-down events in the search box: Enter submits the remote search, and Back while the
 * results page is shown clears results and text and returns to the first page; both consume the
 * event.
 */
package com.jalsalix.fb.friends;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import com.jalsalix.fb.R;

class SearchKeyListener implements View.OnKeyListener {
	final FindFriendsFragment fragment;

	public SearchKeyListener(FindFriendsFragment owner) {
		fragment = owner;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				fragment.submitSearch();
				return true;
			}
			else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					&& fragment.mSearchFlipper.getDisplayedChild() == 1) {
				fragment.clearSearch();
				fragment.searchBox.setText("");
				fragment.searchBox.clearFocus();
				fragment.statusText.setText(fragment.getString(R.string.friends_search_nike_plus));
		        fragment.statusText.setGravity(Gravity.CENTER_VERTICAL);
				fragment.mSearchFlipper.setDisplayedChild(0);
				return true;
			}
		}
		// Other keys, key-up events and Back on the first page return false, so the view or
		// activity still handles them.
		return false;
	}
}
