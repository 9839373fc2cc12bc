package com.jalsalix.fb.friends;

import android.view.View;

/**
 * On focus while the first page shows, switches to the results page. The search button is enabled
 * only when there is text.
 */
class SearchFocusListener implements View.OnFocusChangeListener {
	final FriendsSearchFragment2 fragment;

	public SearchFocusListener(FriendsSearchFragment2 owner) {
		fragment = owner;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus && fragment.mSearchFlipper.getDisplayedChild() == 0) {
			final int searchTextLength = fragment.mSearchBox.getText().length();
			fragment.mSearchFlipper.setDisplayedChild(1);
			fragment.mListView.setVisibility(View.VISIBLE);
			fragment.mContainer.setVisibility(View.VISIBLE);
			fragment.mContainer.setEnabled(searchTextLength > 0);
		}
	}
}
