package galralio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.SparseArray;

import com.jalsalix.fuel.device.BandConnection;
import com.jalsalix.fuel.device.ServiceClient;
import com.jalsalix.nikerf.NikeDeviceManager;
import com.jalsalix.nikerf.util.LogManager;
import com.jalsalix.nikerf.util.LogcatLogger;

/**
 * Keeps track of discovered devices and runs discovery requests on the given handler, passing discovered devices
 * back to the registered listener on its own handler.
 */
public class DeviceDiscoveryManager implements ServiceClient {
    static final String TAG = DeviceDiscoveryManager.class.getSimpleName();
    Context context;
    Handler handler;
    Handler scanHandler;
    ClientCallback scanListener;
    NikeDeviceManager deviceManager;

    private BroadcastReceiver deviceReceiver;

    /**
     * Connections are keyed by device id, so each id maps to a single DeviceConnection until
     * shutdown clears the array.
     */
    SparseArray<BandConnection> devices;

    /**
     * Helper class for managing devices through the communications pipeline
     * @param context Android Context for the managing process
     * @param deviceManager Instance of {@link com.jalsalix.nikerf.NikeDeviceManager} to use for handling devices
     * @param handler Handler to use for running tasks
     */
    public DeviceDiscoveryManager(Context context, NikeDeviceManager deviceManager, Handler handler) {
        this.deviceManager = deviceManager;
        this.context = context;
        this.handler = handler;
        this.devices = new SparseArray<BandConnection>();
        // Service registration and receiver setup run later on the handler, not in the
        // constructor. Public calls are posted to the same handler, so they run after this.
        this.handler.post(new ManagerStartTask(this));

        LogManager.setLogger(new LogcatLogger());
    }

    /**
     * Begin the scanning process.
     * Discovered devices are returned with a callback to the given ClientCallback.
     * @param callback Listener to pass the discovered device in to
     * @param handler Handler for running the callback
     */
    @Override
    public void startDiscovery(ClientCallback callback, Handler handler) {
        // Work is queued on the manager's handler. The handler passed in is only used to deliver
        // discovered devices to the callback.
        this.handler.post(new StartDiscoveryTask(this, callback, handler));
    }

    /**
     * Halt the device discovery
     * @param callback Callback that was passed to {@link #startDiscovery(com.jalsalix.fuel.device.ServiceClient.ClientCallback, android.os.Handler)}
     */
    @Override
    public void stopDiscovery(ClientCallback callback) {
        // The callback must be the one given to startDiscovery. The check runs on the manager's
        // handler, so a mismatch throws there and not in this call.
        this.handler.post(new StopDiscoveryTask(this, callback));
    }

    final void registerDeviceReceiver() {
        Logger.debug(TAG, "Registering device state receiver");
        this.deviceReceiver = new DeviceDiscoveryReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalsalix.nikerf.DEVICE_DISCOVERED");
        this.context.registerReceiver(deviceReceiver, intentFilter);
    }

    /**
     * The field is cleared after unregistering, so a second call does nothing.
     */
    final void unregisterDeviceReceiver() {
        if (deviceReceiver != null) {
            Logger.debug(TAG, "Unregistering device state receiver");
            this.context.unregisterReceiver(deviceReceiver);
            this.deviceReceiver = null;
        }
    }

    @Override
    public void shutdown() {
        this.handler.post(new ShutdownTask(this));
    }

    /**
     * Device discovery BroadcastReceiver
     */
    class DeviceDiscoveryReceiver extends BroadcastReceiver {
        final DeviceDiscoveryManager manager = DeviceDiscoveryManager.this;

        private DeviceDiscoveryReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before startDiscovery, or after shutdown has cleared the
            // listener, are dropped.
            if (scanListener == null) {
                return;
            }

            String action = intent.getAction();
            // -1 marks a missing device id extra.
            int deviceid = intent.getIntExtra("com.jalsalix.nikerf.EXTRA_DATA", -1);
            if (action == null) {
                Logger.warn(TAG, "No action received");
            } else if (deviceid == -1) {
                Logger.warn(TAG, "No Device ID received");
            } else if (action.equals("com.jalsalix.nikerf.DEVICE_DISCOVERED")) {
                BandConnection connection;
                // A device seen again reuses its existing connection, but the listener is still
                // notified again.
                if (devices.get(deviceid) != null) {
                    Logger.debug(TAG, "Device already known.");
                    connection = devices.get(deviceid);
                } else {
                    connection = new DeviceConnection(DeviceDiscoveryManager.this.context,
                                                      deviceManager.getDevice(deviceid),
                                                      deviceManager,
                                                      handler);
                    devices.put(deviceid, connection);
                }
                // The listener is called on the handler passed to startDiscovery, not on the
                // manager's handler.
                scanHandler.post(new DeviceFoundTask(this, connection));
            } else {
                Logger.warn(TAG, "Unknown action received: " + action);
            }
        }
    }
}
