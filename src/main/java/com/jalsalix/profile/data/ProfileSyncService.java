/*
 * Builds one ProfileSyncAdapter per process, held in a static field shared by every instance of
 * this service, and hands its binder to each client that binds.
 */
package com.jalsalix.profile.data;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ProfileSyncService extends Service {

    private static ProfileSyncAdapter syncAdapter = null;

    private static final Object lock = new Object();

    public ProfileSyncService() {
    }

    @Override
    public void onCreate() {
        // The lock lets only the first onCreate build the adapter; later instances reuse it.
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new ProfileSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Android calls onCreate before onBind, so the adapter is already set here.
        return syncAdapter.getSyncAdapterBinder();
    }
}
