/*
 * Receives the calories info-loop setting read by GetCaloriesInfoLoopTask. It forwards the boolean
 * value to the caller's success callback, or a DeviceError with no message, through the task's
 * Handler.
 */
package galralio;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.nikerf.data.BooleanKeyValuePair;

class GetCaloriesInfoLoopListener implements com.jalsalix.nikerf.data.listener.BooleanListener {
    final GetCaloriesInfoLoopTask task;

    GetCaloriesInfoLoopListener(GetCaloriesInfoLoopTask task) {
        this.task = task;
    }

    @Override
    public boolean onReceive(int i, BooleanKeyValuePair nikeData) {
        return handleCaloriesInfoLoopResult(i, nikeData);
    }

    public boolean handleCaloriesInfoLoopResult(int status, BooleanKeyValuePair v) {
        // A null pair counts as failure even with status 0, so v.value is read only when the pair
        // is present.
        if (status == 0 && v != null) {
            return task.owner.postResult(task.listener, v.value, task.handler);
        } else {
            return task.owner.postError(task.callback, new DeviceError(), task.handler);
        }
    }
}
