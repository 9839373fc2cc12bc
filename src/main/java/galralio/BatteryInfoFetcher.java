/*
 * Reads the band's battery charge on the caller's handler thread. When DeviceManagementService is
 * missing, the error posts immediately; otherwise a BatteryInfoListener holding this fetcher later
 * posts state.chargePct to resultListener. A nonzero status or null state posts a DeviceError
 * instead.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.services.impl.DeviceManagementService;

class BatteryInfoFetcher implements Runnable {
    final DeviceConnection owner;
    final ErrorCallback callback;
    final Handler handler;
    final SuccessCallback resultListener;

    BatteryInfoFetcher(DeviceConnection owner, ErrorCallback callback, Handler handler, SuccessCallback resultListener) {
        this.owner = owner;
        this.callback = callback;
        this.handler = handler;
        this.resultListener = resultListener;
    }

    @Override
    public void run() {
        // getService returns null when the device offers no such service, which this run reports
        // as an error rather than throwing.
        DeviceManagementService service = (DeviceManagementService) this.owner.device.getService(DeviceManagementService.class);
        BatteryInfoListener listener;
        if (service == null) {
            DeviceConnection.postError(this.owner,
                                            this.callback,
                                            new DeviceError("Could not get DeviceManagementService"),
                                            this.handler);
        } else {
            listener = new BatteryInfoListener(this);
            service.getBatteryInformation(listener);
        }
    }
}
