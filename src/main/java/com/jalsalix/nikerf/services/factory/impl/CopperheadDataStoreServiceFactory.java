/*
 * Produces a CopperheadDataStoreService on the device's command-response link, which the base
 * factory finds on the device or gets from the LinkFactory passed to this constructor.
 */
package com.jalsalix.nikerf.services.factory.impl;

import com.jalsalix.nikerf.link.NikeLogicalLink;
import com.jalsalix.nikerf.services.NikeService;
import com.jalsalix.nikerf.services.factory.CommandResponseServiceFactory;
import com.jalsalix.nikerf.services.factory.LinkFactory;
import com.jalsalix.nikerf.services.impl.CopperheadDataStoreService;

public class CopperheadDataStoreServiceFactory extends CommandResponseServiceFactory {

    public CopperheadDataStoreServiceFactory(LinkFactory linkFactory){
        super(linkFactory);
    }

    @Override
    protected NikeService createNewCommandResponseService(NikeLogicalLink link) {
        return new CopperheadDataStoreService(link);
    }

}
