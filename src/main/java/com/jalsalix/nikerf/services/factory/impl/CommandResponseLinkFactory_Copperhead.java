/*
 * Builds the Copperhead command-response link, but only for a device that reports the Copperhead
 * service UUID. It fills a Bundle with the link class, notification router, command and response
 * characteristic UUIDs, protocol coder and authentication handler, then passes it to
 * NikeLogicalLink.create; any other device gets a warning and null.
 */
package com.jalsalix.nikerf.services.factory.impl;

import android.os.Bundle;
import android.os.ParcelUuid;

import com.jalsalix.nikerf.NikeBLEDevice;
import com.jalsalix.nikerf.NikeDevice;
import com.jalsalix.nikerf.galralio2kit.NikeGalraLio2NotificationRouter;
import com.jalsalix.nikerf.link.NikeLogicalLink;
import com.jalsalix.nikerf.link.NikeLogicalLink_CommandResponse_BLE;
import com.jalsalix.nikerf.protocol.impl.CopperheadAuthenticationHandler;
import com.jalsalix.nikerf.protocol.impl.NikeProtocolCoder_Copperhead;
import com.jalsalix.nikerf.services.factory.LinkFactory;
import com.jalsalix.nikerf.util.LogManager;

import java.util.UUID;

/**
* This is the Command-Response link factory for Copperhead
 */
public class CommandResponseLinkFactory_Copperhead implements LinkFactory{
    private static final String TAG = "CommandResponseLinkFactory_Copperhead";
    private static final String ZONE = "LogicalLink";
    private final static ParcelUuid COPPERHEAD_CMD_UUID = ParcelUuid.fromString("c7d25540-31dd-11e2-81c1-0800200c9a66");
    private final static UUID COPPERHEAD_SERVICE_UUID = UUID.fromString("83cdc410-31dd-11e2-81c1-0800200c9a66");
    private final static ParcelUuid COPPERHEAD_RSP_UUID = ParcelUuid.fromString("d36f33f0-31dd-11e2-81c1-0800200c9a66");


    @Override
    public NikeLogicalLink create(NikeDevice device) {
        Bundle config = new Bundle();
        boolean valid = false;
        // This check is the only gate; when it fails the bundle is left empty and is never used.
        if (device.hasServiceUUID(COPPERHEAD_SERVICE_UUID)) {
            LogManager.logD(ZONE, TAG, "Creating new Copperhead command-response link");
            valid = true;
            // These key strings must match what the link code reads; DeviceInfoServiceFactory uses
            // the same literals for the class, router and coder keys.
            config.putString("LogicalLinkConfigKey_Class", NikeLogicalLink_CommandResponse_BLE.class.getName());
            config.putString("NikeNotifcationRouterKey_Class", NikeGalraLio2NotificationRouter.class.getName());
            // The characteristic UUIDs are stored as ParcelUuid so the Bundle can hold them as
            // Parcelables.
            config.putParcelable("LogicalLinkConfigKey_CmdUUID", COPPERHEAD_CMD_UUID);
            config.putParcelable("LogicalLinkConfigKey_RspUUID", COPPERHEAD_RSP_UUID);
            config.putString("ProtocolCoderConfigKey_Class", NikeProtocolCoder_Copperhead.class.getName());
            config.putString("LogicalLinkConfigKey_AuthHandler", CopperheadAuthenticationHandler.class.getName());
        }

        NikeLogicalLink link = null;
        if (valid) {
            // The result of create is returned unchecked, so a null here reaches the caller, which
            // logs and gives up.
            link = NikeLogicalLink.create(device, config);
        } else {
            LogManager.logW("Device" , NikeBLEDevice.TAG, "unable to find link");
        }

        return link;
    }
}
