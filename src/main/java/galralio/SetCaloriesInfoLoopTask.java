/*
 * Turns the calories item of the device's info loop on or off through UserSettingsService, passing
 * the stored flag. SetCaloriesInfoLoopListener then posts success with a null result, or a
 * DeviceError, through the stored Handler.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.services.impl.UserSettingsService;

class SetCaloriesInfoLoopTask implements Runnable {
    final DeviceConnection owner;
    final ErrorCallback callback;
    final Handler handler;
    /**
     * Boxed flag passed unchanged to setInfoLoop. The task itself does not check it.
     */
    final Boolean enabled;
    final SuccessCallback listener;

    SetCaloriesInfoLoopTask(
            DeviceConnection connection,
            ErrorCallback callback,
            Handler handler,
            Boolean enabled,
            SuccessCallback listener) {
        this.owner = connection;
        this.callback = callback;
        this.handler = handler;
        this.enabled = enabled;
        this.listener = listener;
    }

    @Override
    public void run() {
        UserSettingsService uss =
                (UserSettingsService) owner.device.getService(UserSettingsService.class);
        // Without the service no request is sent, and the error callback gets a DeviceError naming
        // UserSettingsService.
        if (uss != null) {
            uss.setInfoLoop(NikeConstants.InfoLoopSetting.CALORIES, enabled, new SetCaloriesInfoLoopListener(this));
        } else {
            owner.postError(
                    callback,
                    new DeviceError("Could not get UserSettingsService"),
                    handler);
        }
    }
}
