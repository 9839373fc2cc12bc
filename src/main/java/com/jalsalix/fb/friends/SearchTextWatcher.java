/*
 * Reacts to each edit of the search box by resetting the container's look and enabled state. When
 * the box becomes empty, it clears all results. Otherwise it switches to the results page and
 * restarts the local loader for the new text. When mSkipNextSearch is set, it skips one change
 * after a pause.
 */
package com.jalsalix.fb.friends;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.jalsalix.fb.R;

class SearchTextWatcher implements TextWatcher {
	final FindFriendsFragment fragment;

	public SearchTextWatcher(FindFriendsFragment owner) {
		fragment = owner;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// nop
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		final int searchTextLength = s.length();
		fragment.clearButton.setVisibility(searchTextLength > 0 ? View.VISIBLE : View.GONE);
		fragment.container.setEnabled(searchTextLength > 0);
		fragment.container.setBackgroundResource(R.drawable.friends_search_button_selector);
		fragment.statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
		fragment.statusText.setGravity(Gravity.CENTER_VERTICAL);
		// An empty box with no pending skip restores the prompt and empties both result lists;
		// with a pending skip, even an empty change takes the else branch.
		if (searchTextLength == 0 && !fragment.mSkipNextSearch) {
			fragment.statusText.setText(fragment.getString(R.string.friends_search_nike_plus));
			fragment.container.setVisibility(View.VISIBLE);
			fragment.clearSearch();
		} else {
			fragment.mSearchFlipper.setDisplayedChild(searchTextLength > 0 ? 1 : 0);
			if (fragment.mSkipNextSearch) {
				// Skip the search once after the fragment was paused.
				fragment.mSkipNextSearch = false;
				fragment.container.setVisibility(View.GONE);
				fragment.searchBox.requestFocus();
			} else {
				// Remote results belong to the previous text, so they are dropped and
				// mSearchCompleted is cleared until a new search responds.
				fragment.mSearchCompleted = false;
				fragment.mSearchResults.clear();
				fragment.container.setVisibility(View.VISIBLE);
				fragment.listView.setVisibility(View.VISIBLE);
				fragment.statusText.setText(fragment.getString(R.string.friends_search_nike_plus_for, s));
				fragment.getLoaderManager().restartLoader(0, null, fragment);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {}
}
