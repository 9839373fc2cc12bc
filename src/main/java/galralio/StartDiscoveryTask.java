/*
 * Records the callback and handler that DeviceDiscoveryReceiver uses to report found devices. It
 * logs each device the manager already knows with its communication state, then starts discovery.
 * The listener is stored even when deviceManager was nulled by ShutdownTask; in that case
 * discovery itself is skipped.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ServiceClient;
import com.jalsalix.nikerf.CommunicationStateListener;
import com.jalsalix.nikerf.NikeDevice;

import java.util.List;

class StartDiscoveryTask implements Runnable {
    final DeviceDiscoveryManager manager;
    final ServiceClient.ClientCallback listener;
    final Handler handler;

    StartDiscoveryTask(DeviceDiscoveryManager manager, ServiceClient.ClientCallback listener, Handler handler) {
        this.manager = manager;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        this.manager.scanListener = this.listener;
        this.manager.scanHandler = this.handler;

        if (this.manager.deviceManager != null) {
            List<NikeDevice> devices = this.manager.deviceManager.getDevices();
            if (devices.size() != 0) {
                Logger.debug(DeviceDiscoveryManager.TAG, "DeviceManager contains " + devices.size() + " known devices");
                for (NikeDevice device : devices) {
                    CommunicationStateListener.CommunicationState cs = device.getCommunicationState();
                    Logger.debug(DeviceDiscoveryManager.TAG, device.getUserToken() + ": " + cs.name());
                }
            }
            this.manager.deviceManager.startDiscovery();
        }
    }
}
