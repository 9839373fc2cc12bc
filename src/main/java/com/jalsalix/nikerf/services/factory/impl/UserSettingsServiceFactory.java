/*
 * Produces a UserSettingsService on the device's command-response link, which the base factory
 * reuses from the device or creates through the LinkFactory supplied here.
 */
package com.jalsalix.nikerf.services.factory.impl;

import com.jalsalix.nikerf.link.NikeLogicalLink;
import com.jalsalix.nikerf.services.NikeService;
import com.jalsalix.nikerf.services.factory.CommandResponseServiceFactory;
import com.jalsalix.nikerf.services.factory.LinkFactory;
import com.jalsalix.nikerf.services.impl.UserSettingsService;

/**
 * User Settings Factory producing User Settings Service
 */
public class UserSettingsServiceFactory extends CommandResponseServiceFactory {

    public UserSettingsServiceFactory(LinkFactory linkFactory){
        super(linkFactory);
    }

    @Override
    protected NikeService createNewCommandResponseService(NikeLogicalLink link) {
        return new UserSettingsService(link);
    }

}
