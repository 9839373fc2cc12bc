/*
 * Hosts a single SocialSyncAdapter per process, created under a lock on the first onCreate, and
 * returns its binder to the sync framework on bind.
 */
package com.jalsalix.social.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SocialSyncService extends Service {

	private final static Object syncAdapterLock = new Object();
	private static SocialSyncAdapter syncAdapter = null;

	@Override
	public void onCreate() {
		synchronized (syncAdapterLock) {
			if (syncAdapter == null) {
				syncAdapter = new SocialSyncAdapter(getApplicationContext(),
						true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}

}
