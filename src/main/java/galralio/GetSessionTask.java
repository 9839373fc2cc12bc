package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.data.Session;
import com.jalsalix.nikerf.data.listener.SessionListener;
import com.jalsalix.nikerf.services.impl.MetricsService;

/**
 * Reads the band's session state. StartSessionTask and StopSessionTask send the other two session
 * commands and answer the same way: the band's Session, or an error.
 */
class GetSessionTask extends SignalRequestTask implements SessionListener {

    GetSessionTask(DeviceConnection connection, SuccessCallback listener, Handler handler, ErrorCallback callback) {
        super(connection, callback, handler, listener);
    }

    @Override
    public void run() {
        MetricsService service = service(MetricsService.class);
        if (service != null) {
            send(service);
        }
    }

    void send(MetricsService service) {
        service.getActivitySessionStats(this);
    }

    @Override
    public boolean onReceive(int status, Session session) {
        return deliver(status, session);
    }
}
