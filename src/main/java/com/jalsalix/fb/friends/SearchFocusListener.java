/*
 * When the search box gains focus while the first flipper page is shown, switches to the results
 * page and shows the list and the container, enabling the container only if there is text; other
 * focus changes do nothing.
 */
package com.jalsalix.fb.friends;

import android.view.View;

class SearchFocusListener implements View.OnFocusChangeListener {
	final FindFriendsFragment fragment;

	public SearchFocusListener(FindFriendsFragment owner) {
		fragment = owner;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus && fragment.mSearchFlipper.getDisplayedChild() == 0) {
			final int searchTextLength = fragment.searchBox.getText().length();
			fragment.mSearchFlipper.setDisplayedChild(1);
			fragment.listView.setVisibility(View.VISIBLE);
			fragment.container.setVisibility(View.VISIBLE);
			fragment.container.setEnabled(searchTextLength > 0);
		}
	}
}
