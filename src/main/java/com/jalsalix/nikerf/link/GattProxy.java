/*
 * Declares what a link needs from a GATT connection: connecting, finding services and
 * characteristics, reading and writing characteristics and descriptors, enabling notifications,
 * queueing operations, registering a listener per characteristic UUID, and shutting down.
 */
package com.jalsalix.nikerf.link;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import java.util.UUID;

/**
 * Represents the operations needed to perform communication over BLE with a device
 * via an Android BluetoothGatt instance.
 */
public interface GattProxy 
{

	boolean connect(Context context, boolean autoConnect);
	
	void registerCharacteristicCallback(UUID characteristicUUID, 
										BLEOperationListener operationListener);

	boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable);

	/**
	 * The BLE link queues writes and notification starts here, and expects each outcome to come
	 * back through onBLEOperationReceived on the listener registered for that characteristic.
	 */
	void queueOperation(BLEOperation operation);

    BluetoothGattCharacteristic getCharacteristic(UUID uuid);

	boolean readCharacteristic(BluetoothGattCharacteristic characteristic);
	
	boolean writeCharacteristic(BluetoothGattCharacteristic characteristic);
	
	public boolean hasServiceUUID(UUID uuid);

	/**
	 * Called by the BLE link when enabling notifications on the response characteristic fails.
	 */
	void indicateFailure();

	boolean writeDescriptor(BluetoothGattDescriptor descriptor);

	void disconnect();

	void close();

}
