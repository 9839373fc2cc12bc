/*
 * Default button listener that ignores clicks until setListener installs a real one.
 */
package com.jalsalix.fb.ui;

class NoOpNotificationListener implements NotificationButton.NotificationButtonListener {
	final NotificationButton button;

	NoOpNotificationListener(NotificationButton button) {
		this.button = button;
	}

	@Override
	public void onNotificationClick() {
		// left undefined
	}
}
