/*
 * Asks the band's device management service for the stored serial number, with this task receiving
 * the reply, and forwards the reply's string through deliver.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.data.StringKeyValuePair;
import com.jalsalix.nikerf.data.listener.StringListener;
import com.jalsalix.nikerf.services.impl.DeviceManagementService;

/**
 * Reads the serial number the band keeps in its settings.
 */
class GetSerialNumberTask extends SignalRequestTask implements StringListener {

    GetSerialNumberTask(DeviceConnection connection, ErrorCallback callback, Handler handler, SuccessCallback listener) {
        super(connection, callback, handler, listener);
    }

    @Override
    public void run() {
        DeviceManagementService service = service(DeviceManagementService.class);
        // When the service lookup yields null, no request is sent from here.
        if (service != null) {
            service.getSerialNumber(this);
        }
    }

    @Override
    public boolean onReceive(int status, StringKeyValuePair data) {
        // A null pair becomes a null result instead of failing on data.value.
        return deliver(status, data == null ? null : data.value);
    }
}
