/*
 * Handles a remote search response: parsed profiles are sorted and replace mSearchResults, the
 * container is hidden and the list refreshed. An empty result instead turns the container into a
 * disabled no-results message. Either way the progress is hidden, mSearchInProgress is cleared and
 * mSearchCompleted is set.
 */
package com.jalsalix.fb.friends;

import android.view.Gravity;
import android.view.View;

import com.android.volley.Response;
import com.jalsalix.fb.R;

import galralio.FriendItem;
import galralio.FriendsResponseParser;

import java.util.List;

import org.json.JSONObject;

class SearchResponseListener implements Response.Listener<JSONObject> {
	final FindFriendsFragment fragment;

	public SearchResponseListener(FindFriendsFragment owner) {
		fragment = owner;
	}

	@Override
	public void onResponse(JSONObject response) {
		final List<FriendItem> results = FriendsResponseParser.parseProfiles(response);
		if (results.size() > 0) {
			fragment.sortFriends(results);
			fragment.mSearchResults.clear();
			fragment.mSearchResults.addAll(results);
			fragment.container.setVisibility(View.GONE);
			// The posted refreshRunnable runs after this method returns, by which time the adapter
			// already holds the merged, deduplicated list set below.
			fragment.listView.post(fragment.refreshRunnable);
            fragment.adapter.setFriends(fragment.getDisplayedFriends());
            fragment.adapter.notifyDataSetChanged();
        } else {
	        fragment.container.setBackgroundResource(R.color.background_gray_dark);
	        fragment.container.setEnabled(false);
	        fragment.statusText.setText(fragment.getString(R.string.friends_no_search_results));
	        fragment.statusText.setGravity(Gravity.CENTER);
        }
        fragment.progressBar.setVisibility(View.GONE);
        fragment.mSearchInProgress = false;
        fragment.mSearchCompleted = true;
    }
}
