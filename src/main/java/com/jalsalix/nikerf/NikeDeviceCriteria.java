/*
 * Matches a NikeDevice by device id and by an advertised service UUID; each filter can be set on
 * its own.
 */
package com.jalsalix.nikerf;

import java.util.UUID;

public class NikeDeviceCriteria extends Criteria<NikeDevice> {
    private int mDeviceID = 0;
    private UUID mServiceUuid = null;

    @Override
    public boolean doTest(NikeDevice device) {
        // An id of zero or below, or a null UUID, turns that filter off, so with neither set every
        // device passes.
        return  ((mDeviceID <= 0         || mDeviceID == device.getDeviceId())
            &&   (mServiceUuid == null || device.hasServiceUUID(mServiceUuid)));
    }

    public void setDeviceID(int deviceID) {
        mDeviceID = deviceID;
    }
    public void setServiceUUID(UUID serviceUUID) { mServiceUuid = serviceUUID; }
};
