package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.Version;

/**
 * Listener interface specifically for the Version data object
 */
public interface VersionListener extends DataListener<Version>
{
}
