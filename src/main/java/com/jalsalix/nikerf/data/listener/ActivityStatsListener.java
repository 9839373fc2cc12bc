/*
 * Callback type for ActivityStats data, delivered through DataListener.onReceive.
 */
package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.ActivityStats;

public interface ActivityStatsListener extends DataListener<ActivityStats>
{
}
