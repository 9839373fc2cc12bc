/*
 * Callback type for MoveReminder data, delivered through DataListener.onReceive.
 */
package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.MoveReminder;

public interface MoveReminderListener extends DataListener<MoveReminder>
{
}
