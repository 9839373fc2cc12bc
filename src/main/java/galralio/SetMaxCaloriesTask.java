/*
 * Sends calories unchanged through MetricsService.setCalories. If the band has no MetricsService,
 * service() posts a DeviceError naming it to callback on handler, and run returns without sending.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.services.impl.MetricsService;

/**
 * Writes today's calories to the band.
 * ReceiveCallback reports the band's status.
 */
class SetMaxCaloriesTask extends SignalRequestTask {
    /**
     * Stored as given; negative values are not rejected here.
     */
    final int calories;

    SetMaxCaloriesTask(DeviceConnection connection, ErrorCallback callback, Handler handler, int calories,
            SuccessCallback listener) {
        super(connection, callback, handler, listener);
        this.calories = calories;
    }

    @Override
    public void run() {
        MetricsService service = service(MetricsService.class);
        if (service != null) {
            service.setCalories(calories, new ReceiveCallback(this));
        }
    }
}
