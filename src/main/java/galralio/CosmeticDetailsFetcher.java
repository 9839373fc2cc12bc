/*
 * Looks up DeviceManagementService on the owner's device and posts an error through
 * DeviceConnection.postError when it is absent. Otherwise it requests the hardware details with a
 * CosmeticDetailsListener that reads owner, callbacks and handler from this fetcher. On status 0
 * with non-null hardware, that listener posts hw.bandColor to resultListener; anything else posts
 * a DeviceError.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.services.impl.DeviceManagementService;

/**
 * Fetch the cosmetic details from the device
 */
class CosmeticDetailsFetcher implements Runnable {
    final DeviceConnection owner;
    final ErrorCallback callback;
    final Handler handler;
    final SuccessCallback resultListener;

    CosmeticDetailsFetcher(DeviceConnection owner, ErrorCallback callback, Handler handler, SuccessCallback resultListener) {
        this.owner = owner;
        this.callback = callback;
        this.handler = handler;
        this.resultListener = resultListener;
    }

    @Override
    public void run() {
        DeviceManagementService service = (DeviceManagementService) this.owner.device.getService(DeviceManagementService.class);
        CosmeticDetailsListener listener;
        if (service == null) {
            DeviceConnection.postError(this.owner,
                                            this.callback,
                                            new DeviceError("Could not get DeviceManagementService"),
                                            handler);
        } else {
            listener = new CosmeticDetailsListener(this);
            service.getCosmeticDetails(listener);
        }
    }
}
