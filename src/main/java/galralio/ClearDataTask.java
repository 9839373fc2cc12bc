/*
 * Looks up the band's data store service and asks it to cancel its sync, handing it a
 * ReceiveCallback tied to this task for the reply.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.services.impl.CopperheadDataStoreService;

/**
 * Cancels the sync running on the band. ReceiveCallback reports the band's status.
 */
class ClearDataTask extends SignalRequestTask {

    ClearDataTask(DeviceConnection connection, ErrorCallback callback, Handler handler, SuccessCallback listener) {
        super(connection, callback, handler, listener);
    }

    @Override
    public void run() {
        CopperheadDataStoreService service = service(CopperheadDataStoreService.class);
        // A null lookup sends nothing and creates no callback.
        if (service != null) {
            service.cancelSync(new ReceiveCallback(this));
        }
    }
}
