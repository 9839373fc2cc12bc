/*
 * Sends the lifetime-fuel request to the band's metrics service with this task as listener, and
 * passes the reply's value on through deliver.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.data.IntegerKeyValuePair;
import com.jalsalix.nikerf.data.listener.IntegerListener;
import com.jalsalix.nikerf.services.impl.MetricsService;

/**
 * Reads the band's lifetime fuel.
 */
class GetLifetimeFuelTask extends SignalRequestTask implements IntegerListener {

    GetLifetimeFuelTask(DeviceConnection connection, ErrorCallback callback, Handler handler, SuccessCallback listener) {
        super(connection, callback, handler, listener);
    }

    @Override
    public void run() {
        MetricsService service = service(MetricsService.class);
        if (service != null) {
            service.getLifetimeFuel(this);
        }
    }

    @Override
    public boolean onReceive(int status, IntegerKeyValuePair data) {
        // A missing reply is passed on as null rather than a number; onReceive returns deliver's
        // result to the service.
        return deliver(status, data == null ? null : data.value);
    }
}
