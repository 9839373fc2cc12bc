/*
 * Reads the button's listener at click time, so setListener changes take effect without
 * re-registering; a null listener makes the click do nothing.
 */
package com.jalsalix.fb.ui;

import android.view.View;

/**
 * Forwards clicks on the notification button to its listener.
 */
class NotificationButtonClickListener implements View.OnClickListener {
	final NotificationButton notificationButton;

	NotificationButtonClickListener(NotificationButton notificationButton) {
		this.notificationButton = notificationButton;
	}

	@Override
	public void onClick(View v)  {
		if (notificationButton.listener != null) {
			notificationButton.listener.onNotificationClick();
		}
	}
}
