/*
 * Requests activity stats from the metrics service, with this task as listener, and converts the
 * reply with DeviceConnection.toFuelStats before delivering it.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.data.ActivityStats;
import com.jalsalix.nikerf.data.listener.ActivityStatsListener;
import com.jalsalix.nikerf.services.impl.MetricsService;

/**
 * Reads today's fuel, calories and steps from the band as DeviceTotals.
 */
class GetTotalsTask extends SignalRequestTask implements ActivityStatsListener {

    /**
     * The listener comes second here and the error callback last; the call below puts them back in
     * the superclass's order.
     */
    GetTotalsTask(DeviceConnection connection, SuccessCallback listener, Handler handler, ErrorCallback callback) {
        super(connection, callback, handler, listener);
    }

    @Override
    public void run() {
        MetricsService service = service(MetricsService.class);
        if (service != null) {
            service.getActivityStats(this);
        }
    }

    @Override
    public boolean onReceive(int status, ActivityStats stats) {
        // A null stats object skips conversion and is delivered as null.
        return deliver(status, stats == null ? null : DeviceConnection.toFuelStats(stats));
    }
}
