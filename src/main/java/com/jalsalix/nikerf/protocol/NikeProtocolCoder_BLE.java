/*
 * Maps requests whose data is a BundleData onto Bluetooth GATT operations, one per bundle key, and
 * maps finished operations back into messages. Subclasses supply the key-to-UUID mapping in both
 * directions and say whether each key's value is bytes or a string. NikeProtocolCoder.getCoder
 * picks an inner coder when the request's coder name equals its simple class name. It builds that
 * coder with this object as the enclosing instance, so all the inner coders share the subclass's
 * mapping. Encoding adds operations to the transaction, and decoding reads back their statuses and
 * characteristic values.
 */
package com.jalsalix.nikerf.protocol;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;

import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.NikeRequest;
import com.jalsalix.nikerf.data.BundleData;
import com.jalsalix.nikerf.data.NikeData;
import com.jalsalix.nikerf.data.Notification;
import com.jalsalix.nikerf.link.BLEOperation;
import com.jalsalix.nikerf.link.NikeTransaction;
import com.jalsalix.nikerf.link.NikeTransaction.TransactionOperation;
import com.jalsalix.nikerf.messages.NikeMessage;

import java.io.Serializable;
import java.util.Iterator;
import java.util.UUID;

public abstract class NikeProtocolCoder_BLE extends NikeProtocolCoder {
	/**
	 * Picks the value conversion for a key: ByteArray values pass through as bytes, and String
	 * values are encoded with getBytes when writing and read back with getStringValue(0).
	 */
	public enum KeyType {
		ByteArray, String
	}
	
	/**
	 * If this returns null for an unknown key, encode throws ProtocolCoderException; if
	 * getKeyFromUUID returns null, decoding throws as well.
	 */
	protected abstract UUID getUUIDFromKey(String key);
	protected abstract String getKeyFromUUID(UUID uuid);
	protected abstract KeyType getKeyType(String key);
	
	/**
	 * Turns each bundle key into a notification start or stop on its UUID, chosen by the key's
	 * boolean value; for example, keys A=true and B=false give NOTIFY_START on A's UUID and
	 * NOTIFY_STOP on B's.
	 */
	public class BLE_SetNotification extends TransactionCoder {
		@Override
		public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {
			NikeRequest result = transaction.getRequest();
			result.status = getTransactionStatus(transaction);
			return result;
		}

		@Override
		public void encode(NikeTransaction transaction) throws ProtocolCoderException {
			NikeRequest request = transaction.getRequest();
			if(!(request.requestData instanceof NikeData)) {
				throw new IllegalArgumentException(
						"request data type is " + request.requestData.getClass().getName() +
						". Expected NikeData");
			}
			
			NikeData nbData = (NikeData)request.requestData;
			if(!(nbData instanceof BundleData)) {
				throw new IllegalArgumentException(
						"nike message data type is " + nbData.getClass().getName() +
						". Excected BundleData");
			}
			
			Bundle cmdParams = 
				((BundleData)nbData).data
			;
			for(String key: cmdParams.keySet()) {
				UUID uuid = getUUIDFromKey(key);
				if(uuid == null) {
					// Operations already added for earlier keys stay in the transaction when a
					// later key fails here.
					throw new ProtocolCoderException();
				}
				
				// Bundle.getBoolean yields false for a missing or non-boolean value, so such a key
				// stops notifications.
				boolean setNotify = cmdParams.getBoolean(key);
				
				BLEOperation newOperation = new BLEOperation();
				newOperation.setUUID(uuid);
				if(setNotify) {
					newOperation.setOperationType(BLEOperation.BLEOperationType.NOTIFY_START);
				} else {
					newOperation.setOperationType(BLEOperation.BLEOperationType.NOTIFY_STOP);
				}
				transaction.addOperation(newOperation);

			}
		}
	}
	
	/**
	 * BLE notification message coder.
	 */
	public class NotificationCoder extends TransactionCoder {
		/**
		 * Builds a fresh message for the request's notification type;
		 * translateOperationsIntoMessage then copies the values in, and it throws unless that data
		 * is a BundleData.
		 */
		@Override
		public NikeMessage decode(NikeTransaction transaction)
				throws ProtocolCoderException {
			NikeRequest request = transaction.getRequest();
			Object nbData = request.requestData;
			if(!(nbData instanceof Notification)) {
				throw new IllegalArgumentException(
						"request data is type " + nbData.getClass() + ". Expected Notification");
			}
			
			NikeConstants.NotificationType notifType = ((Notification)nbData).notificationType;
			if(notifType == null) {
				throw new IllegalArgumentException("transaction's request does not contain a notification type.");
			}
			
			NikeMessage result = new NikeMessage(transaction.getCoder(),
							new Notification("NikeProtocolCoder_BLE.NotificationCoder$decode", notifType));
			translateOperationsIntoMessage(result, transaction);

			return result;
		}

		@Override
		public void encode(NikeTransaction transaction)
				throws ProtocolCoderException {
			// Notifications are only decoded; outgoing requests for this coder are rejected.
			throw new ProtocolCoderException(MSG_REQUEST_NOT_SUPPORTED);
		}

	}

	/**
	 * Generic Write command coder.
	 */
	public class BLE_Write extends TransactionCoder {
		@Override
		public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {
			NikeRequest result = transaction.getRequest();
			result.status = getTransactionStatus(transaction);
			return result;
		}

		@Override
		public void encode(NikeTransaction transaction) throws ProtocolCoderException {
			NikeRequest request = transaction.getRequest();
			if(!(request.requestData instanceof NikeData)) {
				throw new IllegalArgumentException(
						"request data type is " + request.requestData.getClass().getName() +
						". Expected NikeData");
			}
			
			NikeData nbData = (NikeData)request.requestData;
			if(!(nbData instanceof BundleData)) {
				throw new IllegalArgumentException(
						"nike message data type is " + nbData.getClass().getName() +
						". Excected BundleData");
			}
			
			Bundle cmdParams = 
				((BundleData)nbData).data
			;
			for(String key: cmdParams.keySet()) {
				UUID uuid = getUUIDFromKey(key);
				if(uuid == null) {
					throw new ProtocolCoderException();
				}
				
				// The key type decides how the bundle value becomes bytes; String values use the
				// platform default charset.
				byte[] data = null;
				switch(getKeyType(key)) {
					case ByteArray:
						data = cmdParams.getByteArray(key);
						break;
					case String:
						String stringVal = cmdParams.getString(key);
						data = stringVal.getBytes();
						break;
				}
				
				BLEOperation newOperation = new BLEOperation();
				
				// A standalone characteristic carries the UUID and the value to write; its notify
				// property and zero permissions are set here, not read from a device.
				BluetoothGattCharacteristic characteristic = 
					new BluetoothGattCharacteristic(uuid, 
							BluetoothGattCharacteristic.PROPERTY_NOTIFY,
							0
					);
				characteristic.setValue(data);
				newOperation.setCharacteristic(characteristic);
				
				newOperation.setOperationType(BLEOperation.BLEOperationType.WRITE);
				transaction.addOperation(newOperation);

			}
		}
	}
	
	/**
	 * Generic read command coder
	 */
	public class BLE_Read extends TransactionCoder {
		@Override
		public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {
			// Gives the request a new empty BundleData, then fills it with values from the
			// operations up to the first failure.
			final NikeRequest result = transaction.getRequest();
			result.responseData = new BundleData("NikeProtocolCoder_BLE.BLE_Read$decode");
			
			translateOperationsIntoMessage(result, transaction);
			return result;
		}

		@Override
		public void encode(NikeTransaction transaction) throws ProtocolCoderException {
			NikeRequest request = transaction.getRequest();
			if(!(request.requestData instanceof NikeData)) {
				throw new IllegalArgumentException(
						"request data type is " + request.requestData.getClass().getName() +
						". Expected NikeData");
			}
			
			NikeData nbData = (NikeData)request.requestData;
			if(!(nbData instanceof BundleData)) {
				throw new IllegalArgumentException(
						"nike message data type is " + nbData.getClass().getName() +
						". Excected BundleData");
			}
			
			Bundle cmdParams = 
				((BundleData)nbData).data
			;
			// Adds one READ per key; the bundle's values are ignored, and only its keys select the
			// characteristics.
			for(String key: cmdParams.keySet()) {
				UUID uuid = getUUIDFromKey(key);
				if(uuid == null) {
					throw new ProtocolCoderException();
				}
				
				BLEOperation newOperation = new BLEOperation();
				newOperation.setUUID(uuid);
				newOperation.setOperationType(BLEOperation.BLEOperationType.READ);
				transaction.addOperation(newOperation);

			}
		}

	}
	
	/**
	 * Returns the first nonzero status in iteration order, or 0 when all operations succeed or
	 * there are none; statuses 0, 5, 3 give 5.
	 */
	private int getTransactionStatus(NikeTransaction transaction) {
		int result = 0;
		Iterator<TransactionOperation> operations = transaction.getOperationIterator();
		while(operations.hasNext()) {
			// Every operation must be a BLEOperation, or this cast throws.
			BLEOperation operation = (BLEOperation)operations.next();
			if((result = operation.getStatus()) != 0) {
				break;
			}
		}
		
		return result;
	}
	

	/**
	 * Copies characteristic values from the transaction's operations into the response's
	 * BundleData, under the keys returned by getKeyFromUUID.
	 */
	private void translateOperationsIntoMessage(NikeMessage response, NikeTransaction transaction) {
		NikeRequest request = transaction.getRequest();
		if(request == null) {
			throw new IllegalArgumentException("transaction has no request");
		} else if(response.responseData == null) {
			throw new IllegalArgumentException("msg.responseData cannot be null");
		}

		if(!(response.responseData instanceof BundleData)) {
			throw new IllegalArgumentException(
					"message's data object is class " + response.responseData.getClass().getName() +
					". Expected BundleData"
			);
		}
		Bundle responseParams = ((BundleData)response.responseData).data;

		Iterator<TransactionOperation> operations = transaction.getOperationIterator();
		while(operations.hasNext()) {
			BLEOperation operation = (BLEOperation)operations.next();
			// The status is only written on failure, and values from earlier operations stay in
			// the bundle.
			if(operation.getStatus() != 0) {
				// failure
				response.status = NikeMessage.STATUS_ERROR;
				break;
			}

			BluetoothGattCharacteristic characteristic = operation.getCharacteristic();
			// Operations without a characteristic add no value.
			if(characteristic == null) {
				continue;
			}

			String key = getKeyFromUUID(characteristic.getUuid());
			if(key == null) {
				throw new ProtocolCoderException();
			}
			
			Serializable data = null;
			switch(getKeyType(key)) {
				case ByteArray:
					data = characteristic.getValue();
					break;
				case String:
					// Reads the value as a string starting at offset 0.
					data = characteristic.getStringValue(0);
					break;
			}
			
			// Byte arrays and strings are both Serializable, and a repeated key keeps the last
			// operation's value.
			responseParams.putSerializable(key, data);
		}
	}

}
