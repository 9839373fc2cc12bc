/*
 * Reads today's daily goal from the device's UserSettingsService, posting an error when the
 * service is absent. The DailyGoalListener it creates posts kvp.value to resultListener on status
 * 0 with non-null data. Any other reply posts a DeviceError through the fetcher's callback and
 * handler.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.services.impl.UserSettingsService;

class DailyGoalFetcher implements Runnable {
    final DeviceConnection owner;
    final ErrorCallback callback;
    final Handler handler;
    final SuccessCallback resultListener;

    DailyGoalFetcher(DeviceConnection owner, ErrorCallback callback, Handler handler, SuccessCallback resultListener) {
        this.owner = owner;
        this.callback = callback;
        this.handler = handler;
        this.resultListener = resultListener;
    }

    @Override
    public void run() {
        UserSettingsService service = (UserSettingsService) this.owner.device.getService(UserSettingsService.class);
        DailyGoalListener listener;
        if (service == null) {
            DeviceConnection.postError(this.owner,
                                            this.callback,
                                            new DeviceError("Could not get UserSettingsService"),
                                            handler);
        } else {
            listener = new DailyGoalListener(this);
            service.getDailyGoalToday(listener);
        }
    }
}
