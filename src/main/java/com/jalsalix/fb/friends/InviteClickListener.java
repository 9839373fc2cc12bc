/*
 * Forwards a click on an entry's add button to the adapter's invite listener, read at click time,
 * with the entry bound when the row was drawn; a null listener drops the click.
 */
package com.jalsalix.fb.friends;

import android.view.View;

import galralio.ExtendedInvitation;

class InviteClickListener implements View.OnClickListener
{
    final ContactsAdapter adapter;
    final ExtendedInvitation friend;

    InviteClickListener(ContactsAdapter adapter, ExtendedInvitation friend)
    {
        this.adapter = adapter;
        this.friend = friend;
    }

    @Override
    public void onClick(View view)
    {
        if (adapter.inviteListener != null)
        {
            adapter.inviteListener.onInvite(friend);
        }
    }
}
