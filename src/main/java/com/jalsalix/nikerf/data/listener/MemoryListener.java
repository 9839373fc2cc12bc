/*
 * Callback type for Memory data, delivered through DataListener.onReceive.
 */
package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.Memory;

public interface MemoryListener extends DataListener<Memory>
{
}
