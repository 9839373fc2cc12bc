/*
 * Requests the user's handedness from the device's UserSettingsService. GetHandednessListener
 * turns the reply into a callback posted on the stored Handler.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.services.impl.UserSettingsService;

class GetHandednessTask implements Runnable {
    final DeviceConnection owner;
    final ErrorCallback callback;
    final Handler handler;
    final SuccessCallback listener;

    GetHandednessTask(DeviceConnection connection, ErrorCallback callback, Handler handler, SuccessCallback listener) {
        this.owner = connection;
        this.callback = callback;
        this.handler = handler;
        this.listener = listener;
    }

    @Override
    public void run()
    {
        UserSettingsService uss = (UserSettingsService) owner.device.getService(UserSettingsService.class);
        // A missing service is reported straight away through the error callback, and no listener
        // is created.
        if (uss != null) {
            uss.getUserHandedness(new GetHandednessListener(this));
        } else {
            owner.postError(callback, new DeviceError("Could not get UserSettingsService"), handler);
        }
    }
}
