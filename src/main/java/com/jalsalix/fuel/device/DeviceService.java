/*
 * Bound service that finds and connects bands through a separate device manager service, driven by
 * an integer state machine whose values stateName lists. Binder calls become tasks on one worker
 * HandlerThread, where transitionTo runs exit actions, switches state, runs entry actions and may
 * chain into a further state. A matching discovery attaches connection callbacks and connects.
 * Connection, serial, authentication and disconnect events then update the device maps and
 * DeviceTable visibility. Listener events are posted to each listener's own Handler, and lock
 * guards the manager binding and client.
 */
package com.jalsalix.fuel.device;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.jalsalix.fuel.data.DeviceTable;
import com.jalsalix.nikerf.NikeDeviceManager;

import galralio.HexUtils;
import galralio.Logger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DeviceService extends Service {

    static final String TAG = DeviceService.class.getSimpleName();

    /**
     * Looper of the worker thread made in onCreate; every ServiceBinder task, the scan timeout and
     * device callbacks run here.
     */
    Handler workerHandler;

    /**
     * Devices with a registered ConnectionCallbacks listener, kept so disconnectAll can detach
     * each one; its size is the found count compared with expectedDeviceCount.
     */
    private Map<BandConnection, ConnectionStateListener> deviceConnections;

    /**
     * Device to session id; the id is what DeviceTable.setVisible hides when the device goes away.
     */
    Map<BandConnection, Long> deviceSessions;
    /**
     * Each listener mapped to the Handler its events are posted on; AddListenerTask and
     * RemoveListenerTask change it on the worker thread.
     */
    Map<DeviceListener, Handler> listeners;
    /**
     * Device manager client, read and cleared under lock and shut down in unbindDeviceManager.
     */
    ServiceClient deviceManager;
    ServiceConnection deviceManagerConnection;
    /**
     * Discovered devices must match this while scanning; ByteBuffer equality compares remaining
     * contents, so separate wraps of equal arrays match.
     */
    ByteBuffer discoveryToken;
    /**
     * Starts at -1 (DISCONNECTED); only transitionTo assigns it.
     */
    private int state = -1;
    /**
     * Guards deviceManager and deviceManagerConnection during bind, unbind and scan start and
     * stop.
     */
    Object lock = new Object();
    /**
     * Devices connect() was called on after discovery; an entry leaves when the device reports
     * connected or goes away without a session.
     */
    private Set<BandConnection> connectedDevices;
    Map<BandConnection, Boolean> devicePending;

    /**
     * Per-device count that AuthCallback uses to pick the next stored din row; set to 0 on
     * discovery and dropped when a new connection begins.
     */
    HashMap<BandConnection, Integer> authAttempts;

    /**
     * For logging only; any value outside -2..3 gives UNKNOWN.
     */
    private static String stateName(int state) {
        switch (state) {
        case -2:
            return "RESTARTING";
        case -1:
            return "DISCONNECTED";
        case 0:
            return "CONNECTED";
        case 1:
            return "CONNECTION_WAIT";
        case 2:
            return "SCAN_WAIT";
        case 3:
            return "CONNECTING";
        }

        return "UNKNOWN";
    }

    /**
     * Found-device count at which the scan timeout is cut to 0 ms; 0 disables this shortcut.
     */
    private long expectedDeviceCount = 1;

    /**
     * Delayed scan-ending task; scheduleScanTimeout replaces any pending copy and stopDeviceScan
     * cancels it.
     */
    private Runnable scanTimeout = new ForegroundTask(this);

    @Override
    public void onCreate() {
        Logger.debug(TAG, "onCreate");
        super.onCreate();

        // One looper thread means work posted to workerHandler runs one task at a time, in posting
        // order.
        HandlerThread thread = new HandlerThread(TAG);

        thread.start();
        workerHandler = new Handler(thread.getLooper());

        deviceConnections = new HashMap<BandConnection, ConnectionStateListener>();
        connectedDevices = new HashSet<BandConnection>();
        deviceSessions = new HashMap<BandConnection, Long>();
        listeners = new HashMap<DeviceListener, Handler>();
        devicePending = new HashMap<>();
        authAttempts = new HashMap<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starting by intent does nothing; START_NOT_STICKY tells the system not to recreate the
        // service after it is killed.
        Logger.warn(TAG, "onStartCommand called, but we're not using that anymore.");
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(TAG, "onBind");

        // Each bind gets a new ServiceBinder, but all of them post to the same workerHandler.
        return new ServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug(TAG, "onUnBind");
        // The disconnect goes ahead of queued work, then the looper quits after messages already
        // due; the latch lets this thread wait up to 1000 ms for the disconnect.
        CountDownLatch latch = new CountDownLatch(1);
        workerHandler.postAtFrontOfQueue(new DisconnectRunnable(this, latch));
        workerHandler.getLooper().quitSafely();

        boolean cleanExit = false;
        try {
            cleanExit = latch.await(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
        }

        // If the latch was not released in time or the wait was interrupted, the looper is quit at
        // once and the manager is unbound from this thread.
        if (!cleanExit) {
            Logger.error(TAG, "Could not join worker thread, exiting uncleanly", new Throwable(TAG + " unclean exit"));
            workerHandler.getLooper().quit();

            unbindDeviceManager();
        }
        // Returning false means onRebind is not called for later binds.
        return false;
    }

    // State Machine methods

    /**
     * Cause a state transition. Will exit this state and enter the new one. Null transitions are ignored.
     * 
     * @param newState
     *            the state to transition into.
     */
    void transitionTo(int newState) {
        // Start transitioning into newState

        if (newState == state) {
            // A same-state request runs neither exit nor entry actions, so startScan's timeout
            // reset in state 3 does not restart discovery.
            Logger.debug(TAG, "State unchanged: " + stateName(state));
            return;
        }

        Logger.debug(TAG, "Exiting state: " + stateName(state) + " for " + stateName(newState));

        /*
         * Code that runs when a state is exited.
         */

        switch (state) {
        // Leaving DISCONNECTED or RESTARTING binds the manager, and bindDeviceManager skips this
        // if a connection object already exists. Leaving CONNECTING stops discovery and notifies
        // listeners.
        case -2:
        case -1:
            bindDeviceManager();
            break;
        case 3:
            stopDeviceScan();
            break;
        }

        state = newState;

        Logger.debug(TAG, "Entering state: " + stateName(state));

        /*
         * Code that runs when state is entered.
         */
        int nextState = state;
        // Trace for transitionTo(-2): it disconnects all and unbinds, sets nextState to 2 and
        // recurses. Exiting -2 then rebinds, and the state rests at 2 until
        // onDeviceManagerConnected.
        switch (state) {
        case -2:
            disconnectAll();
            unbindDeviceManager();
            nextState = 2;
            break;
        case -1:
            disconnectAll();
            unbindDeviceManager();
            break;
        case 3:
            // Entering CONNECTING starts discovery with a 10000 ms timeout.
            startScanTimed(10000);
            break;
        }

        // Only the RESTARTING entry picks another state, so this recursion is at most one level
        // deep.
        if (nextState != state) {
            transitionTo(nextState);
        }
    }

    private void disconnectAll() {
        // Visibility is reset and each connection listener is detached before session devices are
        // disconnected and reported lost; connectedDevices is not cleared here.
        DeviceTable.resetVisibility(this);
        for (Map.Entry<BandConnection, ConnectionStateListener> entry : deviceConnections.entrySet()) {
            entry.getKey().removeConnectionListener(entry.getValue());
        }
        deviceConnections.clear();

        for (BandConnection device : deviceSessions.keySet()) {
            device.disconnect();
            notifyDeviceDisconnected(device);
        }

        deviceSessions.clear();
    }

    // Transition methods

    final void onScanStopped() {
        // Stopping in SCAN_WAIT gives CONNECTION_WAIT, and stopping in CONNECTING gives CONNECTED,
        // whose exit stops discovery; other states stay put and only log.
        int newState = state;

        // This can be called as a result of calling stopScan

        switch (state) {
        case 2:
            newState = 1;
            break;
        case 3:
            newState = 0;
            break;
        default:
            Logger.warn(TAG, "Scan stopped, but in state: " + stateName(state));
        }

        transitionTo(newState);
    }

    final void startScan() {
        Logger.debug(TAG, "Scan requested.");
        int newState = state;

        // With Bluetooth off the request is dropped with no listener callback.
        if (!isBluetoothEnabled()) {
            Logger.warn(TAG, "Scan requested but bluetooth currently disabled");
            return;
        }

        switch (state) {
        case -1:
            newState = 2;
            break;
        case 1:
            newState = 2;
            break;
        case 0:
            newState = 3;
            break;
        case 3:
            // Already scanning, just restart the timeout
            scheduleScanTimeout(10000);
            break;
        // This covers SCAN_WAIT and RESTARTING, which keep their state.
        default:
            Logger.warn(TAG, "Scan requested but in state: " + stateName(state));
        }

        // Trace from DISCONNECTED: -1 to 2 binds the manager, then onDeviceManagerConnected moves
        // 2 to 3 and discovery starts.
        transitionTo(newState);
    }

    private boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        return (bluetoothAdapter.isEnabled());
    }

    /**
     * Same moves as onScanStopped, but other states pass silently.
     */
    final void onScanFinished() {
        int newState = state;

        switch (state) {
        case 2:
            newState = 1;
            break;
        case 3:
            newState = 0;
            break;
        }

        transitionTo(newState);
    }

    final void getConnectedDevices(SuccessCallback<Map<BandConnection, Long>> callback,
            ErrorCallback errorCallback, Handler responseHandler) {

        // Return the current devices we are connected too.

        switch (state) {
        // Only CONNECTED and CONNECTING report the real device map; any other state reports an
        // empty result. Either way the callback runs on responseHandler.
        case 0:
        case 3:
            responseHandler.post(new ReportConnectedDevicesTask(this, callback));
            break;
        default:
            responseHandler.post(new ReportEmptyDevicesTask(this, callback));
        }
    }

    // Event Handlers

    final void onDeviceManagerConnected() {
        Logger.debug(TAG, "Device manager connected.");
        // CONNECTION_WAIT becomes CONNECTED and SCAN_WAIT becomes CONNECTING; a connect in any
        // other state forces DISCONNECTED, which unbinds again.
        int nextState = state;
        switch (state) {
        case 1:
            nextState = 0;
            break;
        case 2:
            nextState = 3;
            break;
        default:
            Logger.warn(TAG, "Device manager connected but state: " + stateName(state) + ". Disconnecting");
            nextState = -1; // Disconnected
        }
        transitionTo(nextState);
    }

    final void onDeviceManagerDisconnected() {
        Logger.debug(TAG, "Device manager disconnected.");
        // If already DISCONNECTED, transitionTo does nothing, so disconnectAll does not run twice.
        transitionTo(-1); // Disconnected
    }

    void onDeviceConnected(BandConnection device) {

        // A device with a session is already known. Otherwise it leaves connectedDevices, loses
        // its auth count, and continues in SerialReceivedCallback or SerialErrorCallback on the
        // worker.
        if (deviceSessions.containsKey(device)) {
            Logger.warn(TAG, "Device connected that we already thought was connected.");
        }
        else {
            connectedDevices.remove(device);
            authAttempts.remove(device);
            Logger.debug(TAG, "Unknown device connected, getting serial number.");


            device.getSerialNumber(new SerialReceivedCallback(this, device),
                    new SerialErrorCallback(this, device), workerHandler);
        }
    }

    final void onDeviceReady(BandConnection device) {
        // getDeviceInfo feeds AuthCallback, which picks a key and calls requestAuth.
        authenticate(device);
    }

    private void authenticate(BandConnection device) {
        Logger.debug(TAG, "Authenticating against device.");
        device.getDeviceInfo(new AuthCallback(this, device), new AuthErrorCallback(this),
                workerHandler);

    }

    final void requestAuth(BandConnection device, byte[] auth, boolean retried, int attempts) {
        // retried and attempts only pass through to the callbacks; for example, AuthCallback sends
        // 1 after trying stored row 0, and 0 with BLANK_KEY.
        device.authenticate(auth, new AuthSuccessCallback(this, device, retried), new AuthFailureCallback(this, retried, device, attempts), workerHandler);
    }

    final void onDeviceDisconnected(BandConnection device) {
        // With a session, the DeviceTable row is hidden and the session is dropped; without one,
        // the device leaves connectedDevices. Listeners get the lost event in both cases.
        Long sessionId = deviceSessions.get(device);
        if (sessionId != null) {
            DeviceTable.setVisible(this, sessionId, false);

            deviceSessions.remove(device);

        } else {
            if (!connectedDevices.remove(device)) {
                Logger.warn(TAG, "Device has disconnected, but was no-longer connected.");
            }
        }

        notifyDeviceDisconnected(device);
    }

    final void onDeviceInvalid(BandConnection device) {
        // Handled like a disconnect; only the warning text differs.
        Long sessionId = deviceSessions.get(device);
        if (sessionId != null) {
            DeviceTable.setVisible(this, sessionId, false);
            deviceSessions.remove(device);
        } else {
            if (!connectedDevices.remove(device)) {
                Logger.warn(TAG, "Device has gone invalid, but was no-longer connected.");
            }
        }
        notifyDeviceDisconnected(device);
    }

    final void onDevicePending(BandConnection device) {
        // Handled like a disconnect; only the warning text differs.
        Long sessionId = deviceSessions.get(device);
        if (sessionId != null) {
            DeviceTable.setVisible(this, sessionId, false);
            deviceSessions.remove(device);
        } else {
            if (!connectedDevices.remove(device)) {
                Logger.warn(TAG, "Device has gone pending, but was no-longer connected.");
            }
        }
        notifyDeviceDisconnected(device);
    }

    final void onDeviceDiscovered(BandConnection device) {
        // Wrapping lets ByteBuffer.equals compare contents rather than array identity.
        ByteBuffer token = ByteBuffer.wrap(device.getDiscoveryToken());
        switch (state) {
        case 3:
            // Only connect to the device we know we are singulating
            if (discoveryToken.equals(token)) {
                Logger.debug(TAG, "Connecting to device with token: " + HexUtils.bytesToHex(token.array()));

                // A device seen again keeps its listener, so each device has at most one
                // ConnectionCallbacks.
                if (!deviceConnections.containsKey(device)) {
                    ConnectionCallbacks handle = new ConnectionCallbacks(this, device);
                    device.addConnectionListener(handle, workerHandler);

                    deviceConnections.put(device, handle);
                }
                else {
                    Logger.debug(TAG, "Reconnecting to device we already knew about");
                }

                int count = deviceConnections.size();
                // With expectedDeviceCount 1, the first match gives count 1, which is not below 1,
                // so the timeout is rescheduled for 0 ms instead of 10000 ms.
                if (expectedDeviceCount == 0 || count < expectedDeviceCount) {
                    Logger.debug(TAG, count + " devices found, expected " + expectedDeviceCount);
                } else {
                    Logger.debug(TAG, count + " devices found, setting contingency timeout");
                    scheduleScanTimeout(0);
                }
                // Reset so AuthCallback starts from the first stored row.
                authAttempts.put(device, 0);
                device.connect();
                connectedDevices.add(device);
                notifyDeviceDiscovered(device);

            } else {
                Logger.debug(TAG,
                        "Device discovered with token: " + HexUtils.bytesToHex(token.array()) + " but looking for token: "
                                + HexUtils.bytesToHex(discoveryToken.array()));
            }
            break;
        default:
            // Discoveries outside CONNECTING are ignored.
            Logger.warn(TAG, "Device discovered but in state: " + stateName(state));
            break;
        }

    }

    // Device Manager binding

    private void bindDeviceManager() {
        Logger.debug(TAG, "Binding to device manager");
        // Binds at most once per connection object; BIND_AUTO_CREATE creates the manager on demand
        // and BIND_NOT_FOREGROUND keeps it from foreground priority.
        synchronized (lock) {
            if (deviceManagerConnection == null) {
                deviceManagerConnection = new DeviceManagerServiceConnection(this);

                bindService(new Intent(this, NikeDeviceManager.class), deviceManagerConnection,
                        BIND_AUTO_CREATE | BIND_NOT_FOREGROUND);
            }
        }
    }

    private void unbindDeviceManager() {
        // Repeated calls only log; clearing both fields lets the next bindDeviceManager start
        // fresh.
        synchronized (lock) {
            if (deviceManagerConnection != null) {
                Logger.debug(TAG, "Unbinding from device manager");
                unbindService(deviceManagerConnection);
                deviceManagerConnection = null;
            } else {
                Logger.debug(TAG, "Already unbound from device manager");
            }

            if (deviceManager != null) {
                deviceManager.shutdown();
                deviceManager = null;
            }
        }
    }

    // Internal scan methods

    private void startScanTimed(long timeoutMillis) {
        Logger.debug(TAG, "Starting scan");
        synchronized (lock) {
            // Without a client, the scan is neither started nor timed, and listeners get no
            // scan-started event.
            if (deviceManager == null) {
                Logger.error(TAG, "Start scan requested but DeviceManager is null.", new Throwable(TAG
                        + ": mDeviceManagerBinder Null"));
                return;
            }
            // scanCallback is the same object stopDeviceScan passes, so the manager can match the two
            // calls.
            deviceManager.startDiscovery(scanCallback, workerHandler);
        }
        // The timeout is replaced rather than added, and listeners are notified outside the lock.
        scheduleScanTimeout(timeoutMillis);
        notifyScanStarted();
    }

    private void scheduleScanTimeout(long timeoutMillis) {
        // Removing first keeps at most one pending timeout, which startScan's reset in CONNECTING
        // relies on.
        workerHandler.removeCallbacks(scanTimeout);
        workerHandler.postDelayed(scanTimeout, timeoutMillis);
    }

    private void stopDeviceScan() {
        Logger.debug(TAG, "Stopping scan with " + deviceConnections.size() + " devices.");

        // Cancelled first so a pending timeout cannot fire after the scan ends. With a null
        // client, listeners are not told that it stopped.
        workerHandler.removeCallbacks(scanTimeout);
        synchronized (lock) {
            if (deviceManager == null) {
                Logger.error(TAG, "Stop scan requested but DeviceManager is null.", new Throwable(TAG
                        + ": mDeviceManagerBinder Null"));
                return;
            }
            deviceManager.stopDiscovery(scanCallback);
        }

        notifyScanStopped();
    }

    // Scan callback

    private ServiceClient.ClientCallback scanCallback = new DeviceCallbackAdapter(this);

    // LISTENERS

    private void notifyDeviceDisconnected(BandConnection device) {
        // Each event is posted to that listener's own Handler rather than called directly.
        for (Map.Entry<DeviceListener, Handler> listener : listeners.entrySet()) {
            listener.getValue().post(new DispatchDeviceLostEvent(this, listener, device));
        }
    }

    private void notifyDeviceDiscovered(BandConnection device) {
        for (Map.Entry<DeviceListener, Handler> listener : listeners.entrySet()) {
            listener.getValue().post(new DispatchDeviceFoundEvent(this, listener, device));
        }

    }

    final void notifyDeviceUpdate(BandConnection device, long timeMillis) {
        for (Map.Entry<DeviceListener, Handler> listener : listeners.entrySet()) {
            listener.getValue().post(new DispatchDeviceEventWithTime(this, listener, device, timeMillis));
        }
    }

    private void notifyScanStarted() {
        for (Map.Entry<DeviceListener, Handler> listener : listeners.entrySet()) {
            listener.getValue().post(new DispatchNoArgEvent(this, listener));
        }
    }

    final void notifyScanStopped() {
        for (Map.Entry<DeviceListener, Handler> listener : listeners.entrySet()) {
            // NoTokenScanTask also uses this when a scan without a token is refused.
            listener.getValue().post(new DispatchStatusEvent(this, listener));
        }
    }

    /**
     * Each method only posts a task to workerHandler and returns, so the work runs on the worker
     * in posting order.
     */
    class ServiceBinder extends Binder implements DeviceBinder {

        // Lets the tasks posted by this binder reach the enclosing service.
        final DeviceService outer = DeviceService.this;

        private ServiceBinder() {
        }

        @Override
        public void startScan(byte[] token) {
            // A null token starts no scan; listeners are told the scan stopped instead.
            if (token == null) {
                Logger.warn(TAG, "Scan attempted with no discovery token");
                workerHandler.post(new NoTokenScanTask(this));
            }
            else {
                workerHandler.post(new TokenScanTask(this, token));
            }
        }

        @Override
        public void stopScan() {
            workerHandler.post(new StopScanTask(this));
        }

        @Override
        public void getConnectedDevices(SuccessCallback<Map<BandConnection, Long>> callback,
                ErrorCallback errorCallback, Handler responseHandler) {
            workerHandler.post(new ScanRequestTask(this, callback, errorCallback, responseHandler));
        }

        @Override
        public void addListener(DeviceListener listener, Handler responseHandler) {
            workerHandler.post(new AddListenerTask(this, listener, responseHandler));
        }

        @Override
        public void removeListener(DeviceListener listener) {
            workerHandler.post(new RemoveListenerTask(this, listener));
        }
    }

}
