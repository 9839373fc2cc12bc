/*
 * Overrides only send, calling stopActivitySession with a byte 0 and this task as listener, so the
 * reply is handled the same way as for StartSessionTask.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.services.impl.MetricsService;

/**
 * Stops the session running on the band.
 */
class StopSessionTask extends GetSessionTask {

    StopSessionTask(DeviceConnection connection, SuccessCallback listener, Handler handler, ErrorCallback callback) {
        super(connection, listener, handler, callback);
    }

    @Override
    void send(MetricsService service) {
        service.stopActivitySession((byte) 0, this);
    }
}
