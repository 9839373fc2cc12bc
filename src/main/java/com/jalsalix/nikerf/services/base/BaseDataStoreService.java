package com.jalsalix.nikerf.services.base;

import com.jalsalix.nikerf.data.listener.BundleDataSignalListener;
import com.jalsalix.nikerf.data.listener.DataStoreListener;
import com.jalsalix.nikerf.link.NikeLogicalLink;
import com.jalsalix.nikerf.services.NikeService;
import com.jalsalix.nikerf.services.SyncService;
import com.jalsalix.nikerf.util.LogManager;

/**
 * Gives SyncService and the record calls a default that only reports the mode; overrides supply
 * the device exchange.
 */
abstract public class BaseDataStoreService extends NikeService implements SyncService{

	/**
	 * Only zero is named; other codes are set by subclasses through mLastSyncErrorCode.
	 */
	public static final int NO_ERROR = 0;
	/**
	 * Nothing here resets this, so it keeps the last value a subclass stored.
	 */
	protected int mLastSyncErrorCode = NO_ERROR;
	
	private static final String ZONE= "Service";
	private static final String TAG = "BaseDataStoreService";

	
	/**
	 * Constructor
	 * @param link - The Nike link this service is sitting on top of
	 */
	public BaseDataStoreService(NikeLogicalLink link) {
		super(link);
	}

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
	@Override
	public boolean beginSyncWithSyncMarker(long syncMarker, DataStoreListener listener) {
		// Returns true in INVOKE and false in QUERY; no request is queued and the listener is
		// never called here.
		return defaultAPIAction();
	}

	/**
	 * Instructs the device to end the current data sync. This will stop any cursor or DB
	 * status changes and allow tje client to reset.
	 * 
	 * @param response A callback that will return the status of the action
	 * @return True of the service success registered the request, false otherwise.
	 */	
	@Override
	public boolean cancelSync(BundleDataSignalListener response) {
		// Same default, so this reports false in QUERY mode even with no sync running.
		return defaultAPIAction();
	}

	/**
	 * Requests the current sync marker stored on the device. It is expected that, if valid, that 
	 * the sync marker returned will be the timestamp of the record.
	 * 
	 * @param response A callback that will return the status of the action
	 * @return True of the service success registered the request, false otherwise.
	 */
	public boolean getSyncMarker(DataStoreListener response) {
		// Same default; no marker value reaches the listener here.
		return defaultAPIAction();
	}

	/**
	 * Sets the given timestamp as the last sync against this device. Future calls made to 
	 * beginSyncWithSyncMarker(long syncMarker, DataStoreListener response) must be made 
	 * with this data stamp or else any record sent may be incorrect.
	 *
	 * @param syncMarker The epoch time from which to sync.
	 * @param response A callback that will return the status of the action
	 * @return True of the service success registered the request, false otherwise.
	 */
	@Override
	public boolean setSyncMarker(long syncMarker, DataStoreListener response) {
		// The marker is not stored here, so a later beginSyncWithSyncMarker sees nothing from this
		// base.
		return defaultAPIAction();
	}

	/**
	 * Get any data on the device that was recorded after the given date stamp and sends it to the
	 * device. This request will start, receive all, and stop automatically. This is to be used only with short 
	 * data stores. Any other environment should use
	 * beginSyncWithSyncMarker(long syncMarker, DataStoreListener response) to allow the client to perform 
	 * partial actions while records are received.
	 * 
	 * @param syncMarker The epoch time from which to sync.
	 * @param response A callback that will return the status of the action
	 * @return True of the service success registered the request, false otherwise.
	 */
	public boolean getRecordsSync(long syncMarker, DataStoreListener response) {
		// Same default as the other sync calls; syncMarker is ignored here.
		return defaultAPIAction();
	}
	
	/**
	 * Get any data on the device that was recorded after the last sync date available  to the device. This request 
	 * will start, receive all, and stop automatically. This is to be used only with short data stores.
	 * Any other environment should use beginSyncWithSyncMarker(long syncMarker, 
	 * DataStoreListener response) to allow the client to perform  partial actions while records are received.
	 * 
	 * @param response A callback that will return the status of the action
	 * @return True of the service success registered the request, false otherwise.
	 */
	public boolean getRecordsSync(DataStoreListener response) {
		// Same default; no marker is read or sent here.
		return defaultAPIAction();
	}

	/**
	 * Get the last error value set by a sync marker requests.
	 * 
	 * @return The last sync error code. 0 denotes no error.
	 */
	public int getLastSyncError() {
		LogManager.logApiCall(ZONE, TAG, "getLastSyncError called");
		return mLastSyncErrorCode;
	}
}
