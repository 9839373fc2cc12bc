/*
 * Forwards a click on an entry row to the adapter's FriendSelectedListener, read at click time,
 * with the entry bound when the row was drawn; a null listener drops the click.
 */
package com.jalsalix.fb.friends;

import android.view.View;

import galralio.ExtendedInvitation;

class FriendClickListener implements View.OnClickListener
{
    final ContactsAdapter adapter;
    final ExtendedInvitation friend;

    FriendClickListener(ContactsAdapter adapter, ExtendedInvitation friend)
    {
        this.adapter = adapter;
        this.friend = friend;
    }

    @Override
    public void onClick(View view)
    {
        if (adapter.listener != null)
        {
            adapter.listener.onFriendSelected(friend);
        }
    }
}
