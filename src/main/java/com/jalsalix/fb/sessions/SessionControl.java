/*
 * Contract for stopping a session and asking whether it is running or paused.
 */
package com.jalsalix.fb.sessions;

public interface SessionControl {

    void stopSession();
    boolean isRunning();
    boolean isPaused();
}
