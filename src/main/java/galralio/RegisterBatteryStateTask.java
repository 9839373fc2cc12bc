/*
 * Subscribes a BatteryStateListener to battery-state notifications from the device's
 * CopperheadNotificationService. Each notification with status 0 reaches the caller as a charge
 * percentage posted through the stored Handler.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.services.impl.CopperheadNotificationService;

/**
 * Task to register for battery state notifications through the
 * CopperheadNotificationService.
 *
 */
class RegisterBatteryStateTask implements Runnable {
    final DeviceConnection owner;
    final SuccessCallback listener;
    final Handler handler;

    RegisterBatteryStateTask(DeviceConnection connection, SuccessCallback listener, Handler handler) {
        this.owner = connection;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {

        Logger.debug(DeviceConnection.TAG, "Registering for CopperheadNotificationService battery state notifications");

        CopperheadNotificationService ms = (CopperheadNotificationService) owner.device.getService(CopperheadNotificationService.class);

        if (ms != null) {
            BatteryStateListener bsl = new BatteryStateListener(this);
            // Subscription comes first, so the mapping below is stored only after
            // subscribeToBatteryState has returned.
            ms.subscribeToBatteryState(bsl);

            //map the listener for unsubscription later
            owner.listeners.put(listener, bsl);
        } else {
            // Without the service there is no error path. The failure is only logged and nothing
            // is mapped, so a later UnregisterBatteryStateTask with this callback finds no entry
            // and logs a warning.
            Logger.warn(DeviceConnection.TAG, "Could not register for CopperheadNotificationService for battery state notifications");
        }
    }
}
