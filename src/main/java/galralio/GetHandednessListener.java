/*
 * Reports the handedness read by GetHandednessTask. Status 0 with a value posts the enum's ordinal
 * as an integer result; anything else posts a DeviceError with no message.
 */
package galralio;

import com.jalsalix.fuel.device.DeviceError;

class GetHandednessListener extends com.jalsalix.nikerf.data.listener.HandednessListener {
    final GetHandednessTask task;

    GetHandednessListener(GetHandednessTask task) {
        this.task = task;
    }

    @Override
    public boolean onHandedness(int status, com.jalsalix.nikerf.NikeConstants.Handedness handedness) {
        if (status == 0 && handedness != null) {
            return task.owner.postResult(task.listener, handedness.ordinal(), task.handler);
        } else {
            return task.owner.postError(task.callback, new DeviceError(), task.handler);
        }
    }
}
