/*
 * Turns activity-update notifications from the metrics service into results for the caller
 * registered through RegisterActivityNotificationsTask. It reads the caller's callback and Handler
 * from that task.
 */
package galralio;

import com.jalsalix.nikerf.data.SessionRecord;
import com.jalsalix.nikerf.data.listener.MetricsListener;

class ActivityNotificationListener extends MetricsListener {

    final RegisterActivityNotificationsTask task;

    ActivityNotificationListener(RegisterActivityNotificationsTask task) {
        this.task = task;
    }

    @Override
    public boolean onReceive(int status, SessionRecord sessionRecord) {
        // Status 0 converts the record and returns whatever postResult returns. Any other status
        // is only logged and returns true, and the caller is not notified.
        if (status == 0)
            return task.owner.postResult(task.listener, DeviceConnection.toFuelStatsFromSummary(sessionRecord), task.handler);
        else {
            Logger.warn(DeviceConnection.TAG, "Notification listener returned a status of: " + status);
            return true;
        }
    }
}
