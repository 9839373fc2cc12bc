/*
 * Requests the band's absolute time from the device management service, with this task as the
 * listener, and turns the RTC reply into counters before delivering it.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.data.RTC;
import com.jalsalix.nikerf.data.listener.RtcListener;
import com.jalsalix.nikerf.services.impl.DeviceManagementService;

/**
 * Reads the band's clock as SyncCounters (see DeviceConnection.toClockCounters).
 */
class GetSyncCountersTask extends SignalRequestTask implements RtcListener {

    GetSyncCountersTask(DeviceConnection connection, ErrorCallback callback, Handler handler, SuccessCallback listener) {
        super(connection, callback, handler, listener);
    }

    @Override
    public void run() {
        DeviceManagementService service = service(DeviceManagementService.class);
        if (service != null) {
            service.getAbsoluteTime(this);
        }
    }

    @Override
    public boolean onReceive(int status, RTC data) {
        // Conversion runs only on a non-null reply; a missing one is delivered as null. The
        // returned boolean is deliver's own answer.
        return deliver(status, data == null ? null : DeviceConnection.toClockCounters(data));
    }
}
