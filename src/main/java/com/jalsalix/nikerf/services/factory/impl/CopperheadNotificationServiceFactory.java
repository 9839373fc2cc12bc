/*
 * Produces a CopperheadNotificationService on the device's command-response link; the base factory
 * finds that link on the device or builds it with the LinkFactory given here.
 */
package com.jalsalix.nikerf.services.factory.impl;

import com.jalsalix.nikerf.link.NikeLogicalLink;
import com.jalsalix.nikerf.services.NikeService;
import com.jalsalix.nikerf.services.factory.CommandResponseServiceFactory;
import com.jalsalix.nikerf.services.factory.LinkFactory;
import com.jalsalix.nikerf.services.impl.CopperheadNotificationService;

/**
 * Notification Factory producing Copperhead Notification Service
 */
public class CopperheadNotificationServiceFactory extends CommandResponseServiceFactory {

    public CopperheadNotificationServiceFactory(LinkFactory linkFactory){
        super(linkFactory);
    }

    @Override
    protected NikeService createNewCommandResponseService(NikeLogicalLink link) {
        // Runs only after a link has been found or created, so link is not null here.
        return new CopperheadNotificationService(link);
    }

}
