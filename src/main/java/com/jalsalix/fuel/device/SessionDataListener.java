/*
 * Receives startSync output: SessionData through onSessionData and completion through onComplete.
 */
package com.jalsalix.fuel.device;

public interface SessionDataListener {

    public void onSessionData(SessionData data);
    public void onComplete();

}
