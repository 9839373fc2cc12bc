/*
 * Builds the device info service for BLE devices. The constructor adds one criterion limiting the
 * factory to NikeBLEDevice, and createNewService creates a new BLE logical link configured to read
 * the seven characteristics named by NikeProtocolCoder_BLE_DeviceInfo, adds it to the device and
 * wraps it in a DeviceInfoService. Unlike the command-response factories it does not look for an
 * existing link, and it throws when the link cannot be made instead of returning null.
 */
package com.jalsalix.nikerf.services.factory.impl;

import android.os.Bundle;
import android.os.ParcelUuid;

import com.jalsalix.nikerf.NikeBLEDevice;
import com.jalsalix.nikerf.NikeDevice;
import com.jalsalix.nikerf.NikeDeviceCriteria;
import com.jalsalix.nikerf.NikeException;
import com.jalsalix.nikerf.NikeNotificationRouter;
import com.jalsalix.nikerf.link.NikeLogicalLink;
import com.jalsalix.nikerf.link.NikeLogicalLink_BLE;
import com.jalsalix.nikerf.protocol.impl.NikeProtocolCoder_BLE_DeviceInfo;
import com.jalsalix.nikerf.services.NikeService;
import com.jalsalix.nikerf.services.factory.NikeServiceFactory;
import com.jalsalix.nikerf.services.impl.DeviceInfoService;

/**
 * Factory that produces the Device Info Service for reading a BLE device's device info characteristics
 */
public class DeviceInfoServiceFactory extends NikeServiceFactory{

    public DeviceInfoServiceFactory(){
        // Without this criterion deviceMeetsCriteria would pass any device, since an empty
        // criteria list matches everything.
        NikeDeviceCriteria criteria = new NikeDeviceCriteria();
        criteria.setClassType(NikeBLEDevice.class);
        mCriteria.add(criteria);
    }

    @Override
    protected NikeService createNewService(NikeDevice device) {
        Bundle config = new Bundle();
        config.putString("LogicalLinkConfigKey_Class", NikeLogicalLink_BLE.class.getName());
        config.putString("ProtocolCoderConfigKey_Class", NikeProtocolCoder_BLE_DeviceInfo.class.getName());
        config.putString("NikeNotifcationRouterKey_Class", NikeNotificationRouter.class.getName());
        // The order of these UUIDs is the order the link is given them to read.
        config.putParcelableArray("LogicalLinkConfigKey_UUIDS", new ParcelUuid[]{
                new ParcelUuid(NikeProtocolCoder_BLE_DeviceInfo.MFG_NAME_UUID),
                new ParcelUuid(NikeProtocolCoder_BLE_DeviceInfo.MODEL_NUM_UUID),
                new ParcelUuid(NikeProtocolCoder_BLE_DeviceInfo.FW_REV_UUID),
                new ParcelUuid(NikeProtocolCoder_BLE_DeviceInfo.HW_REV_UUID),
                new ParcelUuid(NikeProtocolCoder_BLE_DeviceInfo.SW_REV_UUID),
                new ParcelUuid(NikeProtocolCoder_BLE_DeviceInfo.SERIAL_NUM_UUID),
                new ParcelUuid(NikeProtocolCoder_BLE_DeviceInfo.SYS_ID_UUID)
        });
        config.putBoolean("LogicalLinkConfigKey_IgnoreInvalidReads", true);

        NikeLogicalLink link = NikeLogicalLink.create(device, config);
        if (link == null) {
            // A failed link stops service creation by exception rather than a null service.
            throw new NikeException("Unable to create BLE service link");
        }
        device.addLogicalLink(link);

        return new DeviceInfoService(link);
    }
}
