/*
 * Handles a failed remote search: it logs the error, hides the progress, restores the search
 * prompt, re-enables the container only if the box has text, and clears mSearchInProgress so
 * submitSearch accepts another attempt.
 */
package com.jalsalix.fb.friends;

import android.text.TextUtils;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalsalix.fb.R;

import galralio.Logger;

class SearchErrorListener implements Response.ErrorListener {
	final FindFriendsFragment fragment;

	public SearchErrorListener(FindFriendsFragment owner) {
		fragment = owner;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		Logger.error(fragment.logTag, "Search request failed", error);
		fragment.progressBar.setVisibility(View.GONE);
		fragment.statusText.setText(fragment.getString(R.string.friends_search_nike_plus));
        fragment.container.setEnabled(!TextUtils.isEmpty(fragment.searchBox.getText()));
        fragment.mSearchInProgress = false;
    }
}
