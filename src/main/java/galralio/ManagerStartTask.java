/*
 * Posted by the DeviceDiscoveryManager constructor. It registers the device manager's service
 * factories before the discovery receiver starts turning broadcasts into DeviceConnections.
 */
package galralio;

import com.jalsalix.nikerf.galralio2kit.ServiceFactoryRegistrar;

class ManagerStartTask implements Runnable {
    final DeviceDiscoveryManager manager;

    ManagerStartTask(DeviceDiscoveryManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        ServiceFactoryRegistrar.registerServices(this.manager.deviceManager);
        this.manager.registerDeviceReceiver();
    }
}
