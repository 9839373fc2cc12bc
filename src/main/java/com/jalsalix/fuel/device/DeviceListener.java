package com.jalsalix.fuel.device;

/**
 * Interface to listen for device events, called on the handler passed in addListener.
 */
public interface DeviceListener {

    /**
     * Will be called when a scan starts.
     */
    void onScanStarted();

    /**
     * Will be called for each device that matches the supplied token when it is discovered.
     *
     * @param device
     *         The discovered device
     */
    void onDeviceFound(BandConnection device);

    /**
     * Will be called when a device has updated data.
     * @param device
     *          The device with updated data
     * @param timestamp
     *          The timestamp of the update
     *
     */
    void onDeviceUpdate(BandConnection device, long timestamp);

    /**
     * Will be called when a device disconnects.
     * @param device
     *         The disconnecting device
     */
    void onDeviceLost(BandConnection device);

    /**
     * Will be called after a scan is complete.
     */
    void onScanStopped();
}
