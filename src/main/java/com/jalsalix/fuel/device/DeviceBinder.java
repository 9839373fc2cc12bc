package com.jalsalix.fuel.device;

import android.os.Handler;
import android.os.IBinder;

import java.util.Map;

/**
 * In DeviceService each call is posted to the worker thread and returns at once. Results arrive on
 * the handlers given.
 */
public interface DeviceBinder extends IBinder {

    /**
     * Stop a currently running scan.
     */
    public void stopScan();

    /**
     * Remove a listener that is currently listening to events.
     * @param listener
     *         the interface to remove.
     */
    void removeListener(DeviceListener listener);

    /**
     * Add a listener to respond to device events.
     * @param listener
     *         the interface to respond to device events.
     * @param responseHandler
     *          the handler to execute the callback on.
     */
    void addListener(DeviceListener listener,
            Handler responseHandler);

    /**
     * Reports current device sessions through callback on responseHandler. Outside CONNECTED and
     * CONNECTING the empty report is sent instead.
     */
    public void getConnectedDevices(SuccessCallback<Map<BandConnection, Long>> callback,
            ErrorCallback errorCallback, Handler responseHandler);

    /**
     * Start a scan for devices, all connected devices must match this token.
     * Starting a currently running scan will not stop it, but will reset the 10 second scan timeout.
     * @param token
     *         the token which all discovered devices must have
     */
    public void startScan(byte[] token);
}
