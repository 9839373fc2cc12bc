/*
 * Requests the current move-reminder settings from the device's MetricsService.
 * GetMoveReminderListener delivers the reply through the stored Handler.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.services.impl.MetricsService;

class GetMoveReminderTask implements Runnable {
    final DeviceConnection owner;
    final ErrorCallback callback;
    final Handler handler;
    final SuccessCallback listener;

    GetMoveReminderTask(DeviceConnection connection, ErrorCallback callback, Handler handler, SuccessCallback listener) {
        this.owner = connection;
        this.callback = callback;
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void run()
    {
        MetricsService ms = (MetricsService) owner.device.getService(MetricsService.class);
        // When the service is unavailable, the error callback is posted immediately and nothing is
        // sent to the device.
        if (ms != null) {
            ms.getMoveReminder(new GetMoveReminderListener(this));
        } else {
            owner.postError(callback, new DeviceError("Could not get UserSettingsService"), handler);
        }
    }
}
