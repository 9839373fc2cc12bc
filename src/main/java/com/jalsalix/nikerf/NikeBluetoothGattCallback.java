/*
 * Receives GATT events for one NikeBLEDevice and turns them into device state changes and
 * completed operations. Most callbacks cancel the device's timeout at once and post the real work
 * to the device's handler, so it runs in order with that handler's other work. A requested connect
 * goes to service discovery in DISCOVERING_SERVICES, then to CONNECTED and ACTIVE once
 * onServicesDiscovered succeeds. A drop while not in DISCONNECTED triggers cleanupAndReconnect.
 * Read, write and descriptor-write results complete the device's current BLEOperation and then
 * schedule the next one, while notifications are wrapped as NOTIFY operations and handed over
 * directly.
 */
package com.jalsalix.nikerf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.jalsalix.nikerf.NikeBLEDevice.DeviceState;
import com.jalsalix.nikerf.link.BLEOperation;
import com.jalsalix.nikerf.link.BLEOperation.BLEOperationType;
import com.jalsalix.nikerf.link.NikeTransaction;
import com.jalsalix.nikerf.util.Convert;
import com.jalsalix.nikerf.util.LogManager;

public class NikeBluetoothGattCallback extends BluetoothGattCallback
{
    /**
     * The only device whose state this callback reads and changes; every handler below goes
     * through it.
     */
    final NikeBLEDevice mDevice;

    public NikeBluetoothGattCallback(NikeBLEDevice device) {
    	
    	// A null argument fails this instanceof test, so construction throws
    	// IllegalArgumentException rather than storing null.
    	if (!(device instanceof NikeBLEDevice)) {
    		throw new IllegalArgumentException("only NikeBLEDevice is allowed");
    	}
    	
    	mDevice = device;
    }

    /*
     * Abstractions over BluetoothGattCallback
     */
    
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, 
            final int status, 
            final int newState)
    {
        // Called before posting, so the timeout is cancelled as soon as the event arrives rather
        // than when the handler reaches it.
        mDevice.cancelTimeout();

        // Deferring to the device's handler puts connection changes in order with the operation
        // results posted by the other callbacks.
        mDevice.mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogManager.logI("Device", NikeBLEDevice.TAG, "onConnectionStateChange device=" + mDevice.getDeviceAddress() +
                             ", status=" + status +
                             ", newState=" + newState +
                             ", threadID = " + Thread.currentThread().getId() +
                             ", threadName = " + Thread.currentThread().getName());
                processConnectionStateChanged(gatt, status, newState);
            }
        });
    } // end onConnectionStateChange
    
    /**
     * Only STATE_CONNECTED and STATE_DISCONNECTED are acted on; any other newState is logged and
     * ignored. Protected, so a subclass can change the handling while the posting stays in
     * onConnectionStateChange.
     */
    protected void processConnectionStateChanged(BluetoothGatt gatt, int status, int newState) {
        LogManager.logD("Device", NikeBLEDevice.TAG, getClass().getSimpleName() +
                     ":processConnectionStateChanged: state = " + newState);

        if (newState == BluetoothProfile.STATE_CONNECTED) {
        	 // mConnectRequested tells connections this device asked for apart from ones it did
        	 // not; this method clears it only on a successful connect.
        	 if (mDevice.mConnectRequested) {
	            /*
	             * Attempt to discover services after successful connection.
	             */
	            if (status == BluetoothGatt.GATT_SUCCESS) {
	                // reset connection requested flag.
	                mDevice.mConnectRequested = false;
	                
	                LogManager.logD("Device", NikeBLEDevice.TAG, "discovering services");
	                
	                // A false return means the request could not be issued; otherwise the result
	                // arrives in onServicesDiscovered, which accepts it only in
	                // DISCOVERING_SERVICES.
	                if (gatt.discoverServices()) {
	                    mDevice.setDeviceState(DeviceState.DISCOVERING_SERVICES);
	                } else {
	                    LogManager.logE("Device", NikeBLEDevice.TAG, "onConnectionStateChange: Cannot discover services");
	                    // Disconnecting and marking DISCONNECTED before the abort means the
	                    // disconnect event that follows is handled as intended, closing the proxy,
	                    // instead of reconnecting.
	                    mDevice.getBLEGattProxy().disconnect();
	                    mDevice.setDeviceState(DeviceState.DISCONNECTED);
	                    mDevice.abortOperations();
	                    // couldn't discover services, so disconnect and 
	                    // report the device as invalid
	                    mDevice.updateConnectionState(status, newState, CommunicationStateListener.CommunicationState.INVALID);
	                }
	            } else {
	            	// A connect that reports a non-success status is discarded and retried with
	            	// mLastConnectionType.
	            	LogManager.logE("Device", NikeBLEDevice.TAG, "onConnectionStateChange: connected with status (" +
	                              status +
	                              "). Requesting new connection.");
	            	// clean up and retry with the last connection type
	            	mDevice.cleanupAndReconnect(status, newState, mDevice.mLastConnectionType);
	            }
        	 } else {
        		 // A connection nobody requested is dropped and reported INVALID; setting
        		 // DISCONNECTED makes its disconnect event close the proxy instead of
        		 // reconnecting.
        		 LogManager.logW("Device", NikeBLEDevice.TAG, "Received unrequested connection");
         		mDevice.getBLEGattProxy().disconnect();
   	            mDevice.updateConnectionState(status, newState, CommunicationStateListener.CommunicationState.INVALID);
    	        mDevice.setDeviceState(DeviceState.DISCONNECTED);
        	}
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            /*
             * Handle broken or dropped link 
             */
        	LogManager.logD("Device", NikeBLEDevice.TAG, "onConnectionStateChanged: disconnected");
        	// Pending operations are aborted on every disconnect, whether or not it was expected.
        	mDevice.abortOperations();

            // Any state other than DISCONNECTED means the link dropped on its own; for example a
            // drop during DISCOVERING_SERVICES or CONNECTED leads to cleanupAndReconnect with
            // true.
            if (mDevice.getDeviceState() != DeviceState.DISCONNECTED) {
	            	// connection did not intend to drop.
	            	// so re-establish.
                mDevice.cleanupAndReconnect(status, newState, true);
            } else {
                LogManager.logD("Device", NikeBLEDevice.TAG, "setting to available");

                // The GATT client is closed only after an intended disconnect; the device is then
                // reported AVAILABLE.
                mDevice.getBLEGattProxy().close();

                // the device is still just available
                mDevice.updateConnectionState(status, newState, CommunicationStateListener.CommunicationState.AVAILABLE);
            }

        }
    }
    
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, final int status)
    {
        mDevice.cancelTimeout();

        mDevice.mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogManager.logW("Device", NikeBLEDevice.TAG, "onServicesDiscovered() status = " + status);

                // Late or repeated results are ignored unless a discovery started by
                // processConnectionStateChanged is still pending.
                if (mDevice.getDeviceState() != DeviceState.DISCOVERING_SERVICES) {
                    LogManager.logW("Device", NikeBLEDevice.TAG,
                            "Services discovered in invalid state (" +
                            mDevice.getDeviceState() +
                            ") ignoring");
                    return;
                }

                if (status == BluetoothGatt.GATT_SUCCESS) {
                	// Only here does a connection become usable: the device is reported ACTIVE and
                	// its state set to CONNECTED.
                	mDevice.updateConnectionState(BluetoothProfile.STATE_CONNECTED, status, CommunicationStateListener.CommunicationState.ACTIVE);
                    mDevice.setDeviceState(DeviceState.CONNECTED);
                } else {
                    // Same teardown as a failed discoverServices call, so the resulting disconnect
                    // event is not turned into a reconnect.
                    mDevice.getBLEGattProxy().disconnect();
                    mDevice.setDeviceState(DeviceState.DISCONNECTED);
                    mDevice.abortOperations();
                    // couldn't discover services, so disconnect and 
                    // report the device as invalid
                	mDevice.updateConnectionState(BluetoothProfile.STATE_DISCONNECTED, 0, CommunicationStateListener.CommunicationState.INVALID);
                }

            }
        });
    } // end onServicesDiscovered()
    
    /**
     * Notifications are passed on as completed NOTIFY operations.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) 
    {
        // Unlike the other callbacks, this one cancels no timeout, posts nothing to the handler
        // and schedules no next operation; it runs on the thread that delivers the callback.
        LogManager.logV("Device", NikeBLEDevice.TAG, "onCharacteristicChanged: " +
                     Convert.bytesToHexString(characteristic.getValue()));
        
        // A fresh operation rather than the current one, since a notification answers no queued
        // request; the characteristic carries the received value.
        BLEOperation operation = new BLEOperation(null);
        operation.setOperationType(BLEOperationType.NOTIFY);
        operation.setCharacteristic(characteristic);
        
        mDevice.handleCompletedOperation(operation, BluetoothGatt.GATT_SUCCESS);

    }
    
    @Override
    public void onCharacteristicRead (BluetoothGatt gatt, 
            final BluetoothGattCharacteristic characteristic, 
            final int status) 
    {
        mDevice.cancelTimeout();

        mDevice.mHandler.post(new Runnable() {

            @Override
            public void run() {

                // Results are matched to the device's current operation; with none, the read is
                // logged and dropped without scheduling the next one.
                NikeTransaction.TransactionOperation operation = mDevice.getCurrentOperation();
                
                if (operation == null) {
                    LogManager.logE("Device", NikeBLEDevice.TAG, "Characteristic was read but has no associated operation");
                    return;
                }

                if (!(operation instanceof BLEOperation)) {
                    // Thrown inside the posted Runnable, so it surfaces on the handler's thread,
                    // not in the GATT callback.
                    throw new IllegalStateException("this GATT callback class only processes BLEOperation types");
                }
                
                BLEOperation cOp = (BLEOperation) operation;
                
                // A read arriving while another operation type is current is ignored, leaving that
                // operation in place and scheduling nothing.
                if (cOp.getOperationType() != BLEOperationType.READ) {
                    LogManager.logE("Device", NikeBLEDevice.TAG,
                                 String.format("Unexpected operation type (%s)", cOp.getOperationType().toString()));
                    return;
                }
                
                LogManager.logV("Device", NikeBLEDevice.TAG, "onCharacteristicRead: " +
                        Convert.bytesToHexString(characteristic.getValue()));

                cOp.setCharacteristic(characteristic);

                // Completion is reported before the next operation is scheduled, so the result is
                // handled before the queue moves on.
                mDevice.handleCompletedOperation(cOp, status);

                mDevice.scheduleNextOperation();                
            }
        });
    } // end onCharacteristicRead()
    
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
            final BluetoothGattCharacteristic characteristic, 
            final int status) 
    {
        mDevice.cancelTimeout();
        
        mDevice.mHandler.post(new Runnable() {

            @Override
            public void run() {
                NikeTransaction.TransactionOperation operation = mDevice.getCurrentOperation();
                
                if (operation == null) {
                    LogManager.logE("Device", NikeBLEDevice.TAG, "Characteristic was read but has no associated operation");
                    return;
                }

                if (!(operation instanceof BLEOperation)) {
                    throw new IllegalStateException("this GATT callback class only processes BLEOperation types");
                }

                LogManager.logV("Device", NikeBLEDevice.TAG, "onCharacteristicWrite: " +
                        Convert.bytesToHexString(characteristic.getValue()));

                BLEOperation cOp = (BLEOperation) operation;
                
                // Only a current WRITE accepts this result; otherwise it is logged and the current
                // operation is left as it was.
                if (cOp.getOperationType() != BLEOperationType.WRITE) {
                    LogManager.logE("Device", NikeBLEDevice.TAG, "Unexpected characteristic write occured");
                    return;
                }

                cOp.setCharacteristic(characteristic);

                mDevice.handleCompletedOperation(cOp, status);

                // As with reads, the next queued operation starts only after this write result is
                // handled.
                mDevice.scheduleNextOperation();                

            }
        });

    } // end onCharacteristicWrite()
    
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
            final BluetoothGattDescriptor descriptor,
            final int status)
    {
        mDevice.cancelTimeout();
        
        mDevice.mHandler.post(new Runnable() {

            @Override
            public void run() {
                NikeTransaction.TransactionOperation operation = mDevice.getCurrentOperation();
                
                if (operation == null) {
                    LogManager.logE("Device", NikeBLEDevice.TAG, "Characteristic was read but has no associated operation");
                    return;
                }

                if (!(operation instanceof BLEOperation)) {
                    throw new IllegalStateException("this GATT callback class only processes BLEOperation types");
                }

                // The parent characteristic is used only for the log line below.
                BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
                LogManager.logD("Device", NikeBLEDevice.TAG, String.format("onDescriptorWrite status=%d descriptor='%s' characteristic='%s' characteristic write type=%d)", 
                             status, 
                             descriptor.getUuid().toString(), 
                             characteristic.getUuid(), 
                             characteristic.getWriteType()));

                BLEOperation cOp = (BLEOperation) operation;
                
                // Descriptor writes complete only a current WRITE_DESCRIPTOR operation; the
                // descriptor is stored on it for handleCompletedOperation.
                if (cOp.getOperationType() != BLEOperationType.WRITE_DESCRIPTOR) {
                    LogManager.logE("Device", NikeBLEDevice.TAG, "Unexpected descriptor write occured");
                    return;
                }

                cOp.setDescriptor(descriptor);

                mDevice.handleCompletedOperation(cOp, status);

                // The next queued operation starts only after the descriptor result has been
                // handled.
                mDevice.scheduleNextOperation();                

            }
        });

    } // end onDescriptorWrite()

}
