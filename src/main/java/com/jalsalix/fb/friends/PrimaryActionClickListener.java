package com.jalsalix.fb.friends;

import android.view.View;

import galralio.FallbackNameInvitation;

/**
 * Disables the tapped view before dispatching, so repeated taps cannot fire the action twice.
 * While inviteListener is null the tap does nothing.
 */
class PrimaryActionClickListener implements View.OnClickListener {
	final FallbackNameInvitation action;
	final ProviderActionCallbacks owner;

	PrimaryActionClickListener(ProviderActionCallbacks callbacks, FallbackNameInvitation action) {
		this.owner = callbacks;
		this.action = action;
	}

	@Override
	public void onClick(View view) {
		if (owner.inviteListener != null) {
			view.setEnabled(false);
			owner.inviteListener.onInvite(action);
		}
	}
}
