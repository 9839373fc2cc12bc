/*
 * Asks the user settings service for the temporary goal, with this task as its listener, and
 * passes the number through deliver.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.data.IntegerKeyValuePair;
import com.jalsalix.nikerf.data.listener.IntegerListener;
import com.jalsalix.nikerf.services.impl.UserSettingsService;

/**
 * Reads the band's temporary goal; 0 means none is set.
 */
class GetTempGoalTask extends SignalRequestTask implements IntegerListener {

    GetTempGoalTask(DeviceConnection connection, ErrorCallback callback, Handler handler, SuccessCallback listener) {
        super(connection, callback, handler, listener);
    }

    @Override
    public void run() {
        UserSettingsService service = service(UserSettingsService.class);
        // A failed lookup means nothing is sent.
        if (service != null) {
            service.getTempGoal(this);
        }
    }

    @Override
    public boolean onReceive(int status, IntegerKeyValuePair data) {
        // A missing reply is delivered as null, distinct from 0, which means the band has no
        // temporary goal set.
        return deliver(status, data == null ? null : data.value);
    }
}
