/*
 * Callback type for Authentication data, delivered through DataListener.onReceive.
 */
package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.Authentication;

public interface AuthenticationListener extends DataListener<Authentication>
{
}
