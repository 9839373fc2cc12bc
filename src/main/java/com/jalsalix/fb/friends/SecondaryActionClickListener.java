package com.jalsalix.fb.friends;

import android.view.View;

import galralio.FallbackNameInvitation;

/**
 * Disables the tapped view before dispatching, so repeated taps cannot fire the action twice.
 * While clickListener is null the tap does nothing.
 */
class SecondaryActionClickListener implements View.OnClickListener {
	final FallbackNameInvitation action;
	final ProviderActionCallbacks owner;

	SecondaryActionClickListener(ProviderActionCallbacks callbacks, FallbackNameInvitation action) {
		this.owner = callbacks;
		this.action = action;
	}

	@Override
	public void onClick(View view) {
		if (owner.clickListener != null) {
			view.setEnabled(false);
			owner.clickListener.onContactClick(action);
		}
	}
}
