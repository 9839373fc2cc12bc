/*
 * Undoes RegisterBatteryStateTask. It takes the BatteryStateNotificationListener stored under the
 * caller's callback out of the owner's listeners and unsubscribes it from the device's
 * CopperheadNotificationService.
 */
package galralio;

import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.data.listener.BatteryStateNotificationListener;
import com.jalsalix.nikerf.services.impl.CopperheadNotificationService;

class UnregisterBatteryStateTask implements Runnable {

    final DeviceConnection owner;
    final SuccessCallback listener;

    UnregisterBatteryStateTask(DeviceConnection owner, SuccessCallback listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void run() {
        Logger.debug(DeviceConnection.TAG, "Unregistering for CopperheadNotificationService battery state notifications");
        CopperheadNotificationService ms = (CopperheadNotificationService) owner.device.getService(CopperheadNotificationService.class);
        // The entry is removed only when the service is available, so a missing service leaves it
        // mapped.
        if (ms != null) {
            // remove returns the stored listener and drops the entry in one step. A callback with
            // no entry, for example one already unregistered, only produces a warning.
            BatteryStateNotificationListener bnl = (BatteryStateNotificationListener) owner.listeners.remove(listener);
            if (bnl != null) {
                ms.unsubscribeToBatteryState(bnl);
            } else {
                Logger.warn(DeviceConnection.TAG, "Could not find matching BatteryStateNotificationListener");
            }
        } else {
            Logger.warn(DeviceConnection.TAG, "Could not unregister for CopperheadNotificationService for battery state notifications");
        }
    }
}
