/*
 * Produces a DeviceManagementService on the device's command-response link, which the base factory
 * reuses from the device or creates through the LinkFactory passed to this constructor.
 */
package com.jalsalix.nikerf.services.factory.impl;

import com.jalsalix.nikerf.link.NikeLogicalLink;
import com.jalsalix.nikerf.services.NikeService;
import com.jalsalix.nikerf.services.factory.CommandResponseServiceFactory;
import com.jalsalix.nikerf.services.factory.LinkFactory;
import com.jalsalix.nikerf.services.impl.DeviceManagementService;

/**
 * Device Management Factory producing Device Management Service
 */
public class DeviceManagementServiceFactory extends CommandResponseServiceFactory {

    public DeviceManagementServiceFactory(LinkFactory linkFactory){
        super(linkFactory);
    }

    @Override
    protected NikeService createNewCommandResponseService(NikeLogicalLink link) {
        return new DeviceManagementService(link);
    }

}
