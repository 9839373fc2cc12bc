/*
 * Receives the steps info-loop setting read by GetStepsInfoLoopTask. It forwards the boolean value
 * to the caller's success callback, or a DeviceError with no message, through the task's Handler.
 */
package galralio;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.nikerf.data.BooleanKeyValuePair;

class GetStepsInfoLoopListener implements com.jalsalix.nikerf.data.listener.BooleanListener {
    final GetStepsInfoLoopTask task;

    GetStepsInfoLoopListener(GetStepsInfoLoopTask task) {
        this.task = task;
    }

    @Override
    public boolean onReceive(int i, BooleanKeyValuePair nikeData) {
        return handleStepsInfoLoopResult(i, nikeData);
    }

    public boolean handleStepsInfoLoopResult(int status, BooleanKeyValuePair v) {
        // A null pair counts as failure even with status 0, so v.value is read only when the pair
        // is present.
        if (status == 0 && v != null) {
            return task.owner.postResult(task.listener, v.value, task.handler);
        } else {
            return task.owner.postError(task.callback, new DeviceError(), task.handler);
        }
    }
}
