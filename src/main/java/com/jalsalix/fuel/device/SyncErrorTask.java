package com.jalsalix.fuel.device;

class SyncErrorTask implements Runnable {
    final DeviceSyncService service;
    final SyncListener listener;
    final DeviceSyncService.DailyActivityTotals totals;

    SyncErrorTask(DeviceSyncService service, SyncListener listener, DeviceSyncService.DailyActivityTotals totals) {
        this.service = service;
        this.listener = listener;
        this.totals = totals;
    }

    @Override
    public void run() {
        // Delivers the totals through onDailyActivityTotals. No error is passed to the listener.
        listener.onDailyActivityTotals(totals);
    }
}
