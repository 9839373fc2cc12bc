package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.CalendarKeyValuePair;

/**
 * Listener interface specifically for a Date type
 */
public interface DateListener extends DataListener<CalendarKeyValuePair>
{

}
