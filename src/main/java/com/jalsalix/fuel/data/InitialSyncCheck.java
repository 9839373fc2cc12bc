/*
 * Posted by SyncStatusObserver's constructor, it queries the sync state once and fires
 * onSyncStarted or onSyncFinished to match.
 */
package com.jalsalix.fuel.data;

class InitialSyncCheck implements Runnable {
    final SyncStatusObserver observer;

    InitialSyncCheck(SyncStatusObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        observer.syncInProgress = observer.checkSyncInProgress();
        if (observer.syncInProgress) {
            observer.onSyncStarted();
        } else {
            observer.onSyncFinished();
        }
    }
}
