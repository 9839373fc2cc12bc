package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.GenderData;

/**
 * Listener interface specifically for a gender data type
 */
public interface GenderListener extends DataListener<GenderData>
{

}
