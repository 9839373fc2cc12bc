/*
 * Receiver that posts a SyncReceiverTask to the sync service's work handler for each intent, where
 * onTimeChanged runs; the intent's contents are not read.
 */
package com.jalsalix.fuel.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DeviceSyncReceiver extends BroadcastReceiver {
    final DeviceSyncService service;

    DeviceSyncReceiver(DeviceSyncService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        service.workHandler.post(new SyncReceiverTask(this));
    }
}
