/*
 * Reads through UserSettingsService whether the calories item is enabled in the device's info
 * loop. The asynchronous reply goes to GetCaloriesInfoLoopListener, which posts it to the stored
 * callbacks.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.services.impl.UserSettingsService;

class GetCaloriesInfoLoopTask implements Runnable {
    /**
     * Connection whose device supplies the service and whose postResult and postError deliver the
     * outcome.
     */
    final DeviceConnection owner;
    final ErrorCallback callback;
    final Handler handler;
    final SuccessCallback listener;

    GetCaloriesInfoLoopTask(
            DeviceConnection connection,
            ErrorCallback callback,
            Handler handler,
            SuccessCallback listener) {
        this.owner = connection;
        this.callback = callback;
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void run() {
        UserSettingsService uss =
                (UserSettingsService) owner.device.getService(UserSettingsService.class);
        // Without the service no request is sent, and the error callback gets a DeviceError naming
        // UserSettingsService.
        if (uss != null) {
            uss.getInfoLoop(NikeConstants.InfoLoopSetting.CALORIES, new GetCaloriesInfoLoopListener(this));
        } else {
            owner.postError(
                    callback,
                    new DeviceError("Could not get UserSettingsService"),
                    handler);
        }
    }
}
