package com.jalsalix.fuel.device;

import android.content.Intent;

/**
 * Task posted to service handler to process an intent
 */
class ServiceIntentTask implements Runnable {
    final DeviceSyncService service;
    final Intent intent;

    ServiceIntentTask(DeviceSyncService service, Intent intent) {
        this.service = service;
        this.intent = intent;
    }

    /**
     * Runs on the handler it was posted to, so handleIntent sees intents in the order they were
     * posted.
     */
    @Override
    public void run() {
        service.handleIntent(this.intent);
    }
}
