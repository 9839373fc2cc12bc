package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.services.impl.UserSettingsService;

/**
 * Switches the band's clock between 24-hour and 12-hour display; enabled must not be null.
 * ReceiveCallback reports the band's status.
 */
class SetShowTimeTask extends SignalRequestTask {
    final Boolean enabled;

    SetShowTimeTask(DeviceConnection connection, ErrorCallback callback, Handler handler, Boolean enabled,
            SuccessCallback listener) {
        super(connection, callback, handler, listener);
        this.enabled = enabled;
    }

    @Override
    public void run() {
        UserSettingsService service = service(UserSettingsService.class);
        if (service != null) {
            service.set24HourMode(enabled, new ReceiveCallback(this));
        }
    }
}
