/*
 * Invite button handler for one friend row of a FriendsAdapter.
 */
package com.jalsalix.fb.friends;

import android.view.View;

import galralio.FriendItem;

class FriendInviteClickListener implements View.OnClickListener {
    final FriendsAdapter adapter;
    final FriendItem friend;

    FriendInviteClickListener(FriendsAdapter adapter, FriendItem friend) {
        this.adapter = adapter;
        this.friend = friend;
    }

    @Override
    public void onClick(View view) {
        if (adapter.inviteListener != null) {
            // The button is disabled first so repeated taps can't send a second invite;
            // FriendsAdapter enables it again when it next binds the row.
            view.setEnabled(false);
            adapter.inviteListener.onInvite(friend);
        }
    }
}
