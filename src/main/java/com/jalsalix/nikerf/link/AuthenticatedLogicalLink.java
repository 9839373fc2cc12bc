package com.jalsalix.nikerf.link;

import com.jalsalix.nikerf.data.listener.AuthenticationListener;

/**
 * Implemented by logical links supporting authentication
 */
public interface AuthenticatedLogicalLink {

    /**
     * NOT_APPLICABLE is for links without authentication; the other three values follow one
     * authenticate() call from start to result.
     */
    public enum AuthenticationStatus {
        /**
         * Link does not implement authentication
         */
        NOT_APPLICABLE,

        /**
         * Authentication Status: Not Authenticated
         */
        NOT_AUTHENTICATED,

        /**
         * Authentication Status: Authenticating in Progress
         */
        AUTHENTICATING,

        /**
         * Authentication Status: Authenticated
         */
        AUTHENTICATED,

    }

    /**
     * Retrieve the authentication status of this link
     *
     * @return status
     */
    public AuthenticationStatus getAuthenticationStatus();

    /**
     * Start authenticating this link.
     *
     * @param key authentication key
     * @param listener call once authentication complete, status is available on {@link #getAuthenticationStatus()}
     */
    public void authenticate(byte[] key, AuthenticationListener listener);

}
