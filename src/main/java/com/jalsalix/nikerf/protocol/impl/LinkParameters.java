/*
 * A notification that carries four integer link timing fields, which callers set directly; the
 * constructor only passes serial and type on to Notification.
 */
package com.jalsalix.nikerf.protocol.impl;

import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.data.Notification;

public class LinkParameters extends Notification {
    public int minConnectionInterval;
    public int maxConnectionInterval;
    public int supervisionTimeout;
    public int slaveLatency;

    public LinkParameters(String serial, NikeConstants.NotificationType type) {
        super(serial, type);
    }
}
