/*
 * Builds command-response services for a device, first looking for a logical link on the device
 * that matches NikeLogicalLink_CommandResponse and asking the injected LinkFactory for one only
 * when none is found. A newly made link is added to the device before the subclass wraps it in a
 * service, and null is returned, with a warning, when no link can be made.
 */
package com.jalsalix.nikerf.services.factory;

import com.jalsalix.nikerf.NikeBLEDevice;
import com.jalsalix.nikerf.NikeDevice;
import com.jalsalix.nikerf.NikeException;
import com.jalsalix.nikerf.link.LogicalLinkCriteria;
import com.jalsalix.nikerf.link.NikeLogicalLink;
import com.jalsalix.nikerf.link.NikeLogicalLink_CommandResponse;
import com.jalsalix.nikerf.services.NikeService;
import com.jalsalix.nikerf.util.LogManager;

/**
 * Command-Response Factory that creates a link if necessary and attaches it to a service for the service to
 * communicate through
 */
public abstract class CommandResponseServiceFactory extends NikeServiceFactory {

    /**
     * Supplies a link only when the device has none that matches.
     */
    private LinkFactory mLinkFactory;

    public CommandResponseServiceFactory(LinkFactory linkFactory){
        this.mLinkFactory = linkFactory;
    }

    @Override
    protected NikeService createNewService(final NikeDevice device) throws NikeException {
        NikeLogicalLink link = device.getLogicalLink(new LogicalLinkCriteria(NikeLogicalLink_CommandResponse.class));
        if(link == null) {
            link = mLinkFactory.create(device);
            if (link == null) {
                LogManager.logW("Device", NikeBLEDevice.TAG,
                        "service factory " + this.getClass().getSimpleName() + " was unable to create logical link for NikeLogicalLink_CommandResponse and device " + device.toString());
                return null;
            }

            // Only newly created links are added, so a link found on the device is not added a
            // second time.
            device.addLogicalLink(link);
        }
        return createNewCommandResponseService(link);
    }

    protected abstract NikeService createNewCommandResponseService(NikeLogicalLink link);

}
