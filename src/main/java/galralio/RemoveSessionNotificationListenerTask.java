/*
 * Undoes a session-notification subscription: run finds the band's MetricsService, takes the
 * DataListener filed under the caller's SuccessCallback out of owner.listeners, and unregisters it
 * for SessionUpdate. The callback serves only as a lookup key and is never called, so both failure
 * paths end in a log warning alone.
 */
package galralio;

import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.data.listener.DataListener;
import com.jalsalix.nikerf.services.impl.MetricsService;

class RemoveSessionNotificationListenerTask implements Runnable {

    final DeviceConnection owner;
    final SuccessCallback listener;

    RemoveSessionNotificationListenerTask(DeviceConnection owner, SuccessCallback listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void run() {
        Logger.debug(DeviceConnection.TAG, "Unregistering for session notifications");
        MetricsService ms = (MetricsService) owner.device.getService(MetricsService.class);
        // Without the service, the listeners entry is left in place, so a later call can still
        // find it.
        if (ms != null) {
            // Removes the entry RegisterSessionNotificationsTask stored under the caller's callback.
            DataListener sl = owner.listeners.remove(listener);
            if (sl != null) {
                ms.unregisterForNotifications(NikeConstants.NotificationType.SessionUpdate, sl);
            } else {
                Logger.warn(DeviceConnection.TAG, "Could not find matching SessionNotificationListener");
            }
        } else {
            Logger.warn(DeviceConnection.TAG, "Could not unregister for session notifications");
        }
    }
}
