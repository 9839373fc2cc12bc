package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.SessionData;
import com.jalsalix.fuel.device.SessionDataListener;
import com.jalsalix.nikerf.data.DataStore;
import com.jalsalix.nikerf.data.DataStoreSync;
import com.jalsalix.nikerf.data.listener.DataStoreListener;
import com.jalsalix.nikerf.services.impl.CopperheadDataStoreService;

/**
 * Syncs the band's records from syncPoint on. Each batch reaches the stream as SessionData, the
 * last one marked enabled; a failed sync ends with onComplete.
 */
class SyncDataTask extends DataStoreListener implements Runnable {
    final DeviceConnection owner;
    final long syncPoint;
    final Handler handler;
    final SessionDataListener stream;

    SyncDataTask(DeviceConnection connection, long syncPoint, Handler handler, SessionDataListener stream) {
        this.owner = connection;
        this.syncPoint = syncPoint;
        this.handler = handler;
        this.stream = stream;
    }

    @Override
    public void run() {
        CopperheadDataStoreService dss =
                (CopperheadDataStoreService) owner.device.getService(CopperheadDataStoreService.class);
        if (dss != null) {
            dss.beginSyncWithSyncMarker(syncPoint, this);
        } else {
            Logger.warn(DeviceConnection.TAG, "Could not get CopperheadDataStoreService");
            handler.post(new Delivery(null));
        }
    }

    /**
     * Only failures arrive here, when the sync could not start.
     */
    @Override
    protected void onDataStore(int status, DataStore dataStore) {
        handler.post(new Delivery(null));
    }

    @Override
    protected void onDataStoreSync(int status, DataStoreSync sync) {
        handler.post(new Delivery(status == 0 ? DeviceConnection.toSyncBatch(sync) : null));
    }

    /**
     * Hands one batch to the stream, or ends it as failed when there is none.
     */
    class Delivery implements Runnable {
        final SessionData batch;

        Delivery(SessionData batch) {
            this.batch = batch;
        }

        @Override
        public void run() {
            if (batch != null) {
                stream.onSessionData(batch);
            } else {
                stream.onComplete();
            }
        }
    }
}
