/*
 * Click handler that reports the provider view's providerType to its selection listener when one
 * is registered; without a listener the click is ignored.
 */
package com.jalsalix.fb.friends;

import android.view.View;

class ProviderClickListener implements View.OnClickListener {
    final FriendsProviderView provider;

    ProviderClickListener(FriendsProviderView provider) {
        this.provider = provider;
    }

    @Override
    public void onClick(View v) {
        if (this.provider.listener != null) {
            this.provider.listener.onProviderSelected(this.provider.providerType);
        }
    }
}
