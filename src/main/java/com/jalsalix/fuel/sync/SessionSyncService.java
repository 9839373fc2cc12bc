/*
 * Hosts the session sync adapter for the sync framework: one static SessionSyncAdapter, built on
 * the first onCreate, is shared by every instance and subclass, and onBind returns its binder.
 */
package com.jalsalix.fuel.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SessionSyncService extends Service {

    private static SessionSyncAdapter syncAdapter = null;

    private static final Object lock = new Object();

    public SessionSyncService() {
    }

    @Override
    public void onCreate() {
        // The lock keeps services created at the same time from building two adapters.
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SessionSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
