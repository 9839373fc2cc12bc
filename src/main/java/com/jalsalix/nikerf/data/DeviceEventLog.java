/*
 * Carries device events under the fixed marker deviceeventlog.
 */
package com.jalsalix.nikerf.data;

import com.jalsalix.nikerf.NikeDeviceEvent;

import java.util.ArrayList;

public class DeviceEventLog extends NikeData {
    /**
     * Null until assigned; the constructor does not create it.
     */
    public ArrayList<NikeDeviceEvent> events;

    /**
     * Constructs a new DeviceEventLog instance.
     */
    public DeviceEventLog() {
        super("deviceeventlog");
    }
}
