package com.jalsalix.fuel.device;

import android.os.Handler;

/**
 * Interface for remote binding on the device service.
 */
public interface ServiceClient {
    /**
     * Callback when device is connected.
     */
    public interface ClientCallback {
        public void onConnection(BandConnection device);
    }

    /**
     * Connect to the service.
     * @param callback the callback to be called with connected devices
     */
    public void connect(ClientCallback callback);

    /**
     * Connect to the service. Callback will be posted to the specified handler.
     */
    public void connect(ClientCallback callback, Handler handler);

    /**
     * Disconnect from the service.
     */
    public void disconnect();
}
