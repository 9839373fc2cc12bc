/*
 * Callback type for Session data, delivered through DataListener.onReceive.
 */
package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.Session;

public interface SessionListener extends DataListener<Session>
{
}
