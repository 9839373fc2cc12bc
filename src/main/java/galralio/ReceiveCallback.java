package galralio;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.nikerf.data.listener.BundleDataSignalListener;

/**
 * Posts the outcome of a status-only reply from the device back to the owning task's callbacks
 */
class ReceiveCallback extends BundleDataSignalListener {
    final SignalRequestTask owner;

    ReceiveCallback(SignalRequestTask owner) {
        this.owner = owner;
    }

    /**
     * Called with the status of the request sent to the device.
     * @param status result code, 0 on success
     */
    @Override
    public void onReceive(int status) {
        // Only status 0 counts as success. Every other code becomes the same generic DeviceError,
        // so the status value itself is not passed on.
        if (status == 0) {
            // A status-only reply has no payload, so the success callback receives null.
            DeviceConnection.postResult(this.owner.connection,
                                        this.owner.resultListener,
                                        null,
                                        this.owner.handler);
        } else {
            DeviceConnection.postError(this.owner.connection,
                                       this.owner.callback,
                                       new DeviceError(),
                                       this.owner.handler);
        }
    }
}
