package com.jalsalix.nikerf.services;

import com.jalsalix.nikerf.data.listener.BundleDataSignalListener;
import com.jalsalix.nikerf.data.listener.DataStoreListener;

/**
 * Contract for syncing stored records by a time marker. The marker passed to
 * beginSyncWithSyncMarker is expected to match the one last set with setSyncMarker. Each method
 * returns whether the request was registered, not whether the device completed it.
 */
public interface SyncService {
	/**
	 * Get any data on the device that was recorded after the given date stamp and sends it to the
	 * device. Expectation is that the client will send start, receive, stop and process every set 
	 * of items until the device has given all data. The stop command can be ended early if needed
	 * by sending a reset command.
	 * 
	 * @param syncMarker The epoch time from which to sync.
	 * @param listener A callback that will return the status of the action
	 * @return True of the service success registered the request, false otherwise.
	 */
	public boolean beginSyncWithSyncMarker(long syncMarker, DataStoreListener listener);
	
	/**
	 * Instructs the device to end the current data sync. This will stop any cursor or DB
	 * status changes and allow tje client to reset.
	 * 
	 * @param response A callback that will return the status of the action
	 * @return True of the service success registered the request, false otherwise.
	 */	
	public boolean cancelSync(BundleDataSignalListener response);
	
	/**
	 * Sets the given timestamp as the last sync against this device. Future calls made to 
	 * beginSyncWithSyncMarker(long syncMarker, DataStoreListener response) must be made 
	 * with this data stamp or else any record sent may be incorrect.
	 *
	 * @param syncMarker The epoch time from which to sync.
	 * @param response A callback that will return the status of the action
	 * @return True of the service success registered the request, false otherwise.
	 */
	public boolean setSyncMarker(long syncMarker, DataStoreListener response);
}
