package com.jalsalix.nikerf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.jalsalix.nikerf.services.NikeServiceManager;
import com.jalsalix.nikerf.util.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Device manager
 */
public class NikeDeviceManager extends Service
{
    /**
     * Tag passed as the zone argument to every LogManager call in this class.
     */
    private final static String ZONE = "Device";

    /**
     * Actions sent by broadcastUpdate(). Each intent carries only the integer device ID under
     * EXTRA_DEVICE_ID, so receivers look the device up with getDevice(int).
     */
    public final static String ACTION_DEVICE_CONNECTED = "com.jalsalix.nikerf.DEVICE_CONNECTED";
    public final static String ACTION_DEVICE_DISCONNECTED = "com.jalsalix.nikerf.DEVICE_DISCONNECTED";
    public final static String ACTION_DEVICE_DISCOVERED = "com.jalsalix.nikerf.DEVICE_DISCOVERED";
    public final static String ACTION_DEVICE_INVALID = "com.jalsalix.nikerf.DEVICE_INVALID";
    public final static String ACTION_DEVICE_PENDING = "com.jalsalix.nikerf.DEVICE_PENDING";

    public final static String EXTRA_DEVICE_ID = "com.jalsalix.nikerf.EXTRA_DATA";

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    // True while device discovery is running.
    private boolean mDiscovering = false;

    // Array of DeviceFactory instances.  Each supported transport (e.g., BLE) will have one.
    private List<DeviceFactory> mDeviceFactories = new ArrayList<DeviceFactory>();

    // A set of DeviceIDs that have been seen in the current scan.
    Set<Integer> mDevicesSeenInScan = new HashSet<Integer>();

    // Is Bluetooth currently enabled?
    protected boolean mBluetoothEnabled = false;

    // Devices without a DeviceID get one assigned here before they are
    // broadcast and added to the list of discovered devices.
    private NikeDeviceListener mDiscoveredListener = new NikeDeviceListener() {
        @Override
        public void onReceive(NikeDevice device) {
            // A nonzero ID means the device was kept in an earlier pass. It is broadcast again
            // only once per scan, because startDiscovery() clears mDevicesSeenInScan.
            if (device.mDeviceId != 0) {
                if (!mDevicesSeenInScan.contains(device.mDeviceId))
                {
                    // Known device not yet seen in the current scan.
                    mDevicesSeenInScan.add(device.mDeviceId);
                    broadcastUpdate(ACTION_DEVICE_DISCOVERED, device);
                }
            } else {
                // IDs come from a static counter that starts at 1, so 0 keeps meaning unassigned.
                // The ID is taken before the service check, so a device with no services still
                // uses up a number.
                device.mDeviceId = sNextDeviceID++;

                // Once a device has been discovered, look up the services it supports.
                List<?> deviceServices = mServiceManager.discoverServices(device);
                // Only devices with at least one supported service are kept, given the connection
                // listener and broadcast. Others are only logged.
                if (deviceServices.size() > 0) {
                    // If the device has supported services, broadcast the discovery.
                    device.setConnectionListener(mConnectionListener);
                    mDevices.add(device);
                    mDevicesSeenInScan.add(device.mDeviceId);

                    // discoveryStartTime is the System.nanoTime() value stamped by
                    // startDiscovery().
                    device.setTimeFromScanToDiscovery(discoveryStartTime);

                    broadcastUpdate(ACTION_DEVICE_DISCOVERED, device);
                }

                LogManager.logW(ZONE, NikeBLEDevice.TAG, "" + deviceServices.size() + " factories found for device " + device.toString());
            }
        }
    };

    NikeBLEDeviceFactory mBLEFactory;

    /**
     * Turns each state change into one broadcast: ACTIVE becomes CONNECTED, AVAILABLE becomes
     * DISCONNECTED, and PENDING and INVALID get their own actions. Any other state sends nothing.
     */
    NikeDeviceListener mConnectionListener = new NikeDeviceListener() {

        @Override
        public void onReceive(NikeDevice device) {
            // Handle connection changes.

            final CommunicationStateListener.CommunicationState state = device.getCommunicationState();
            LogManager.logD(ZONE, TAG, "NikeDeviceListener.onReceive: state = " + state);
            if (state == CommunicationStateListener.CommunicationState.ACTIVE) {
                // The connect time is stamped before CONNECTED goes out, so it is already set when
                // receivers fetch the device.
                device.setTimeToConnect();
                broadcastUpdate(ACTION_DEVICE_CONNECTED, device);
            } else if (state == CommunicationStateListener.CommunicationState.AVAILABLE) {
                broadcastUpdate(ACTION_DEVICE_DISCONNECTED, device);
            } else if (state == CommunicationStateListener.CommunicationState.PENDING) {
                broadcastUpdate(ACTION_DEVICE_PENDING, device);
            } else if (state == CommunicationStateListener.CommunicationState.INVALID) {
                broadcastUpdate(ACTION_DEVICE_INVALID, device);
            }
        }};

    final static String TAG = NikeDeviceManager.class.getSimpleName();

    /**
     * Static and only ever incremented, so IDs keep rising across service instances in the same
     * process.
     */
    static int sNextDeviceID = 1;

    protected final List<NikeDevice> mDevices = new ArrayList<NikeDevice>();

    NikeServiceManager mServiceManager = new NikeServiceManager();

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        /**
         * Clients cannot get the service while Bluetooth is off. They get BluetoothNotEnabled
         * instead and must ask again once it is on.
         */
        public NikeDeviceManager getService() throws BluetoothNotEnabled {
            if (!mBluetoothEnabled) {
                throw new BluetoothNotEnabled();
            }
            return (NikeDeviceManager.this);
        }
    }

    /**
     * Rebroadcast a device change event
     *
     * @param action
     * @param device
     */
    final void broadcastUpdate(final String action, final NikeDevice device) {
        // Only the ID is sent, not the device object.
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DEVICE_ID, device.getDeviceId());
        sendBroadcast(intent);
    }

    /**
     * Closes and forgets every device, so getDevice() returns null for any ID until devices are
     * discovered again.
     */
    public void close() {
        for (NikeDevice device: mDevices)
            device.close();

        mDevices.clear();
    }

    /**
     * Perform connection to a device
     *
     * @param device A discovered device object
     *
     * @param autoconnect - If true, the device will automatically
     *                      connect as soon as it becomes available.
     */
    public boolean connectDevice(NikeDevice device, boolean autoconnect) {
        // Returns false without touching the device while Bluetooth is off.
        if (!mBluetoothEnabled)
            return false;

        /*
         * Before connecting to the device, set the time that the connection
         * was started.
         */
        device.setConnectionStartTime();
        return device.connect(this, autoconnect);
    }

    /**
     *  Perform disconnection to a device.
     *
     * @param device
     */
    public void disconnectDevice(NikeDevice device) {
        device.disconnect();
    }

    /**
     * Remove a device from the list of devices
     *
     * @param device
     */
    public void removeDevice(final NikeDevice device) {
        mDevices.remove(device);
    }

    /**
     * Create the supported device factories and register them for discovery.
     */
    private void discoverDeviceFactories() {
        // Right now, we only support BLE.
        mBLEFactory = (NikeBLEDeviceFactory)NikeBLEDeviceFactory.create(this);
        // create() may return null, and then no factory is registered. BluetoothNotEnabled and
        // BluetoothNotSupported thrown from here are caught in onCreate().
        if (mBLEFactory != null) {
            addDeviceFactory(mBLEFactory);
            mBLEFactory.setBTDeviceListener(mBTDeviceListener);
        }
    }

    /**
     * Add a device factory to the list of factories that will perform
     * device discovery.
     *
     * @param factory
     */
    void addDeviceFactory(DeviceFactory factory) {
        mDeviceFactories.add(factory);
    }

    /**
     * Return a NikeDevice by its unique ID.
     *
     * @param deviceID
     * @return
     */
    public NikeDevice getDevice(final int deviceID) {
        NikeDeviceCriteria filter = new NikeDeviceCriteria();

        // Set up a filter for the device ID.
        filter.setDeviceID(deviceID);
        // Returns the first match, or null.
        return getDevice(filter);
    }

    public NikeDevice getDevice(final NikeDeviceCriteria filter) {
        for (NikeDevice device: mDevices) {
            if (filter.test(device)) {
                return device;
            }
        }

        return null;
    }

    public List<NikeDevice> getDevices() {
        // A read-only view backed by mDevices, so it reflects later additions and removals.
        return Collections.unmodifiableList(mDevices);
    }

    /**
     * Return a list of all discovered devices using criteria filter
     *
     * @param filter
     * @return
     */
    public List<NikeDevice> getDevices(final NikeDeviceCriteria filter) {
        // Unlike getDevices(), this returns a new list, which is empty when nothing matches.
        final List<NikeDevice> devices = new ArrayList<NikeDevice>();

        for (NikeDevice device: mDevices) {
            if (filter.test(device))
                devices.add(device);
        }

        return devices;
    }

    public NikeServiceManager getServiceManager() {
        return (mServiceManager);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    // Set while a BLE recovery started by startBLERecovery() is in progress.
    boolean mRecoveryRequested = false;

    /**
     * mRecoveryRequested is set first so the STATE_OFF and DISCOVERY_FINISHED handlers treat what
     * follows as part of recovery.
     */
    public void startBLERecovery() {
        LogManager.logD(ZONE, TAG, "startBLERecovery()");

        mRecoveryRequested = true;
        mBLEFactory.startBLERecovery(1000);
    }

    /**
     * Called when adapter discovery finishes while a recovery is requested.
     */
    final void finishBLERecovery() {
        LogManager.logD(ZONE, TAG, "finishBLERecovery()");

        mRecoveryRequested = false;

        // Once recovery completes, all previously seen MAC addresses are cleared
        // and all connections are immediately dropped.  This will ensure
        // the host will see all devices when a new scan is performed.
        mBTDevicesSeen.clear();
        // Devices are disconnected but stay in mDevices and keep their IDs.
        for (NikeDevice device: mDevices) {
            device.disconnect();
        }
    }

    @Override
    public void onCreate() {
        // mBluetoothEnabled is set only when factory creation succeeds. The receiver is registered
        // either way, so a later STATE_ON still sets the flag.
        try {
            // Use this check to determine whether BLE is supported on the device.  Then you can
            // selectively disable BLE-related features.
            discoverDeviceFactories();

            mBluetoothEnabled = true;
        } catch (BluetoothNotEnabled err) {
            LogManager.logD(ZONE, TAG, "Bluetooth not enabled");
            mBluetoothEnabled = false;
        } catch (BluetoothNotSupported nsv) {
            LogManager.logD(ZONE, TAG, "Bluetooth not supported");
            mBluetoothEnabled = false;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(mBluetoothReceiver, filter);
    }

    protected void onBluetoothEnabled() {
        LogManager.logW(ZONE, TAG, "onBluetoothEnabled()");

        // Bluetooth may have been off in onCreate, so the factory is built now.
        if (mBLEFactory == null)
            discoverDeviceFactories();
        mBluetoothEnabled = true;
    }

    /**
     * Also clears mDiscovering, so a later startDiscovery() starts the factories again.
     */
    protected void onBluetoothDisabled() {
        LogManager.logW(ZONE, TAG, "onBluetoothDisabled()");
        mBluetoothEnabled = false;
        mDiscovering = false;

        // Make sure all devices are disconnected.
        for (NikeDevice device: mDevices) {
            device.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        // stopDiscovery() returns at once if Bluetooth is already off.
        unregisterReceiver(mBluetoothReceiver);
        stopDiscovery();
        close();
    }

    /**
     * Start device discovery for all supported device types
     */
    public void startDiscovery() {
        if (!mBluetoothEnabled) {
            LogManager.logE(ZONE, TAG, "Cannot start discovery, BT disabled");
            return;
        }

        // Calling this again while discovering does nothing.
        if (!mDiscovering) {
            LogManager.logI(ZONE, TAG, "Starting device discovery");
            // Clearing the set lets known devices be broadcast again in this scan.
            mDevicesSeenInScan.clear();
            for (DeviceFactory factory : mDeviceFactories) {
                factory.startDiscovery(mDiscoveredListener);
            }
            mDiscovering = true;
            discoveryStartTime = System.nanoTime();
        }
    }

    /**
     * Stop device discovery for all supported device types
     */
    public void stopDiscovery() {
        if (!mBluetoothEnabled) {
            return;
        }

        if (mDiscovering) {
            LogManager.logI(ZONE, TAG, "Stopping device discovery");

            for (DeviceFactory factory : mDeviceFactories) {
                factory.stopDiscovery();
            }
            mDiscovering = false;
        }
    }

    long discoveryStartTime;

    /**
     * MAC addresses reported by the BLE factory. Only finishBLERecovery() clears them.
     */
    Set<String> mBTDevicesSeen = new HashSet<String>();

    // Tracks the MAC addresses seen; more than DEVICES_SEEN_THRESHOLD of them
    // triggers a BLE recovery.
    BluetoothDeviceListener mBTDeviceListener = new BluetoothDeviceListener() {

        @Override
        public void deviceDiscovered(BluetoothDevice device) {
            String macAddress = device.getAddress();

            LogManager.logD(ZONE, TAG, "deviceDiscovered() " + macAddress + " set size is " + mBTDevicesSeen.size() + " total devices seen is " + mTotalDevices);
            if (!mBTDevicesSeen.contains(macAddress)) {
                mBTDevicesSeen.add(macAddress);
                // Unlike the set, this count is never reset.
                mTotalDevices++;

                // With a threshold of 200, the 201st distinct address starts recovery. Every
                // further new address calls startBLERecovery() again until the set is cleared.
                if (mBTDevicesSeen.size() > DEVICES_SEEN_THRESHOLD) {
                    startBLERecovery();
                }
            }
        }
    };

    int mTotalDevices;

    /**
     * Both values come from SystemClock.elapsedRealtime(), in milliseconds.
     */
    protected long mBluetoothTurnedOffTime, mBluetoothTurnedOnTime;

    /*
     * If Bluetooth comes back on within this many milliseconds of being turned off,
     * a BLE recovery is started.
     */
    private static final long RECOVERY_TRIGGER_INTERVAL = 600;

    private static final int DEVICES_SEEN_THRESHOLD = 200;

    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            LogManager.logD(ZONE, TAG, "Received intent " + action + " mRecoveryRequested=" + mRecoveryRequested);
            // We have to update the connection status of the adapter.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                // ERROR is the fallback when the extra is missing, and it lands in the default
                // branch.
                int mode = intent.getIntExtra(	BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);

                LogManager.logD(ZONE, TAG, "EXTRA_STATE = " + mode);

                switch (mode) {
                    case BluetoothAdapter.STATE_OFF:

                        // The guard keeps TURNING_OFF followed by OFF from disconnecting devices
                        // twice.
                        if (mBluetoothEnabled)
                            onBluetoothDisabled();

                        // Recorded on every STATE_OFF, even when Bluetooth was already disabled.
                        mBluetoothTurnedOffTime = SystemClock.elapsedRealtime();
                        if (mRecoveryRequested) {
                            LogManager.logD(ZONE, TAG, "Stack turned off while recovering");
                        }
                        break;

                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;

                    case BluetoothAdapter.STATE_ON:
                        if (mBluetoothEnabled)
                            LogManager.logW(ZONE, TAG, "Got bluetooth STATE_ON while already enabled?");

                        onBluetoothEnabled();
                        mBluetoothTurnedOnTime = SystemClock.elapsedRealtime();
                        // For example, off at 10000 ms and on at 10500 ms gives 500, which is
                        // within 600, so recovery starts. If STATE_OFF was never seen, the off
                        // time is 0 and delta is the whole uptime.
                        long delta = mBluetoothTurnedOnTime - mBluetoothTurnedOffTime;
                        LogManager.logD(ZONE, TAG, "Bluetooth was turned off for " + delta);
                        if (delta <= RECOVERY_TRIGGER_INTERVAL) {
                            // Likely associated with recovery.  Kick it off here.
                            startBLERecovery();
                        }
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (mBluetoothEnabled)
                            onBluetoothDisabled();
                    	break;

                    default:
                    	LogManager.logE(ZONE, TAG, "Invalid BT state " + mode);
                        break;
                }
            }
            else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                // The end of adapter discovery counts as the end of a requested recovery. Without
                // a request it is ignored.
                if (mRecoveryRequested) {
                    // Close connections to all devices.
                    finishBLERecovery();
                }
            }
        }
    };
}
