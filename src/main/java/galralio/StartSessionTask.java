/*
 * Only send is overridden: it asks MetricsService to start an activity session with a byte
 * argument of 0, and passes this task as the listener for the reply.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.services.impl.MetricsService;

/**
 * Starts a session on the band, with no session tag.
 */
class StartSessionTask extends GetSessionTask {

    StartSessionTask(DeviceConnection connection, SuccessCallback listener, Handler handler, ErrorCallback callback) {
        super(connection, listener, handler, callback);
    }

    @Override
    void send(MetricsService service) {
        service.startActivitySession((byte) 0, this);
    }
}
