/*
 * Wraps the caller's listener for a time zone write. When the band reports result 0, it stores the
 * seconds in the link's coder. It then forwards the result code unchanged.
 */
package com.jalsalix.nikerf.services.impl;

import com.jalsalix.nikerf.data.listener.BundleDataSignalListener;

class TimeZoneSetListener extends BundleDataSignalListener {
	final UserSettingsService service;
	private BundleDataSignalListener listener;
	private int seconds;
	public TimeZoneSetListener(UserSettingsService service, BundleDataSignalListener listener, int seconds) {
		this.service = service;
		this.listener = listener;
		this.seconds = seconds;
	}
	@Override
	public void onReceive(int result) {
		// The coder changes only after a successful write, so a failed set leaves its earlier
		// offset in place.
		if (result == 0) {
			service.mLink.getCoder().setTimeZoneSecondsWestOfGmt(seconds);
		}
		listener.onReceive(result);
	}
}
