/*
 * Second step of a connect request. It runs on the owner's main Handler and asks the device
 * manager, when one exists, to connect the owner's device.
 */
package galralio;

class ConnectDeviceTask implements Runnable {
    final ConnectTask task;

    ConnectDeviceTask(ConnectTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.owner.deviceManager != null) {
            task.owner.deviceManager.connectDevice(task.owner.device, true);
        }
    }
}
