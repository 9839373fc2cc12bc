/*
 * Callback type for BatteryStateNotification data, delivered through DataListener.onReceive.
 */
package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.BatteryStateNotification;

public interface BatteryStateNotificationListener extends DataListener<BatteryStateNotification>
{
}
