/*
 * Registers this device family's service factories with the device manager's service manager. A
 * single command-response link factory is created and shared by all five factories. The method
 * always returns true.
 */
package com.jalsalix.nikerf.galralio2kit;

import com.jalsalix.nikerf.NikeDeviceManager;
import com.jalsalix.nikerf.services.NikeServiceManager;
import com.jalsalix.nikerf.services.factory.impl.CommandResponseLinkFactory_Copperhead;
import com.jalsalix.nikerf.services.factory.impl.CopperheadDataStoreServiceFactory;
import com.jalsalix.nikerf.services.factory.impl.CopperheadNotificationServiceFactory;
import com.jalsalix.nikerf.services.factory.impl.DeviceManagementServiceFactory;
import com.jalsalix.nikerf.services.factory.impl.MetricsServiceFactory;
import com.jalsalix.nikerf.services.factory.impl.UserSettingsServiceFactory;

public class ServiceFactoryRegistrar
{
	public static boolean registerServices(NikeDeviceManager deviceManager)
	{
		NikeServiceManager serviceManager = deviceManager.getServiceManager();

        // Create the link factory and wrap the services
        CommandResponseLinkFactory_Copperhead linkFactory = new CommandResponseLinkFactory_Copperhead();
        serviceManager.registerServiceFactory(new MetricsServiceFactory(linkFactory));
        serviceManager.registerServiceFactory(new DeviceManagementServiceFactory(linkFactory));
        serviceManager.registerServiceFactory(new UserSettingsServiceFactory(linkFactory));
        serviceManager.registerServiceFactory(new CopperheadDataStoreServiceFactory(linkFactory));
        serviceManager.registerServiceFactory(new CopperheadNotificationServiceFactory(linkFactory));
		return true;
	}
}
