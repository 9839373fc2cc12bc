/*
 * Handles a successful friends-of-friends page: it removes the pagination footer, parses the
 * friends, updates paging state, appends them to the full list and refreshes the adapter and
 * search box.
 */
package com.jalsalix.fb.friends;

import com.android.volley.Response;

import galralio.FriendItem;
import galralio.FriendsResponseParser;
import galralio.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class FriendsBatchListener implements Response.Listener<JSONObject> {
    final FriendsOfFriendsFragment owner;

    FriendsBatchListener(FriendsOfFriendsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(JSONObject response) {
        Logger.debug(FriendsOfFriendsFragment.TAG, "Received friends batch");
        owner.loadingMore = false;
        owner.listView.removeFooterView(owner.footerView);
        List<FriendItem> friends = FriendsResponseParser.parseFriends(response, owner.getFriendUpmids());

        // A full page of 50 means more may follow. At offset 0, a 50-item reply moves the offset
        // to 50, while 23 items ends paging. The size is checked before the current user is
        // removed, so dropping that entry can't end paging early.
        if (friends.size() >= 50) {
            owner.offset += 50;
            owner.hasMore = true;
            owner.canLoadMore = true;
        } else {
            owner.hasMore = false;
        }
        owner.removeCurrentUser(friends);
        if (owner.allFriends == null) {
            owner.allFriends = new ArrayList<FriendItem>();
        }
        owner.allFriends.addAll(friends);
        owner.adapter.setFriends(owner.allFriends);
        owner.adapter.notifyDataSetChanged();
        owner.searchBox.setEnabled(true);

        owner.setContentVisible(false);
    }
}
