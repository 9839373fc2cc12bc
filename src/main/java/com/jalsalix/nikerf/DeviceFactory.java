package com.jalsalix.nikerf;

/**
 * Implemented by device factories such as NikeBLEDeviceFactory
 */
interface DeviceFactory {
	
	/**
	 * NikeDeviceManager starts every factory once per scan and stops them only while discovering.
	 */
	public void startDiscovery(NikeDeviceListener listener);
	public void stopDiscovery();

}
