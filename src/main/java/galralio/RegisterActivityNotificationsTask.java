/*
 * Subscribes a new ActivityNotificationListener to activity-update notifications from the device's
 * MetricsService. It records the listener under the caller's callback so
 * UnregisterActivityNotificationsTask can find and remove it later.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.services.impl.MetricsService;

class RegisterActivityNotificationsTask implements Runnable {
    final DeviceConnection owner;
    final SuccessCallback listener;
    final Handler handler;

    RegisterActivityNotificationsTask(DeviceConnection connection, SuccessCallback listener, Handler handler) {
        this.owner = connection;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        Logger.debug(DeviceConnection.TAG, "Registering for activity notifications");
        MetricsService ms = (MetricsService) owner.device.getService(MetricsService.class);
        if (ms != null) {
            ActivityNotificationListener anl = new ActivityNotificationListener(this);
            // The entry is stored before registering. Its key is the caller's callback, which is
            // the only way the unregister task finds this listener.
            owner.listeners.put(listener, anl);
            ms.registerForNotifications(NikeConstants.NotificationType.ActivityUpdate, anl);
        } else {
            // This task has no error callback, so an unavailable service is only logged. Nothing
            // is mapped, and the caller receives nothing.
            Logger.warn(DeviceConnection.TAG, "Could not register for activity notifications");
        }
    }
}
