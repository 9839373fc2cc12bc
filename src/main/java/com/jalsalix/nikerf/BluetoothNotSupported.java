package com.jalsalix.nikerf;

/**
 * The device does not support a NikeRF-compatible version of Bluetooth
 */

public class BluetoothNotSupported extends NikeException {
	/**
	 * Pinned so the serialized identity does not depend on a compiler-computed default.
	 */
	private static final long	serialVersionUID	= 1L;
}
