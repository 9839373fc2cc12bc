/*
 * Tracks one link's authentication state and reports outcomes to a listener.
 * initiateAuthentication stores the listener, marks the link AUTHENTICATING and returns the first
 * bytes to send, built by the subclass. Later replies go through handleDataExchange, and the
 * subclass reports the result through setAuthenticationStatus. disconnect puts the status back to
 * NOT_AUTHENTICATED but keeps the stored listener.
 */
package com.jalsalix.nikerf.link;

import com.jalsalix.nikerf.NikeException;
import com.jalsalix.nikerf.data.Authentication;
import com.jalsalix.nikerf.data.listener.AuthenticationListener;

/**
 * Implemented by an object that controls authentication with a particular logical link
 *
 */
public abstract class AuthenticationHandler {
    protected abstract byte[] startAuthentication(byte[] key) ;

    public abstract byte[] handleDataExchange(byte[] data) throws NikeException;

    private AuthenticatedLogicalLink.AuthenticationStatus mStatus = AuthenticatedLogicalLink.AuthenticationStatus.NOT_AUTHENTICATED;
    private AuthenticationListener mListener;

    public void disconnect() {
        // Reset the status
        mStatus = AuthenticatedLogicalLink.AuthenticationStatus.NOT_AUTHENTICATED;
    }

    public AuthenticatedLogicalLink.AuthenticationStatus getAuthenticationStatus() {
        return mStatus;
    }

    public byte[] initiateAuthentication(byte[] key, AuthenticationListener listener) {
        mListener = listener;
        mStatus = AuthenticatedLogicalLink.AuthenticationStatus.AUTHENTICATING;
        return startAuthentication(key);
    }

    /**
     * Each status change is pushed to the listener from the last initiateAuthentication as a new
     * Authentication wrapping that status, with 0 as the first argument; with no listener stored,
     * only the field changes.
     */
    protected void setAuthenticationStatus(AuthenticatedLogicalLink.AuthenticationStatus status) {
        mStatus = status;
        if(mListener != null) {
            Authentication auth = new Authentication(mStatus);
            mListener.onReceive(0, auth);
        }
    }
}
