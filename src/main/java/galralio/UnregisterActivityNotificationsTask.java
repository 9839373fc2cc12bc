/*
 * Undoes RegisterActivityNotificationsTask. It removes the listener stored under the caller's
 * callback from the owner's listeners and unregisters it from activity-update notifications on the
 * MetricsService.
 */
package galralio;

import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.data.listener.MetricsListener;
import com.jalsalix.nikerf.services.impl.MetricsService;

class UnregisterActivityNotificationsTask implements Runnable {

    final DeviceConnection owner;
    final SuccessCallback listener;

    UnregisterActivityNotificationsTask(DeviceConnection owner, SuccessCallback listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void run() {
        Logger.debug(DeviceConnection.TAG, "Unregistering for activity notifications");
        MetricsService ms = (MetricsService) owner.device.getService(MetricsService.class);
        // The mapping is touched only when the service is available. If the service is missing,
        // the entry stays in listeners.
        if (ms != null) {
            // remove both drops the entry and returns it. No entry means this callback was never
            // registered here or was already removed, and that case is only logged.
            MetricsListener anl = (MetricsListener) owner.listeners.remove(listener);
            if (anl != null) {
                ms.unregisterForNotifications(NikeConstants.NotificationType.ActivityUpdate, anl);
            } else {
                Logger.warn(DeviceConnection.TAG, "Could not find matching MetricsListener");
            }
        } else {
            Logger.warn(DeviceConnection.TAG, "Could not unregister for activity notifications");
        }
    }
}
