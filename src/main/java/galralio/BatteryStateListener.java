/*
 * Forwards battery-state notifications to the callback stored in the RegisterBatteryStateTask that
 * created this listener. It posts the charge percentage through that task's Handler.
 */
package galralio;

import com.jalsalix.nikerf.data.BatteryStateNotification;
import com.jalsalix.nikerf.data.listener.BatteryStateNotificationListener;

/**
 * Listener for receiving BatteryState notifications.
 *
 */
class BatteryStateListener implements BatteryStateNotificationListener {

    final RegisterBatteryStateTask task;

    BatteryStateListener(RegisterBatteryStateTask task) {
        this.task = task;
    }

    @Override
    public boolean onReceive(int status, BatteryStateNotification nikeData) {
        return handleBatteryState(status, nikeData);
    }

    public boolean handleBatteryState(int status, BatteryStateNotification notification) {
        // Only status 0 posts chargePct to the caller. The warning below is logged for every
        // notification, and the method returns true whatever the status.
        if (status == 0) {
            task.owner.postResult(task.listener, notification.chargePct, task.handler);
        }
        Logger.warn(DeviceConnection.TAG, "Battery State Notification listener returned a status of: "
                + status + " and percent of:  " + notification.chargePct);
        return true;
    }
}
