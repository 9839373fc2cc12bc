/*
 * Wraps the caller's listener for a DST offset write. When the band reports result 0, it stores
 * the minutes in the link's coder. It then forwards the result code unchanged.
 */
package com.jalsalix.nikerf.services.impl;

import com.jalsalix.nikerf.data.listener.BundleDataSignalListener;

class DstOffsetSetListener extends BundleDataSignalListener {
	final UserSettingsService service;
	private BundleDataSignalListener listener;
	private int minutes;
	public DstOffsetSetListener(UserSettingsService service, BundleDataSignalListener listener, int minutes) {
		this.service = service;
		this.listener = listener;
		this.minutes = minutes;
	}
	@Override
	public void onReceive(int result) {
		// The coder changes only after a successful write, so a failed set leaves its earlier DST
		// minutes in place.
		if (result == 0) {
			service.mLink.getCoder().setDstMinutes(minutes);
		}
		listener.onReceive(result);
	}
}
