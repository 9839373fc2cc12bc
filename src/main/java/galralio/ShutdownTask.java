/*
 * Runs on the manager's handler. It unregisters the receiver while context is still set, then
 * drops the manager's references and disposes each cached DeviceConnection. Finally it empties the
 * device cache. Entries of another type are logged and skipped.
 */
package galralio;

class ShutdownTask implements Runnable {
    final DeviceDiscoveryManager manager;

    ShutdownTask(DeviceDiscoveryManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        this.manager.unregisterDeviceReceiver();
        this.manager.context = null;
        this.manager.handler = null;
        this.manager.deviceManager = null;
        this.manager.scanListener = null;

        for (int index = 0; index < this.manager.devices.size(); index++) {
            try {
                ((DeviceConnection)this.manager.devices.valueAt(index)).dispose();
            } catch (ClassCastException e) {
                Logger.error(DeviceDiscoveryManager.TAG, "FuelDevice is not a DeviceAdapter", e);
            }
        }
        this.manager.devices.clear();
    }
}
