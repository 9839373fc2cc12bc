/*
 * Only the listener stored by the latest StartDiscoveryTask may stop the scan. Any other listener
 * throws on the manager's handler thread. scanListener and scanHandler are left set here.
 */
package galralio;

import com.jalsalix.fuel.device.ServiceClient;

class StopDiscoveryTask implements Runnable {
    final DeviceDiscoveryManager manager;
    final ServiceClient.ClientCallback listener;

    StopDiscoveryTask(DeviceDiscoveryManager manager, ServiceClient.ClientCallback listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (this.manager.scanListener != this.listener) {
            throw new IllegalArgumentException("No scan associated with given listener");
        }
        if (this.manager.deviceManager != null) {
            this.manager.deviceManager.stopDiscovery();
        }
    }
}
