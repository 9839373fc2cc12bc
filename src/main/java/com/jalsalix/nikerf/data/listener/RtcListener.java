/*
 * Callback type for RTC data, delivered through DataListener.onReceive.
 */
package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.RTC;

public interface RtcListener extends DataListener<RTC>
{
}
