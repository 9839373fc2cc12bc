package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.services.impl.UserSettingsService;

/**
 * Writes the key derived from the band's DIN as its BLE authentication key, so the band is
 * authenticated with it from then on. ReceiveCallback reports the band's status.
 */
class UpdateFirmwareTask extends SignalRequestTask {
    final String din;

    UpdateFirmwareTask(DeviceConnection connection, ErrorCallback callback, Handler handler, String din,
            SuccessCallback listener) {
        super(connection, callback, handler, listener);
        this.din = din;
    }

    @Override
    public void run() {
        UserSettingsService service = service(UserSettingsService.class);
        if (service != null) {
            service.setBleAuthenticationKey(DeviceConnection.deriveKey(din), new ReceiveCallback(this));
        }
    }
}
