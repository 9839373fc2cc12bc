/*
 * Produces a MetricsService on the device's command-response link, which the base factory reuses
 * from the device or creates through the given LinkFactory.
 */
package com.jalsalix.nikerf.services.factory.impl;

import com.jalsalix.nikerf.link.NikeLogicalLink;
import com.jalsalix.nikerf.services.NikeService;
import com.jalsalix.nikerf.services.factory.CommandResponseServiceFactory;
import com.jalsalix.nikerf.services.factory.LinkFactory;
import com.jalsalix.nikerf.services.impl.MetricsService;

/**
 * Metrics Factory producing Metrics Service
 */
public class MetricsServiceFactory extends CommandResponseServiceFactory {

    public MetricsServiceFactory(LinkFactory linkFactory){
        super(linkFactory);
    }

    @Override
    protected NikeService createNewCommandResponseService(NikeLogicalLink link) {
        return new MetricsService(link);
    }

}
