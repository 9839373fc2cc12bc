/*
 * Sign-out timeout that FBApplication posts two seconds after signOut begins. If syncs have not
 * reported finishing, it logs, wipes the data anyway, then unregisters and clears the sync
 * controller.
 */
package com.jalsalix.fb;

import galralio.Logger;

class SyncStopTask implements Runnable {
    final FBApplication application;
    SyncStopTask(FBApplication application) {
        this.application = application;
    }
    @Override
    public void run() {
        Logger.debug(FBApplication.tag, "Could not stop all syncs.");
        application.wipeData();
        if (application.syncController != null) {
            application.syncController.unregisterObserver();
            application.syncController = null;
        }
    }
}
