/*
 * Click handler bound to one invitation item; it forwards that item to the item click listener
 * held by the ProviderActionCallbacks object, and does nothing when no listener is set.
 */
package com.jalsalix.fb.friends;

import android.view.View;

import galralio.FallbackNameInvitation;

class FriendActionClickListener implements View.OnClickListener {
    final ProviderActionCallbacks adapter;
    final FallbackNameInvitation item;

    FriendActionClickListener(ProviderActionCallbacks adapter, FallbackNameInvitation item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (this.adapter.itemClickListener != null) {
            this.adapter.itemClickListener.onItemClick(this.item);
        }
    }
}
