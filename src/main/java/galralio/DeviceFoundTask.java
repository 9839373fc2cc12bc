/*
 * Runs on the scan handler and hands a discovered or already-known connection to the manager's
 * scanListener. The listener is read when the task runs, not when it was posted.
 */
package galralio;

import com.jalsalix.fuel.device.BandConnection;

class DeviceFoundTask implements Runnable {
    final DeviceDiscoveryManager.DeviceDiscoveryReceiver receiver;
    final BandConnection device;

    DeviceFoundTask(DeviceDiscoveryManager.DeviceDiscoveryReceiver receiver, BandConnection device) {
        this.receiver = receiver;
        this.device = device;
    }

    @Override
    public void run() {
        this.receiver.manager.scanListener.onConnection(this.device);
    }
}
