package com.jalsalix.nikerf.services;

import com.jalsalix.nikerf.NikeDevice;
import com.jalsalix.nikerf.services.factory.NikeServiceFactory;
import com.jalsalix.nikerf.services.factory.impl.DeviceInfoServiceFactory;

import java.util.ArrayList;
import java.util.List;

public class NikeServiceManager {

	private static final String TAG = NikeServiceManager.class.getSimpleName();

	private List<NikeServiceFactory> mFactories;

	/**
	 * NikeServiceManager constructor.
	 */
	public NikeServiceManager() {
		mFactories = new ArrayList<NikeServiceFactory>();
		// Every manager starts with one factory, so getFactoryCount is 1 before any registration.
		registerServiceFactory(new DeviceInfoServiceFactory());
	}

	/**
	 * Get the NikeServiceFactories that this NikeDevice supports.
	 * @param device The device to be queried for available services.
	 * @return A list of NikeServiceFactories. An empty-size list means that no 
	 * NikeServiceFactories were created by this device.
	 */
	public List<NikeServiceFactory> discoverServices(NikeDevice device) {
		List<NikeServiceFactory> factories = new ArrayList<NikeServiceFactory>();

		for(NikeServiceFactory factory : mFactories) {
			// createService runs on every registered factory in registration order, and the result
			// list keeps that order.
			if(factory.createService(device))
				factories.add(factory);
		}

		return factories;
	}

	/**
	 * Register a NikeServiceFactory with the manager.
	 * @param factory The factory to register.
	 */
	public void registerServiceFactory(NikeServiceFactory factory) {
		// There is no duplicate check, so a factory added twice is asked and listed twice.
		mFactories.add(factory);
	}

	/**
	 * Remove a registered Nike Service Factory from the manager.
	 * @param factory The factory to be removed.
	 * @return true if the service factory is removed successfully. False otherwise.
	 */
	public boolean removeServiceFactory(NikeServiceFactory factory) {
		// Removes only the first equal entry.
		return mFactories.remove(factory);
	}

	/**
	 * Get the number of registered factories.
	 * @return the number of registered Nike Service factories.
	 */
	int getFactoryCount() {
		return mFactories.size();
	}

}
