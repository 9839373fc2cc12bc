/*
 * Finishes authentication after DeviceConnection.onAuthenticated posts it: from AUTHENTICATING it
 * moves the owner to CONNECTED, and from any other state it logs the mismatch and moves to
 * INVALID.
 */
package galralio;

class AuthCompletionTask implements Runnable {
    final DeviceConnection owner;

    AuthCompletionTask(DeviceConnection owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.state == DeviceConnection.STATE_AUTHENTICATING) {
            owner.changeState(DeviceConnection.STATE_CONNECTED);
        } else {
            Logger.warn(DeviceConnection.TAG, "Authentication complete but in state: " +
                    DeviceConnection.stateName(owner.state));
            owner.changeState(DeviceConnection.STATE_INVALID);
        }
    }
}
