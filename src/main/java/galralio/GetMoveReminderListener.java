/*
 * Turns the MoveReminder read by GetMoveReminderTask into the object built by
 * DeviceConnection.toReminderSettings and posts it to the caller's success callback.
 */
package galralio;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.nikerf.data.MoveReminder;

class GetMoveReminderListener implements com.jalsalix.nikerf.data.listener.MoveReminderListener {
    final GetMoveReminderTask task;

    GetMoveReminderListener(GetMoveReminderTask task) {
        this.task = task;
    }

    @Override
    public boolean onReceive(int status, MoveReminder nikeData) {
        return handleMoveReminder(status, nikeData);
    }

    public boolean handleMoveReminder(int status, MoveReminder m) {
        // A nonzero status or a null reminder is logged with the status and reported as a
        // DeviceError with no message.
        if (status == 0 && m != null) {
            return task.owner.postResult(task.listener, DeviceConnection.toReminderSettings(m), task.handler);
        } else {
            Logger.warn(DeviceConnection.TAG, "MoveReminder listener returned a status of: " + status);
            return task.owner.postError(task.callback, new DeviceError(), task.handler);
        }
    }
}
