package com.jalsalix.nikerf.services.factory;

import com.jalsalix.nikerf.NikeDevice;
import com.jalsalix.nikerf.NikeDeviceCriteria;
import com.jalsalix.nikerf.NikeException;
import com.jalsalix.nikerf.services.NikeService;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract definition for a Nike Service Factory that contains criteria for devices and produces a service for a
 * device meeting them
 */
public abstract class NikeServiceFactory {

    protected List<NikeDeviceCriteria> mCriteria = new ArrayList<NikeDeviceCriteria>();

    /**
     * Creates a service on the device if the device meets all criteria of this factory and adds it to the device
     *
     * @param device the device with which to create a service
     * @return true if service successfully created and added, false otherwise
     * @throws NikeException if service could not be set up
     */
    public boolean createService(NikeDevice device) throws NikeException {
        if (deviceMeetsCriteria(device)) {
            NikeService newService = createNewService(device);
            if (newService != null) {
                device.addService(newService);
                return true;
            }
        }
        return false;
    }

    public boolean deviceMeetsCriteria(NikeDevice device){
        for(NikeDeviceCriteria criteria : mCriteria){
            if(!criteria.test(device)){
                return false;
            }
        }
        return true;
    }

    protected abstract NikeService createNewService(NikeDevice device);

}
