/*
 * Volley error handler for a friends-of-friends page request. It logs the failure, stops further
 * paging so scrolling won't retry, clears the in-flight flag and ends the loading state.
 */
package com.jalsalix.fb.friends;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import galralio.Logger;

class FriendsBatchErrorHandler implements Response.ErrorListener {
    final FriendsOfFriendsFragment owner;
    FriendsBatchErrorHandler(FriendsOfFriendsFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.error(FriendsOfFriendsFragment.TAG, "Could not get friends batch ", error);
        owner.hasMore = false;
        owner.loadingMore = false;
        owner.setContentVisible(false);
    }
}
