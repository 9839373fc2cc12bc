package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.BundleData;

/**
 * Listener interface specifically for the type BundleData
 */
public interface BundleDataReceiverListener extends DataListener<BundleData>
{

}
