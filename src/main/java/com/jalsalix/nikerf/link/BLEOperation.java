/*
 * Holds the details of one BLE GATT step as a NikeTransaction operation: its kind, the
 * characteristic or descriptor it targets, a UUID and an integer status. Apart from the type,
 * which one constructor accepts, each field is filled in through a plain setter after
 * construction. Until then the getters return null for those fields, and the status reads 0 until
 * setStatus is called.
 */
package com.jalsalix.nikerf.link;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Information for BLE-specific operations, upcoming and completed
 *
 */
public class BLEOperation implements NikeTransaction.TransactionOperation {
    private int mStatus = 0;
    /** The bluetooth gatt descriptor */
    private BluetoothGattDescriptor mDescriptor;
    /** The operation type */
    private BLEOperationType mOperationType;
    /** The GATT characteristic of this operation */
    private BluetoothGattCharacteristic mCharacteristic;

    /** UUID of this operation */
    private UUID mUUID;

    public BLEOperation() {
        // blank constructor
        super();
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return mCharacteristic;
    }

    public BluetoothGattDescriptor getDescriptor() {
        return mDescriptor;
    }

    public BLEOperationType getOperationType() {
        return mOperationType;
    }

    public int getStatus() {
        return mStatus;
    }

    public UUID getUUID() {
        return mUUID;
    }

    public BLEOperation(BLEOperationType operationType) {
        super();
        mOperationType = operationType;
    }

    public void setCharacteristic(BluetoothGattCharacteristic pCharacteristic) {
        mCharacteristic = pCharacteristic;
    }

    public void setDescriptor(BluetoothGattDescriptor mDescriptor) {
        this.mDescriptor = mDescriptor;
    }

    public void setOperationType(BLEOperationType operationType) {
        mOperationType = operationType;
    }

    public void setStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    public void setUUID(UUID uuid) {
        mUUID = uuid;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        // This needs an operation type; on an instance from the no-argument constructor that never
        // had setOperationType called, it throws NullPointerException.
        result.append("BLEOperation: type=" + mOperationType.toString() );

        return result.toString();
    }

    /**
     * Known BLE Operations
     *
     */
    public enum BLEOperationType {
        NOTIFY,
        NOTIFY_START,
        NOTIFY_STOP,
        READ,
        WRITE,
        WRITE_DESCRIPTOR
    }
}
