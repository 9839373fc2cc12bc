/*
 * Sends counters to DeviceManagementService.setAbsoluteTime in the order lifetimeFuel, negated
 * steps, calories, with this task as the RtcListener. Its own onReceive, not ReceiveCallback,
 * handles the reply.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.fuel.device.SyncCounters;
import com.jalsalix.nikerf.data.RTC;
import com.jalsalix.nikerf.data.listener.RtcListener;
import com.jalsalix.nikerf.services.impl.DeviceManagementService;

/**
 * Sets the band's clock from SyncCounters filled as DeviceConnection.toClockCounters reads them.
 * The band counts the UTC offset west of GMT, so its sign is flipped.
 */
class SetSyncCountersTask extends SignalRequestTask implements RtcListener {
    final SyncCounters counters;

    SetSyncCountersTask(DeviceConnection connection, ErrorCallback callback, Handler handler,
            SyncCounters counters, SuccessCallback listener) {
        super(connection, callback, handler, listener);
        this.counters = counters;
    }

    @Override
    public void run() {
        DeviceManagementService service = service(DeviceManagementService.class);
        if (service != null) {
            // The negation turns a counters.steps of 300 into -300; the other two fields go
            // through as given.
            service.setAbsoluteTime(counters.lifetimeFuel, -counters.steps, counters.calories, this);
        }
    }

    @Override
    public boolean onReceive(int status, RTC rtc) {
        if (status == 0) {
            return connection.postResult(resultListener, null, handler);
        }
        return connection.postError(callback, new DeviceError(), handler);
    }
}
