package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.services.impl.UserSettingsService;

/**
 * Sets the band's daily goal; the band keeps today's goal as its temporary goal first.
 * ReceiveCallback reports the band's status.
 */
class SetGoalTask extends SignalRequestTask {
    final int goal;

    SetGoalTask(DeviceConnection connection, ErrorCallback callback, Handler handler, int goal,
            SuccessCallback listener) {
        super(connection, callback, handler, listener);
        this.goal = goal;
    }

    @Override
    public void run() {
        UserSettingsService service = service(UserSettingsService.class);
        if (service != null) {
            service.setGoal(goal, new ReceiveCallback(this));
        }
    }
}
