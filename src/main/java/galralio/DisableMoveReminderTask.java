/*
 * Asks the device's MetricsService to disable move reminders. DisableMoveReminderListener reports
 * the outcome to the stored callbacks through the stored Handler.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.services.impl.MetricsService;

class DisableMoveReminderTask implements Runnable {
    final DeviceConnection owner;
    final ErrorCallback callback;
    final Handler handler;
    final SuccessCallback listener;

    DisableMoveReminderTask(DeviceConnection owner, ErrorCallback callback,
                            Handler handler, SuccessCallback listener) {
        this.owner = owner;
        this.callback = callback;
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void run() {
        // getService may return null. In that case the error callback is posted at once, and no
        // listener is created or request sent.
        MetricsService ms = (MetricsService) owner.device.getService(MetricsService.class);
        if (ms != null)
        {
            ms.setMoveReminderDisabled(new DisableMoveReminderListener(this));
        } else {
            owner.postError(callback, new DeviceError("Could not get MetricsService"), handler);
        }
    }
}
