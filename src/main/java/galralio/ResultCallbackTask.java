/*
 * Wraps a result and its SuccessCallback in a Runnable so onSuccess runs on whatever thread or
 * Handler executes the task. The result may be null, as the set and move-reminder listeners pass.
 */
package galralio;

import com.jalsalix.fuel.device.SuccessCallback;

class ResultCallbackTask implements Runnable {
    final DeviceConnection owner;
    final SuccessCallback callback;
    final Object result;

    ResultCallbackTask(
            DeviceConnection connection,
            SuccessCallback callback,
            Object result) {
        this.owner = connection;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        callback.onSuccess(result);
    }
}
