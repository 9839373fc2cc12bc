/*
 * Same shape as SetFuelTask, but calls MetricsService.setLifetimeFuel. A missing service yields
 * only the error that service() posts, and nothing reaches the band.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.services.impl.MetricsService;

/**
 * Writes the lifetime fuel to the band.
 * ReceiveCallback reports the band's status.
 */
class SetLifetimeFuelTask extends SignalRequestTask {
    final int fuel;

    SetLifetimeFuelTask(DeviceConnection connection, ErrorCallback callback, Handler handler, int fuel,
            SuccessCallback listener) {
        super(connection, callback, handler, listener);
        this.fuel = fuel;
    }

    @Override
    public void run() {
        MetricsService service = service(MetricsService.class);
        if (service != null) {
            // ReceiveCallback gets the whole task, which carries the connection, the handler and
            // both callbacks.
            service.setLifetimeFuel(fuel, new ReceiveCallback(this));
        }
    }
}
