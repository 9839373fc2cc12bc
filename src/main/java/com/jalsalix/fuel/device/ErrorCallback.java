package com.jalsalix.fuel.device;

/**
 * Interface for returning failure results from calls to {@link BandConnection}
 */
public interface ErrorCallback {
    /**
     * Describes the error that was encountered.
     * @param error details of the error that was encountered.
     */
    void onError(DeviceError error);
}
