/*
 * Writes the user's handedness to the device through UserSettingsService, mapping the stored
 * integer to the library's enum. SetHandednessListener reports the outcome through the stored
 * Handler.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.services.impl.UserSettingsService;

class SetHandednessTask implements Runnable {
    final DeviceConnection owner;
    final ErrorCallback callback;
    final Handler handler;
    /**
     * Integer code where 0 means LEFT and every other value means RIGHT. It must not be null,
     * because equals is called on it.
     */
    final Integer handedness;
    final SuccessCallback listener;

    SetHandednessTask(DeviceConnection connection, ErrorCallback callback, Handler handler, Integer handedness, SuccessCallback listener) {
        this.owner = connection;
        this.callback = callback;
        this.handler = handler;
        this.handedness = handedness;
        this.listener = listener;
    }

    @Override
    public void run()
    {
        UserSettingsService uss = (UserSettingsService) owner.device.getService(UserSettingsService.class);
        if (uss != null) {
            // Integer.equals compares with a boxed 0. So handedness 0 sends LEFT, while 1, 5 or -1
            // all send RIGHT.
            com.jalsalix.nikerf.NikeConstants.Handedness val = (handedness.equals(0)) ? com.jalsalix.nikerf.NikeConstants.Handedness.LEFT : com.jalsalix.nikerf.NikeConstants.Handedness.RIGHT;
            uss.setUserHandedness(val, new SetHandednessListener(this));
        } else {
            // A missing service means nothing is sent, and the error callback gets a DeviceError
            // naming UserSettingsService.
            owner.postError(callback, new DeviceError("Could not get UserSettingsService"), handler);
        }
    }
}
