/*
 * Posted by DeviceSyncReceiver to the sync service's work handler; it triggers onTimeChanged
 * there.
 */
package com.jalsalix.fuel.device;

class SyncReceiverTask implements Runnable {
    final DeviceSyncReceiver receiver;

    SyncReceiverTask(DeviceSyncReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        receiver.service.onTimeChanged();
    }
}
