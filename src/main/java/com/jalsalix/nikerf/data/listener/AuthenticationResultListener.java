/*
 * A second callback type that also receives Authentication data through onReceive.
 */
package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.Authentication;

public interface AuthenticationResultListener extends DataListener<Authentication>
{
}
