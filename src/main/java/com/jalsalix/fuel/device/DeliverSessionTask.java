/*
 * Runs on the listener's handler, reads the sync status at that moment and passes it to
 * onSyncStatus.
 */
package com.jalsalix.fuel.device;

class DeliverSessionTask implements Runnable {
    final PostSessionTask task;

    DeliverSessionTask(PostSessionTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.listener.onSyncStatus(this.task.owner.service.getSyncStatus());
    }
}
