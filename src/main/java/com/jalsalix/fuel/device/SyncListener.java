package com.jalsalix.fuel.device;

/**
 * Interface to implement to receive updates from the sync service
 */
public interface SyncListener {
    /**
     * Called with the current activity totals
     * @param status aggregated activity totals
     */
    public void onDailyActivityTotals(DeviceSyncService.DailyActivityTotals status);

    /**
     * Called with the current sync status
     * @param status the sync status
     */
    public void onSyncStatus(DeviceSyncService.SyncStatus status);

}
