/*
 * Starts a connection attempt based on the owner's current state and leaves the actual connect
 * call to ConnectDeviceTask on the main Handler.
 */
package galralio;

class ConnectTask implements Runnable {
    final DeviceConnection owner;

    ConnectTask(DeviceConnection connection) {
        this.owner = connection;
    }

    @Override
    public void run() {
        // States -1 and 0 first register the state receiver, then take the same connect path as
        // state 1. Every other state is logged and ignored.
        switch (owner.state) {
            case -1:
            case 0:
                owner.registerStateReceiver();
                // falls through to connect
            case 1:
                owner.mainHandler.post(new ConnectDeviceTask(this));
                break;
            default:
                Logger.warn(DeviceConnection.TAG, "Connect requested but in state: " + DeviceConnection.stateName(owner.state));
                break;
        }
    }
}
