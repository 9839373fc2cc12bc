/*
 * Single-method callback that hands each reported BluetoothDevice to its implementer.
 */
package com.jalsalix.nikerf;

import android.bluetooth.BluetoothDevice;

public interface BluetoothDeviceListener {

	public void deviceDiscovered(BluetoothDevice device);
}
