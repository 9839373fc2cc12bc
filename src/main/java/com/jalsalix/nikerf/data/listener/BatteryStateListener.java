/*
 * Callback type for BatteryState data, delivered through DataListener.onReceive.
 */
package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.BatteryState;

public interface BatteryStateListener extends DataListener<BatteryState>
{
}
