package com.jalsalix.nikerf.data;

import com.jalsalix.nikerf.link.AuthenticatedLogicalLink;

/**
 *  NikeData for Authentication in the NRF.
 */
public class Authentication extends NikeData {

    /**
     * The authentication status of this instance.
     */
    public final AuthenticatedLogicalLink.AuthenticationStatus authenticationStatus;

    /**
     * Constructs a new Authentication with the specified status.
     * @param status The authentication status of this instance.
     */
    public Authentication(AuthenticatedLogicalLink.AuthenticationStatus status) {
        // super must run first, so a bad marker is reported before a null status.
        super("authentication");
        if (status == null) {
            throw new IllegalArgumentException("status cannot be null.");
        }
        // With the null check above, this final field is never null.
        authenticationStatus = status;
    }
}
