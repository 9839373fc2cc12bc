/*
 * Registers a SessionNotificationListener for session-update notifications on the device's
 * MetricsService. It stores the listener in the owner's listeners, keyed by the caller's callback.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.services.impl.MetricsService;

/**
 * Task to register for session state notifications.
 *
 */
class RegisterSessionNotificationsTask implements Runnable {
    final DeviceConnection owner;
    final SuccessCallback listener;
    final Handler handler;

    RegisterSessionNotificationsTask(DeviceConnection connection, SuccessCallback listener, Handler handler) {
        this.owner = connection;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        Logger.debug(DeviceConnection.TAG, "Registering for SessionNotificationListener for session state notifications");
        MetricsService ms = (MetricsService) owner.device.getService(MetricsService.class);
        if (ms != null) {
            SessionNotificationListener sl = new SessionNotificationListener(this);

            // Registration comes before storing the mapping, so the entry exists only once
            // registerForNotifications has returned without throwing.
            ms.registerForNotifications(NikeConstants.NotificationType.SessionUpdate, sl);
            owner.listeners.put(listener, sl);
        } else {
            // Failure to get the service is only logged. Nothing is mapped, and the caller's
            // callback is never told.
            Logger.warn(DeviceConnection.TAG, "Could not register for SessionNotificationListener for session state notifications");
        }
    }
}
