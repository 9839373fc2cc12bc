/*
 * Add button handler for a search result row. It disables the button to block repeat taps and
 * passes the friend to the adapter's invite listener, doing nothing when no listener is set.
 */
package com.jalsalix.fb.friends;

import android.view.View;

import galralio.FriendItem;

class SearchInviteClickListener implements View.OnClickListener {
    final SearchFriendsAdapter adapter;
    final FriendItem friend;

    SearchInviteClickListener(SearchFriendsAdapter adapter, FriendItem friend) {
        this.adapter = adapter;
        this.friend = friend;
    }

    @Override
    public void onClick(View v) {
        if (this.adapter.inviteListener != null) {
            v.setEnabled(false);
            this.adapter.inviteListener.onInvite(this.friend);
        }
    }
}
