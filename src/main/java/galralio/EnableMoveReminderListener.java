/*
 * Reports the result of enabling move reminders. Status 0 posts a null result to the success
 * callback, and any other status posts a DeviceError saying the reminder could not be set.
 */
package galralio;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.nikerf.data.listener.BundleDataSignalListener;

class EnableMoveReminderListener extends BundleDataSignalListener {
    final EnableMoveReminderTask task;

    EnableMoveReminderListener(EnableMoveReminderTask task) {
        this.task = task;
    }

    @Override
    public void onReceive(int status) {
        if (status == 0) {
            task.owner.postResult(task.listener, null, task.handler);
        } else {
            task.owner.postError(task.callback, new DeviceError("Could not set move reminder"), task.handler);
        }
    }
}
