/*
 * Queries the user settings service for the clock format flag, with this task as its listener, and
 * forwards the flag through deliver.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.data.BooleanKeyValuePair;
import com.jalsalix.nikerf.data.listener.BooleanListener;
import com.jalsalix.nikerf.services.impl.UserSettingsService;

/**
 * Reads whether the band shows its clock in 24-hour format.
 */
class GetShowTimeTask extends SignalRequestTask implements BooleanListener {

    GetShowTimeTask(DeviceConnection connection, ErrorCallback callback, Handler handler, SuccessCallback listener) {
        super(connection, callback, handler, listener);
    }

    @Override
    public void run() {
        UserSettingsService service = service(UserSettingsService.class);
        // No service means no request goes out.
        if (service != null) {
            service.get24HourMode(this);
        }
    }

    @Override
    public boolean onReceive(int status, BooleanKeyValuePair data) {
        // A missing reply is delivered as null, which callers must tell apart from false, the
        // 12-hour answer.
        return deliver(status, data == null ? null : data.value);
    }
}
