/*
 * Callback type for SessionNotification data, delivered through DataListener.onReceive.
 */
package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.SessionNotification;

public interface SessionNotificationListener extends DataListener<SessionNotification>
{
}
