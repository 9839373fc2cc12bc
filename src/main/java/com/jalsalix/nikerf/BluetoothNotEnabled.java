package com.jalsalix.nikerf;

/**
 * The device's Bluetooth is not turned on.
 */

public class BluetoothNotEnabled extends NikeException {
	/**
	 * Pinned so the serialized identity does not depend on a compiler-computed default.
	 */
	private static final long	serialVersionUID	= 1L;
}
