/*
 * Receives a band Session and copies its sessionActive flag into
 * DeviceSyncService.sessionInProgress, logging at info level when a session is found and at debug
 * level otherwise.
 */
package com.jalsalix.fuel.device;

import com.jalsalix.nikerf.data.Session;

import galralio.Logger;

/**
 * Callback on retrieving active session
 */
class SessionCheckCallback implements SuccessCallback<Session> {
    final DeviceSyncService service;

    SessionCheckCallback(DeviceSyncService service) {
        this.service = service;
    }

    @Override
    public void onSuccess(Session data) {
        // A null Session throws NullPointerException here.
        if (data.sessionActive) {
            Logger.info(DeviceSyncService.LOG_TAG, "Active session found");
            this.service.sessionInProgress = true;
        } else {
            Logger.debug(DeviceSyncService.LOG_TAG, "Active session not found");
            this.service.sessionInProgress = false;

        }
    }
}
