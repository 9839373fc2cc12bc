/*
 * Writes marker to the band as its sync marker through CopperheadDataStoreService and reports the
 * outcome on handler. It fetches the service itself instead of extending SignalRequestTask, so run
 * posts the missing-service error on its own. Both listener hooks reduce to one status check, and
 * success carries null.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.data.DataStore;
import com.jalsalix.nikerf.data.DataStoreSync;
import com.jalsalix.nikerf.data.listener.DataStoreListener;
import com.jalsalix.nikerf.services.impl.CopperheadDataStoreService;

/**
 * Sets the band's sync marker (the LSO), where its next sync starts reading.
 */
class SetTimeTask extends DataStoreListener implements Runnable {
    final DeviceConnection owner;
    final ErrorCallback callback;
    final Handler handler;
    /**
     * Passed to setSyncMarker unchanged, much as SyncDataTask passes its syncPoint to
     * beginSyncWithSyncMarker.
     */
    final long marker;
    final SuccessCallback listener;

    SetTimeTask(DeviceConnection connection, ErrorCallback callback, Handler handler, long marker,
            SuccessCallback listener) {
        this.owner = connection;
        this.callback = callback;
        this.handler = handler;
        this.marker = marker;
        this.listener = listener;
    }

    @Override
    public void run() {
        CopperheadDataStoreService dss =
                (CopperheadDataStoreService) owner.device.getService(CopperheadDataStoreService.class);
        if (dss != null) {
            dss.setSyncMarker(marker, this);
        } else {
            owner.postError(callback, new DeviceError("Could not get CopperheadDataStoreService"), handler);
        }
    }

    @Override
    protected void onDataStore(int status, DataStore dataStore) {
        if (status == 0) {
            // What postResult and postError return is dropped, since these hooks return void.
            owner.postResult(listener, null, handler);
        } else {
            owner.postError(callback, new DeviceError(), handler);
        }
    }

    @Override
    protected void onDataStoreSync(int status, DataStoreSync dataStoreSync) {
        // The sync object is discarded; only its status decides the outcome.
        onDataStore(status, null);
    }
}
