/*
 * Callback interface that passes each new communication state to a listener.
 */
package com.jalsalix.nikerf;

public interface CommunicationStateListener {
    public enum CommunicationState { AVAILABLE, ACTIVE, PENDING, INVALID };

    public void onCommunicationStateChanged(CommunicationState state);
}
