/*
 * Maps clicks on the accept and reject invite buttons to the matching listener callback; clicks
 * from any other view, or with no listener set, are ignored.
 */
package com.jalsalix.fb.ui;

import android.view.View;

import com.jalsalix.fb.R;

class ProfileInviteClickListener implements View.OnClickListener {

	final ProfileInviteView inviteView;

	ProfileInviteClickListener(ProfileInviteView inviteView) {
		this.inviteView = inviteView;
	}

	@Override
	public void onClick(View view) {
		if (inviteView.listener == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.accept_invite_button) {
			inviteView.listener.onAcceptClicked();
		} else if (id == R.id.reject_invite_button) {
			inviteView.listener.onRejectClicked();
		}
	}
}
