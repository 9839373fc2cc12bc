package galralio;

class DisconnectTask implements Runnable {
    final DeviceConnection owner;

    DisconnectTask(DeviceConnection connection) {
        this.owner = connection;
    }

    @Override
    public void run() {
        // The state receiver reports the disconnect once the device manager has dropped the link.
        if (owner.deviceManager != null) {
            owner.deviceManager.disconnectDevice(owner.device);
        }
    }
}
