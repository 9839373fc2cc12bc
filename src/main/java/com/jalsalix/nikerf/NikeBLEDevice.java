/*
 * Represents one BLE peripheral, wrapping its BluetoothGatt connection and running GATT reads,
 * writes and notification setup one at a time. Link-layer code works through the anonymous
 * GattProxy: it queues BLEOperations and registers a listener per characteristic or descriptor
 * UUID. Operations are started from a FIFO queue on the main-looper Handler. Each result,
 * including aborts, is routed to the listener registered for the operation's UUID. A single shared
 * timeout Runnable guards connecting, service discovery and each in-flight operation, and firing
 * it in an active state tears the link down.
 */
package com.jalsalix.nikerf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.jalsalix.nikerf.link.BLEOperation;
import com.jalsalix.nikerf.link.BLEOperation.BLEOperationType;
import com.jalsalix.nikerf.link.BLEOperationListener;
import com.jalsalix.nikerf.link.GattProxy;
import com.jalsalix.nikerf.link.NikeTransaction;
import com.jalsalix.nikerf.util.LogManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * All relevant information regarding a device that connects over BLE
 * 
 */
public class NikeBLEDevice extends NikeDevice {
	public static final String ZONE = "Device";

	public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static final String TAG = NikeBLEDevice.class.getSimpleName();

    public static final int GATT_ENCRYPED_MITM = 0;

    /** Attribute handle is invalid. */
    public static final int GATT_INVALID_HANDLE = 0x01;

    public static final int GATT_INVALID_PDU = 0x04;

    public static final int GATT_INSUF_AUTHORIZATION = 0x08;

    public static final int GATT_PREPARE_Q_FULL = 0x09;

 /** A resource needed for the operation cannot be found. */
    public static final int GATT_NOT_FOUND = 0x0a;

    /** Length of attribute payload is not appropriate for a long offset operation. */
    public static final int GATT_NOT_LONG = 0x0b;

    public static final int GATT_INSUF_KEY_SIZE = 0x0c;

    public static final int GATT_ERR_UNLIKELY = 0x0e;

    /** Attribute Group Type is not valid */
    public static final int GATT_UNSUPPORT_GRP_TYPE = 0x10;

   /** Attribute can't be read or write because the resources are not enough. */
    public static final int GATT_INSUF_RESOURCE = 0x11;

    public static final int GATT_DB_FULL = 0x83;

    public static final int GATT_WRONG_STATE = 0x82;

    /** an internal error occured in the GATT module. */
    public static final int GATT_INTERNAL_ERROR = 0x81;

    public static final int GATT_NO_RESOURCES = 0x80;

    public static final int GATT_BUSY = 0x84;

    public static final int GATT_ERROR = 0x85;

    /** Command has been sent */
    public static final int GATT_CMD_STARTED = 0x86;

    /**
     * Illegal parameter.
     */
    public static final int GATT_ILLEGAL_PARAMETER = 0x87;

    /**
     * Pending state.
     */
    public static final int GATT_PENDING = 0x88;

    public static final int GATT_AUTH_FAIL = 0x89;

    /**
     * More buffer is requried to read.
     */
    public static final int GATT_MORE = 0x8a;

    /**
     * Invalid configuration.
     */
    public static final int GATT_INVALID_CFG = 0x8b;

    /**
     * Service started.
     */
    public static final int GATT_SERVICE_STARTED = 0x8c;

    public static final int GATT_NOT_ENCRYPTED = 0x8e;

    public static final int GATT_ENCRYPED_NO_MITM = 0x8d;


	enum DeviceState {
		DISCONNECTED, CONNECTING, DISCOVERING_SERVICES, CONNECTED, WAITING_FOR_RECONNECTION,
	}

    final BluetoothDevice mBtDevice;
    private Bundle mAdvertismentData;
    BluetoothGatt mGatt;
	Context mContext;

	boolean mConnectRequested = false;
	/**
	 * Holds the autoconnect flag passed to the most recent connectGatt call; it is not updated
	 * when an existing gatt is reused through mGatt.connect().
	 */
	boolean mLastConnectionType = false;

	/**
	 * Maps a characteristic or descriptor UUID to the one listener that receives completed
	 * operations for it; registering the same UUID again replaces the earlier listener.
	 */
	protected HashMap<UUID, BLEOperationListener> mForwarderMap = new HashMap<>();
    protected final NikeBluetoothGattCallback mGattCallback;

    /**
     * Delays in milliseconds: 5000 per GATT operation, 5000 for service discovery and 35000 for a
     * direct connection attempt.
     */
    private final long GATT_OPERATION_TIMEOUT = 5 * 1000;
    private final long DISCOVERY_TIMEOUT = 5 * 1000;
    private final long CONNECTION_TIMEOUT = 35 * 1000;

    /**
     * Bound to the main looper, so posted operation processing, failure handling and timeouts run
     * one after another on the main thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
	BLEOperation mCurrentOperation;
	protected final Queue<BLEOperation> mOperationQueue = new LinkedList<>();
    /**
     * Guarded by synchronizing on mTimeout; it is true while mTimeout is posted, so at most one
     * timeout is pending for this device.
     */
    private boolean mTimeoutRunning = false;
    private Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            handleTimeout();
        }
    };

	private DeviceState mDeviceState = DeviceState.DISCONNECTED;

	/**
	 * Create a device to be used with a gatt server
	 * 
	 * @param device
	 * @param advertisementData
	 */
	public NikeBLEDevice(BluetoothDevice device, Bundle advertisementData) {
		if (device == null) {
			LogManager.logW(ZONE, TAG, "device is null.");
		}
		mBtDevice = device;
		mAdvertismentData = advertisementData;
		// The callback receives this device, so GATT events can reach the state and queue held
		// here.
		mGattCallback = new NikeBluetoothGattCallback(this);
	}

	/**
	 * Inside this anonymous class, unqualified calls to disconnect() and close() resolve to the
	 * proxy's own methods, not the device's overrides.
	 */
	private GattProxy mGattProxy = new GattProxy() {

		// Stops the failure runnable from re-entering while it is tearing down, since
		// abortOperations notifies listeners that may call indicateFailure again.
		boolean mProcessingFailure = false;

		@Override
		public BluetoothGattCharacteristic getCharacteristic(UUID id) {

			// Throws NikeException unless the link is ACTIVE, so lookups never run against an
			// unconnected gatt.
			if (getCommunicationState() != CommunicationStateListener.CommunicationState.ACTIVE)
				throw new NikeException("Cannot access unconnected device");

            logServices();
			LogManager.logD(ZONE, TAG, "Searching for characteristic: " + id);
			List<BluetoothGattService> services = mGatt.getServices();

			if (services != null) {
				/*
				 * The following code traverses all services and characteristics
				 * to find the one with the requested UUID
				 */
				for (BluetoothGattService service : services) {

					List<BluetoothGattCharacteristic> mCharacteristics = service.getCharacteristics();
					// The search returns the first match in service order, so a UUID present in
					// two services resolves to the one listed first.
					for (BluetoothGattCharacteristic characteristic : mCharacteristics) {
						if (characteristic.getUuid().compareTo(id) == 0) {
							LogManager.logI(ZONE, TAG, "Found characteristic: " + characteristic.getUuid());
							return characteristic;
						}
					}
				}
			}

			LogManager.logI(ZONE, TAG, "unable to find characteristic: " + id);
			return null;
		}

        // Debug dump of every discovered service with its characteristics' properties and
        // permissions, written before each characteristic lookup.
        private void logServices() {
            LogManager.logD(ZONE, TAG, "=========== services ==============");
            List<BluetoothGattService> services = mGatt.getServices();
            if (services == null) {
                LogManager.logD(ZONE, TAG, "no services");
                return;
            }
            for (BluetoothGattService service: services) {
                LogManager.logD(ZONE, TAG, "service " + service.getUuid().toString());
                List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
                if (chars == null || chars.size() <= 0) {
                    LogManager.logD(ZONE, TAG, "     no characteristics");
                } else {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        LogManager.logD(ZONE, TAG, String.format("     characteristic %s: properties %d, permissions %d",
                                characteristic.getUuid().toString(),
                                characteristic.getProperties(),
                                characteristic.getPermissions()));
                    }
                }
            }
        }

		@Override
		public void queueOperation(BLEOperation operation) {
			mOperationQueue.add(operation);
			// Schedules only when idle and the queue just went from empty to one item. Example:
			// adding A and then B before the posted runnable polls gives size 1 and then size 2,
			// so only one processNextOperation is posted and it takes A first. An item added while
			// mCurrentOperation is set waits for a later scheduleNextOperation call.
			if (mCurrentOperation == null) {
				if (mOperationQueue.size() == 1) {
					scheduleNextOperation();
				}
			}
		}

		@Override
		public void registerCharacteristicCallback(UUID characteristicUuid, BLEOperationListener listener) {
			LogManager.logD(ZONE, TAG, "adding uuid " + characteristicUuid + " and callback class "
					+ listener.getClass().getSimpleName() + " to logical link forward map");

			mForwarderMap.put(characteristicUuid, listener);
		}

		/**
		 * Aborts all operations and disconnects the device on the main thread.
		 */
		@Override
		public void indicateFailure() {
			LogManager.logD(ZONE, TAG, "indicateFailure()");
            // Posted rather than run inline, so teardown does not interleave with an operation or
            // timeout already running on the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogManager.logD(ZONE, TAG, "indicateFailure runnable()");
                    if (!mProcessingFailure) {
                        mProcessingFailure = true;
                        abortOperations();
                        // Calls the proxy's disconnect and then reports INVALID, not the
                        // device-level disconnect that reports AVAILABLE.
                        disconnect();
                        updateConnectionState(0, 0, CommunicationStateListener.CommunicationState.INVALID);
                        setDeviceState(DeviceState.DISCONNECTED);
                        mProcessingFailure = false;
                    }
                }
            });
		}

		@Override
		public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {

			// Returning false when no gatt exists makes processNextOperation treat the start as
			// failed and report GATT_FAILURE.
			return (mGatt == null) ? (false) : (mGatt.setCharacteristicNotification(characteristic, enable));
		}

		@Override
		public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {

			return (mGatt == null) ? (false) : (mGatt.readCharacteristic(characteristic));
		}

		@Override
		public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {

			return (mGatt == null) ? (false) : (mGatt.writeCharacteristic(characteristic));
		}

		@Override
		public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {

			return (mGatt == null) ? (false) : (mGatt.writeDescriptor(descriptor));
		}

		@Override
		public boolean connect(Context context, boolean autoconnect) {
			LogManager.logD(ZONE, TAG, "connect()");
			mContext = context;
			mConnectRequested = true;

			if (mGatt == null) {
                mLastConnectionType = autoconnect;
				mGatt = mBtDevice.connectGatt(context, autoconnect, mGattCallback);
				if (mGatt == null) {
					LogManager.logE(ZONE, TAG, "Unable to connect Gatt");
					mConnectRequested = false;
					return false;
				}
			} else if (!mGatt.connect()) {
				LogManager.logE(ZONE, TAG, "Gatt.connect failed");
                close();
				return false;
			}

            if (!autoconnect) {
                setDeviceState(DeviceState.CONNECTING);
            }
			return true;
		}

		@Override
		public void disconnect() {
			mConnectRequested = false;
			if (mBtDevice == null) {
				LogManager.logD(ZONE, TAG, "disconnect() device = already null (no address)");
			} else {
				LogManager.logD(ZONE, TAG, "disconnect() device=" + mBtDevice.getAddress());
			}

			if (mGatt != null) {
                LogManager.logD(ZONE, TAG, "disconnecting gatt");
				// Disconnects, closes and then drops the gatt, so the next connect takes the
				// connectGatt path.
				mGatt.disconnect();
                mGatt.close();
                mGatt = null;
			} else {
				LogManager.logW(ZONE, TAG, "gatt set to null.  Ignoring disconnect call");
			}
		}

		@Override
		public boolean hasServiceUUID(UUID serviceUuid) {
			// True only when ACTIVE and the discovered services include the UUID; an empty or null
			// service list gives false.
			if (getCommunicationState() != CommunicationStateListener.CommunicationState.ACTIVE)
				return false;

			if (mGatt == null)
				return false;
			
			List<BluetoothGattService> services = mGatt.getServices();
			if (services == null)
				return false;

			if (services.size() == 0)
				return false;

			for (BluetoothGattService service : services) {
				if (service.getUuid().equals(serviceUuid)) {
					return true;
				}
			}

			return false;
		}

		@Override
		public void close() {
			if (mGatt != null) {
				mGatt.close();
				mGatt = null;
			}
		}
	};

	DeviceState getDeviceState() {
		return mDeviceState;
	}

	/**
	 * Arms the shared timeout on entry to CONNECTING (35 s) or DISCOVERING_SERVICES (5 s). Any
	 * other state leaves an already running timer untouched, so it may still fire later against
	 * the new state.
	 */
	void setDeviceState(DeviceState inputState) {
		LogManager.logD(ZONE, TAG, "setDeviceState nextState=" + inputState.name());
		// see if we're transitioning to a state that has a timeout task
		// associated
		switch (inputState) {
		case CONNECTING:
			setTimeout(CONNECTION_TIMEOUT);
			break;
		case DISCOVERING_SERVICES:
			setTimeout(DISCOVERY_TIMEOUT);
			break;
		default:
			break;
		}
		mDeviceState = inputState;
	}

	/**
	 * Safe to call when nothing is pending; it only logs.
	 */
	void cancelTimeout() {
        LogManager.logD(ZONE, TAG, "cancelTimeout");
        synchronized (mTimeout) {
            if (mTimeoutRunning) {
                mHandler.removeCallbacks(mTimeout);
                mTimeoutRunning = false;
            } else {
                LogManager.logD(ZONE, TAG, "Trying to cancel non-running timeout");
            };
        }
	}

	/**
	 * Re-arming restarts the countdown: a running timer is removed first. The nested cancelTimeout
	 * call re-enters the mTimeout monitor, which Java allows.
	 */
	void setTimeout(long delayMillis) {
        synchronized (mTimeout) {
            if (mTimeoutRunning) {
                LogManager.logE(ZONE, TAG, "Trying to enable timeout twice.");
                cancelTimeout();
            }
            LogManager.logD(ZONE, TAG, "setTimeout delayMillis=" + delayMillis);
            mHandler.postDelayed(mTimeout, delayMillis);
            mTimeoutRunning = true;
        }
	}
	
	/**
	 * The flag check drops a run whose timer was already marked cancelled. The action depends on
	 * mDeviceState, not on what armed the timer, so a 5 s operation timeout while CONNECTED
	 * disconnects the whole link and aborts every operation.
	 */
	final void handleTimeout() {
		LogManager.logD(ZONE, TAG, "Timeout in state: " + mDeviceState.name());
		
        synchronized(mTimeout) {
            if (!mTimeoutRunning) {
                LogManager.logE(ZONE, TAG, "got timeout when it is not running??? Ignoring.");
                return;
            }
            mTimeoutRunning = false;
        }

		switch(mDeviceState) {
		case DISCONNECTED:
        case WAITING_FOR_RECONNECTION:
            LogManager.logD(ZONE, TAG, "device is disconnected or waiting for a connection.  Ignoring timeout.");
			break;
		case CONNECTING:
			mGattProxy.disconnect();
			updateConnectionState(0, 0, CommunicationStateListener.CommunicationState.INVALID);
			setDeviceState(DeviceState.DISCONNECTED);
			break;
		case DISCOVERING_SERVICES:
		case CONNECTED:
			mGattProxy.disconnect();
			abortOperations();
			updateConnectionState(0, 0, CommunicationStateListener.CommunicationState.INVALID);
			setDeviceState(DeviceState.DISCONNECTED);
		}
	}
	
	private void abortOperationQueue() {
		// Every queued operation is reported to its listener with GATT_FAILURE before the queue is
		// cleared.
		for (BLEOperation op: mOperationQueue) {
			handleCompletedOperation(op, BluetoothGatt.GATT_FAILURE);
		}
		mOperationQueue.clear();
	}
	
	/**
	 * Clear all operations in both the current operation and the queue
	 */
	void abortOperations() {
		LogManager.logD(ZONE, TAG, "abortOperations");
		abortOperationQueue();
		// cancel current operation
		if (mCurrentOperation != null) {
			handleCompletedOperation(mCurrentOperation, BluetoothGatt.GATT_FAILURE);
			mCurrentOperation = null;
		}
	}

	@Override
	protected void close() {
		disconnect();
		super.close();
		mForwarderMap.clear();
		LogManager.logD(ZONE, TAG, "cleared UUID, LogicalLinkGattCallback mapping");
	}
	
	@Override
	protected boolean connect(Context context, boolean useKnownMac) {
		if (getCommunicationState() != CommunicationStateListener.CommunicationState.ACTIVE) {
			mContext = context;
			mConnectRequested = true;
			return getBLEGattProxy().connect(context, false);
		} else {
			return true;
		}
	}

	/**
	 * Closes the gatt without disconnecting, so the proxy connect below builds a new one with
	 * connectGatt. With autoConnect false, that connect sets CONNECTING and arms the 35 s timer.
	 * The state is then overwritten to WAITING_FOR_RECONNECTION, in which handleTimeout ignores
	 * the timer. On failure the link is reported INVALID.
	 */
	void cleanupAndReconnect(int status, int profileState, boolean autoConnect) {
		LogManager.logD(ZONE, TAG, "cleanupAndReconnect");
		GattProxy gatt = getBLEGattProxy();
		gatt.close();
		abortOperations();
		
		if (gatt.connect(mContext, autoConnect)) {
			mConnectRequested = true;
			updateConnectionState(status, profileState, CommunicationStateListener.CommunicationState.PENDING);
			setDeviceState(DeviceState.WAITING_FOR_RECONNECTION);
			LogManager.logD(ZONE, TAG, "setting to pending");
		} else {
			gatt.disconnect();
			updateConnectionState(status, profileState, CommunicationStateListener.CommunicationState.INVALID);
			setDeviceState(DeviceState.DISCONNECTED);
			LogManager.logD(ZONE, TAG, "setting to invalid");
		}
	}

	@Override
	public void disconnect() {
		mConnectRequested = false;
		setDeviceState(DeviceState.DISCONNECTED);
		getBLEGattProxy().disconnect();
		updateConnectionState(0, 0, CommunicationStateListener.CommunicationState.AVAILABLE);
	}

	public GattProxy getBLEGattProxy() {
		return mGattProxy;
	}

	/**
	 * Get the device address
	 * 
	 * @return deviceAddress
	 */
	public String getDeviceAddress() {
		return mBtDevice.getAddress();
	}

	@Override
	public byte[] getUserToken() {
		// Reads the "MANUDATA" byte array from the advertisement bundle; Bundle returns null when
		// the key is absent.
		return mAdvertismentData.getByteArray("MANUDATA");
	}

	@Override
	void handleCompletedOperation(NikeTransaction.TransactionOperation onto, int status) {
		if (!(onto instanceof BLEOperation)) {
			throw new IllegalArgumentException("this class can only process BLEOperation types");
		}
		BLEOperation current = (BLEOperation) onto;
		current.setStatus(status);

		UUID targetUuid = null;

		BluetoothGattCharacteristic currentCharacteristic = current.getCharacteristic();
		BluetoothGattDescriptor currentDescriptor = current.getDescriptor();

		if (currentCharacteristic != null) {
			targetUuid = currentCharacteristic.getUuid();
			LogManager.logD(ZONE, TAG, "current operation has a characteristic assigned. using that");
		} else if (currentDescriptor != null) {
			targetUuid = currentDescriptor.getUuid();
			LogManager.logD(ZONE, TAG, 
					"current operation has no characteristic assigned. using descriptor");
		}

		BLEOperationListener forwarder = mForwarderMap.get(targetUuid);
		if (forwarder == null) {
			LogManager.logD(ZONE, TAG, "logical link unresolved for UUID " + targetUuid + ". ignoring.");
		} else {
            forwarder.onBLEOperationReceived(current);
		}
	}
	
	@Override
	public boolean hasServiceUUID(UUID uuid) {
		List<ParcelUuid> advertisedServices = mAdvertismentData.getParcelableArrayList("SERVICES");
		if (advertisedServices != null) {
			for (ParcelUuid advertised : advertisedServices) {
				if (advertised.getUuid().equals(uuid)) {
					return true;
				}
			}
		}

		return getBLEGattProxy().hasServiceUUID(uuid);
	}

	@Override
	void scheduleNextOperation() {
        // Always posted, so processing starts on the main thread even when the caller is
        // elsewhere.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                processNextOperation();
            }
        });
	}

	/**
	 * Polls until one operation has started and awaits a GATT callback, or the queue is empty.
	 */
	final void processNextOperation() {
		boolean operationStarted = false;

		while (!operationStarted) {

			mCurrentOperation = mOperationQueue.poll();
			if (mCurrentOperation == null) {
				break;
			}

			BLEOperationType operationType = mCurrentOperation.getOperationType();
			BluetoothGattDescriptor currentDescriptor = mCurrentOperation.getDescriptor();
			BluetoothGattCharacteristic currentCharacteristic = mCurrentOperation.getCharacteristic();
			// When the link is not ACTIVE, only the polled operation is failed; the rest stay
			// queued.
			if (getCommunicationState() != CommunicationStateListener.CommunicationState.ACTIVE) {
				handleCompletedOperation(mCurrentOperation, BluetoothGatt.GATT_FAILURE);
				mCurrentOperation = null;
				break;
			}
			// An operation with neither target is dropped without notifying any listener, and the
			// next poll overwrites mCurrentOperation.
			if (currentCharacteristic == null && currentDescriptor == null) {
				LogManager.logE(ZONE, TAG, "Cannot process empty operation");
				continue;
			}

			switch (operationType) {
			case READ:
				setTimeout(GATT_OPERATION_TIMEOUT);
				operationStarted = getBLEGattProxy().readCharacteristic(currentCharacteristic);
				break;
			case WRITE:
				setTimeout(GATT_OPERATION_TIMEOUT);
				operationStarted = getBLEGattProxy().writeCharacteristic(currentCharacteristic);
				break;
			case WRITE_DESCRIPTOR:
				setTimeout(GATT_OPERATION_TIMEOUT);
				operationStarted = getBLEGattProxy().writeDescriptor(currentDescriptor);
				break;
			case NOTIFY_START:
				LogManager.logD(ZONE, TAG, "NOTIFY_START");
				// Without the configuration descriptor, operationStarted stays false and the
				// operation is reported as failed. A NOTIFY operation is likewise reported as a
				// failure, since nothing starts it.
				BluetoothGattDescriptor configDescriptor = currentCharacteristic
						.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
				if (configDescriptor != null) {
					operationStarted = getBLEGattProxy().setCharacteristicNotification(currentCharacteristic, true);
					if (operationStarted) {
						// enable notifications on the remote side by writing
						// the client characteristic configuration descriptor
						configDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						BLEOperation configureOperation = new BLEOperation(BLEOperationType.WRITE_DESCRIPTOR);
						configureOperation.setDescriptor(configDescriptor);
						// mCurrentOperation is non-null here, so queueOperation does not schedule.
						// Because operationStarted is reset below, this loop itself polls the
						// queue again and reaches the descriptor write in FIFO order.
						mGattProxy.queueOperation(configureOperation);
					}
				}
				break;
			case NOTIFY:
				break;
			case NOTIFY_STOP:
				LogManager.logD(ZONE, TAG, "NOTIFY_STOP");
				operationStarted = getBLEGattProxy().setCharacteristicNotification(currentCharacteristic, false);
				break;
			}

			if (!operationStarted) {
				LogManager.logD(ZONE, TAG, "Failed to start GATT operation type=" + operationType);
				cancelTimeout();
				handleCompletedOperation(mCurrentOperation, BluetoothGatt.GATT_FAILURE);
			}

			// A successful NOTIFY_START or NOTIFY_STOP is not reported to any listener; the loop
			// simply moves on to the next queued operation.
			if (operationType == BLEOperationType.NOTIFY_START || operationType == BLEOperationType.NOTIFY_STOP) {
				// these operations won't receive a callback.  recycle.
				operationStarted = false;
			}
		}
	}

    @Override
	NikeTransaction.TransactionOperation getCurrentOperation() {
		return mCurrentOperation;
	}
}
