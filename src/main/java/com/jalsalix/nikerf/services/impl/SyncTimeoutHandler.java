/*
 * Runs on the looper it is given, receives the sync timeout that CopperheadDataStoreService posts,
 * and responds by cancelling that service's sync.
 */
package com.jalsalix.nikerf.services.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalsalix.nikerf.util.LogManager;

class SyncTimeoutHandler extends Handler {

	final CopperheadDataStoreService service;
	
	SyncTimeoutHandler(CopperheadDataStoreService service, Looper looper) {
		super(looper);
		this.service = service;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// Must equal the service's MSG_SYNC_TIMEOUT. Messages with other what values are ignored.
		case 0: // sync timeout message
			LogManager.logD("Service", CopperheadDataStoreService.TAG, new StringBuffer()
					.append("Sync timeout: Response slave not received in ")
					.append(CopperheadDataStoreService.DEFAULT_SYNC_TIMEOUT)
					.append(" ms. Cancelling sync").toString());
			service.cancelSync(null);
			break;
		}
	}
}
