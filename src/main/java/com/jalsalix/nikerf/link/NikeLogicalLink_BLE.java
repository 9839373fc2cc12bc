/*
 * Carries out transactions over a Bluetooth LE GATT connection. Each transaction operation names a
 * characteristic UUID. The characteristic is looked up lazily through the device's GattProxy,
 * cached, and the operation is queued on the proxy. The proxy reports finished operations back
 * through onBLEOperationReceived, which either posts the next operation or aborts the transaction.
 * Value-change notifications from registered characteristics become single-operation notification
 * transactions. When the connection leaves ACTIVE, all transactions are aborted and every cached
 * characteristic is forgotten so that it is looked up again.
 */
package com.jalsalix.nikerf.link;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.os.ParcelUuid;

import com.jalsalix.nikerf.CommunicationStateListener;
import com.jalsalix.nikerf.NikeBLEDevice;
import com.jalsalix.nikerf.NikeDevice;
import com.jalsalix.nikerf.NikeException;
import com.jalsalix.nikerf.util.LogManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class NikeLogicalLink_BLE extends NikeLogicalLink implements BLEOperationListener {
        private static final String ZONE = "LogicalLink";
        private static final String TAG = NikeLogicalLink_BLE.class.getSimpleName();

        /**
         * Bundle key to be notified of characteristic change events
         */
        public static final String KEY_CONFIGURATION_UUIDS = "LogicalLinkConfigKey_UUIDS";
        /**
         * When the key is missing, getBoolean yields false, so unresolved characteristics abort by
         * default.
         */
        public static final String KEY_IGNORE_INVALID_READS = "LogicalLinkConfigKey_IgnoreInvalidReads";

        /**
         * The operation last handed to the proxy. It is replaced by each completed non-notify
         * operation and cleared on abort or disconnect.
         */
        private BLEOperation mCurrentOperation;
        private GattProxy mGattProxy;
        /**
         * Holds only registered UUIDs. A null value means registered but not yet resolved, and a
         * non-null value is the cached characteristic.
         */
        private Map<UUID, BluetoothGattCharacteristic> mCharacteristicMap = new HashMap<UUID, BluetoothGattCharacteristic>();
        private boolean mIgnoreInvalidCharacteristicOnRead;

        public NikeLogicalLink_BLE(NikeDevice device, Bundle config) {
                super(device, config);

                // The device must be a NikeBLEDevice, or this cast throws.
                mGattProxy = ((NikeBLEDevice)device).getBLEGattProxy();

                // UUIDs are optional. Each one listed is registered for callbacks and starts
                // unresolved.
                ParcelUuid[] uuids = (ParcelUuid[])config.getParcelableArray(KEY_CONFIGURATION_UUIDS);

                if (uuids != null) {
                        for (ParcelUuid uuid : uuids) {
                                registerForCharacteristic(uuid.getUuid());
                        }
                }

                mIgnoreInvalidCharacteristicOnRead = config.getBoolean(KEY_IGNORE_INVALID_READS);
        }

        /**
         * Runs from the handler for each step of the current transaction. With the device not
         * ACTIVE, it aborts. With no operations left, it completes the transaction. Otherwise it
         * takes the next operation, resolves the characteristic and queues the operation on the
         * proxy.
         */
        @Override
        protected void doStartOperation() {
                LogManager.logD(ZONE, TAG, "doStartOperation called");

                // if we're not connected, abort the transaction - this propagates back to the user
                if (!checkCommunicationState()) {
                        LogManager.logD(ZONE, TAG, "doStartOperation: device not connected. Aborting");
                        abortCurrentTransaction("device not connnected");

                        return;
                }

                NikeTransaction transaction = getCurrentTransaction();

                if (transaction.hasNextOperation() == false) {
                        completeCurrentTransaction();
                } else {
                        mCurrentOperation = (BLEOperation)transaction.getNextOperation();

                        // Throws for a UUID that was never registered; the exception leaves the
                        // handler instead of aborting the transaction.
                        if (!mCharacteristicMap.containsKey(mCurrentOperation.getUUID())) {
                                LogManager.logW(ZONE, TAG, "Attempt to access unregistered characteristic");
                                throw new NikeException("Attempt to access unregistered characteristic");
                        }

                        BluetoothGattCharacteristic characteristic = mCharacteristicMap.get(mCurrentOperation.getUUID());

                        // A null characteristic means it was registered but never resolved, or was
                        // reset by a disconnect.
                        if (characteristic == null) {
                                LogManager.logD(ZONE, TAG, "characteristic is null");
                                try {
                                        characteristic = mGattProxy.getCharacteristic(mCurrentOperation.getUUID());
                                } catch (NikeException ex) {
                                        LogManager.logD(ZONE, TAG, "doStartOperation: " + ex.getMessage());
                                        abortCurrentTransaction("getCharacteristic failed: " + ex.getMessage());
                                        return;
                                }

                                if (characteristic != null) {
                                        LogManager.logD(ZONE, TAG, "found characteristic");
                                        mCharacteristicMap.put(mCurrentOperation.getUUID(), characteristic);
                                } else {
                                        LogManager.logD(ZONE, TAG, "characteristic still null");
                                        // Only a READ with the ignore flag set is skipped; posting
                                        // START_OPERATION moves on to the next operation. Every
                                        // other case aborts the whole transaction.
                                        if ((mCurrentOperation.getOperationType() == BLEOperation.BLEOperationType.READ) && mIgnoreInvalidCharacteristicOnRead) {
                                                LogManager.logD(ZONE, TAG, "ignoring invalid characteristic");
                                                startNextOperation();
                                        } else {
                                                LogManager.logW(ZONE, TAG, "aborting invalid characteristic operation");
                                                abortCurrentTransaction("Attempt to access invalid characteristic");
                                        }

                                        return;
                                }
                        }

                        LogManager.logD(ZONE, TAG, "setting current operation's characteristic and enqueueing");

                        mCurrentOperation.setCharacteristic(characteristic);
                        // The outcome comes back through onBLEOperationReceived.
                        mGattProxy.queueOperation(mCurrentOperation);
                }
        }

        /**
         * A NOTIFY from a registered characteristic is wrapped and posted for decoding; one from
         * an unregistered UUID is only logged. Any other operation is treated as the completion of
         * the queued one: GATT_SUCCESS advances to the next operation, and any other status aborts
         * the transaction.
         */
        @Override
        public void onBLEOperationReceived(BLEOperation operation) {
                if (operation.getOperationType() == BLEOperation.BLEOperationType.NOTIFY) {
                        BluetoothGattCharacteristic characteristic = operation.getCharacteristic();

                        // check to see if we are listening to this UUID
                        if (!mCharacteristicMap.containsKey(characteristic.getUuid())) {
                                LogManager.logW(ZONE, TAG, "Received change notification from unregistered characteristic");
                                // we are not registered, ignore and return
                        } else {
                                // Each notification gets its own single-operation transaction,
                                // tagged "NotificationCoder", separate from the request queue.
                                NikeTransaction tx = new NikeTransaction("NotificationCoder");
                                tx.addOperation(operation);
                                startNotification(tx);
                        }
                } else {
                        mCurrentOperation = operation;

                        if (operation.getStatus() != BluetoothGatt.GATT_SUCCESS) {
                                abortCurrentTransaction("Operation failed");
                        } else {
                                startNextOperation();
                        }
                }
        }

        @Override
        public void processCommunicationStateChanged(CommunicationState state) {
                LogManager.logD(ZONE, TAG, getClass().getSimpleName() + ": processCommunicationStateChanged: state = " + state);
                LogManager.logD(ZONE, TAG, "\tthread ID = " + Thread.currentThread().getId() + ", name = " + Thread.currentThread().getName());

                // Only a change away from ACTIVE has an effect. Queued requests are answered with
                // abort status and in-flight state is dropped.
                if (state != CommunicationState.ACTIVE) {
                        // if we're not connected, abort all of the transactions
                        abortTransactionQueue();
                        mCurrentOperation = null;

                        // make it so all characteristics can be rediscovered
                        for (UUID uuid : mCharacteristicMap.keySet()) {
                                mCharacteristicMap.put(uuid, null);
                        }
                }
        }

        /**
         * Registering creates the map entry, which doStartOperation requires before any access to
         * that UUID.
         */
        protected void registerForCharacteristic(UUID uuid) {
                mGattProxy.registerCharacteristicCallback(uuid, this);
                mCharacteristicMap.put(uuid, null);
        }

        @Override
        protected void abortCurrentOperation() {
                mCurrentOperation = null;
        }
}
