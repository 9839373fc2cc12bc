/*
 * Hands goal unchanged to UserSettingsService.setTempGoal, while the daily goal goes through
 * SetGoalTask. Without the service, service() posts an error and nothing is sent.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.services.impl.UserSettingsService;

/**
 * Sets the band's temporary goal.
 * ReceiveCallback reports the band's status.
 */
class SetTempGoalTask extends SignalRequestTask {
    /**
     * Not range-checked; any int goal is sent.
     */
    final int goal;

    SetTempGoalTask(DeviceConnection connection, ErrorCallback callback, Handler handler, int goal,
            SuccessCallback listener) {
        super(connection, callback, handler, listener);
        this.goal = goal;
    }

    @Override
    public void run() {
        UserSettingsService service = service(UserSettingsService.class);
        if (service != null) {
            service.setTempGoal(goal, new ReceiveCallback(this));
        }
    }
}
