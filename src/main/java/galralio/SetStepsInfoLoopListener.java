/*
 * Reports the result of a steps info-loop update. Status 0 posts a null result to the success
 * callback, and any other status posts a DeviceError with no message, both through the task's
 * Handler.
 */
package galralio;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.nikerf.data.listener.BundleDataSignalListener;

class SetStepsInfoLoopListener extends BundleDataSignalListener {
    final SetStepsInfoLoopTask task;

    SetStepsInfoLoopListener(SetStepsInfoLoopTask task) {
        this.task = task;
    }

    @Override
    public void onReceive(int status) {
        if (status == 0) {
            task.owner.postResult(task.listener, null, task.handler);
        } else {
            task.owner.postError(task.callback, new DeviceError(), task.handler);
        }
    }
}
