/*
 * Wraps a DeviceError and its ErrorCallback in a Runnable. The call to onError happens on whatever
 * thread or Handler runs the task.
 */
package galralio;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

class ErrorCallbackTask implements Runnable {
    final DeviceConnection owner;
    final ErrorCallback callback;
    final DeviceError error;

    ErrorCallbackTask(
            DeviceConnection connection,
            ErrorCallback callback,
            DeviceError error) {
        this.owner = connection;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public void run() {
        callback.onError(error);
    }
}
