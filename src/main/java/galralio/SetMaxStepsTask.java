/*
 * Sends steps unchanged through MetricsService.setSteps, and the reply's status goes to
 * ReceiveCallback. A missing service ends in the error that service() already posted.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.services.impl.MetricsService;

/**
 * Writes today's steps to the band.
 * ReceiveCallback reports the band's status.
 */
class SetMaxStepsTask extends SignalRequestTask {
    final int steps;

    SetMaxStepsTask(DeviceConnection connection, ErrorCallback callback, Handler handler, int steps,
            SuccessCallback listener) {
        super(connection, callback, handler, listener);
        this.steps = steps;
    }

    @Override
    public void run() {
        // A null here means the caller has already been told, so run only has to skip the send.
        MetricsService service = service(MetricsService.class);
        if (service != null) {
            service.setSteps(steps, new ReceiveCallback(this));
        }
    }
}
