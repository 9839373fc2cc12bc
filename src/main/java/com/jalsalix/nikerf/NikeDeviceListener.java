/*
 * Callback that receives a NikeDevice whenever its implementer is notified.
 */
package com.jalsalix.nikerf;

public interface NikeDeviceListener {

	public void onReceive(NikeDevice device);
}
