/*
 * Acts both as the request and as its reply listener: run sends the request when the service
 * lookup succeeds, and onReceive converts the reply and hands it to deliver.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.data.BundleData;
import com.jalsalix.nikerf.data.listener.BundleDataListener;
import com.jalsalix.nikerf.services.impl.DeviceInfoService;

/**
 * Reads the band's Device Information service into an AuthResult, with the band's user token.
 */
class GetDeviceInfoTask extends SignalRequestTask implements BundleDataListener {

    GetDeviceInfoTask(DeviceConnection connection, ErrorCallback callback, Handler handler, SuccessCallback listener) {
        super(connection, callback, handler, listener);
    }

    @Override
    public void run() {
        DeviceInfoService service = service(DeviceInfoService.class);
        if (service != null) {
            service.getDeviceInfo(this);
        }
    }

    @Override
    public boolean onReceive(int status, BundleData data) {
        // A null bundle is passed on as null; otherwise conversion also needs the connection's
        // device. The boolean from deliver goes back to the service.
        return deliver(status, data == null ? null : DeviceConnection.toDeviceInfo(data, connection.device));
    }
}
