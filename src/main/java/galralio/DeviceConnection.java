/*
 * Adapts one band device to the BandConnection interface. Each request method packs its arguments
 * into a task object and posts it: connect and disconnect go to callbackHandler, most other
 * requests go to a handler on the main looper, and callers never block. Connection status is the
 * int state; changeState updates it and posts one notifier per registered observer onto that
 * observer's own handler. State broadcasts for this device arrive through DeviceStateReceiver on
 * callbackHandler and drive the transitions, and AuthCompletionTask completes authentication.
 * Static converters turn device messages into the interface's value types, and deriveKey hashes a
 * UUID string into a 16-byte key.
 */
package galralio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;

import com.jalsalix.fuel.device.AuthResult;
import com.jalsalix.fuel.device.BandConnection;
import com.jalsalix.fuel.device.BandState;
import com.jalsalix.fuel.device.ConnectionStateListener;
import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.DeviceTotals;
import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SessionData;
import com.jalsalix.fuel.device.SessionDataListener;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.fuel.device.SyncCounters;
import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.NikeDevice;
import com.jalsalix.nikerf.NikeDeviceManager;
import com.jalsalix.nikerf.NikeRecord;
import com.jalsalix.nikerf.data.ActivityStats;
import com.jalsalix.nikerf.data.BundleData;
import com.jalsalix.nikerf.data.DataStoreSync;
import com.jalsalix.nikerf.data.MoveReminder;
import com.jalsalix.nikerf.data.RTC;
import com.jalsalix.nikerf.data.Session;
import com.jalsalix.nikerf.data.SessionNotification;
import com.jalsalix.nikerf.data.SessionRecord;
import com.jalsalix.nikerf.data.listener.DataListener;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * No lock is held anywhere; ordering comes from which handler runs each piece: broadcast-driven
 * and authentication transitions run on callbackHandler, device requests on the main looper, and
 * listener callbacks on the handlers that callers pass in.
 */
public class DeviceConnection implements BandConnection {
    static final String TAG = DeviceConnection.class.getSimpleName();

    /**
     * Sixteen bytes, each 0xff, filled once by the static block below at class load; every
     * reference shares this one array, so a write through any of them is seen by all.
     */
    public static final byte[] BLANK_KEY = new byte[16];
    static { Arrays.fill(BLANK_KEY, (byte) 0xff); }

    private Context context;
	/**
	 * Runs connect, disconnect, authentication completion and the state receiver's onReceive,
	 * since registerStateReceiver passes it as the receiver's scheduler.
	 */
	private Handler callbackHandler;
    /**
     * Created on the main looper in the constructor; request tasks posted here run one at a time
     * on the UI thread, in the order they were posted.
     */
    Handler mainHandler;

    /**
     * Its device id filters incoming broadcasts, and its user token feeds getDiscoveryToken and
     * toDeviceInfo.
     */
    NikeDevice device;
    NikeDeviceManager deviceManager;

    /**
     * Keyed by the caller's SuccessCallback; emptied whenever the state becomes DISCONNECTED or
     * INVALID.
     */
    Map<SuccessCallback, DataListener> listeners;
    /**
     * ConcurrentHashMap lets the notify methods iterate while listeners are added or removed on
     * other threads without ConcurrentModificationException; it rejects null keys and values, so a
     * null listener or null handler makes addConnectionListener throw NullPointerException.
     */
    private ConcurrentHashMap<ConnectionStateListener, Handler> observers;

    /**
     * Non-null exactly while a receiver is registered; both the double-registration guard and the
     * unregister guard depend on this.
     */
    private BroadcastReceiver stateReceiver;

    /**
     * Broadcasts move DISCONNECTED, PENDING or INVALID to AUTHENTICATING; AuthCompletionTask moves
     * AUTHENTICATING to CONNECTED; disconnect, pending and invalid broadcasts move back out, as
     * the receiver's table below shows.
     */
    static final int STATE_INVALID = -1;
    static final int STATE_DISCONNECTED = 0;
    static final int STATE_PENDING = 1;
    static final int STATE_AUTHENTICATING = 2;
    static final int STATE_CONNECTED = 3;
    static final int STATE_SYNCING = 4;

    /**
     * Starts DISCONNECTED; AuthCompletionTask and the receiver read it directly and make every
     * change through changeState.
     */
    int state = STATE_DISCONNECTED;

    /**
     * Used only for log text; an out-of-range value such as 7 prints UNKNOWN instead of throwing.
     */
    static String stateName(int state) {
        switch (state) {
            case STATE_INVALID:
                return "INVALID";
            case STATE_DISCONNECTED:
                return "DISCONNECTED";
            case STATE_PENDING:
                return "PENDING";
            case STATE_AUTHENTICATING:
                return "AUTHENTICATING";
            case STATE_CONNECTED:
                return "CONNECTED";
            case STATE_SYNCING:
                return "SYNCING";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Records the new value, then runs the entry action for it, which posts a notifier to each
     * observer. DISCONNECTED and INVALID also clear listeners and unregister the state receiver;
     * SYNCING has no entry action at all.
     */
    void changeState(int newState) {
        // No changes
        if (newState == state) {
            Logger.debug(TAG, "State unchanged: " + stateName(state));
            return;
        }

        Logger.debug(TAG, "Exiting state: " + stateName(state) + " for " + stateName(newState));

        // Do any necessary exit work
        switch (state) {
            default:
                break;
        }

        // Assigned before the entry switch, so anything the entry actions run already sees the new
        // state.
        state = newState;

        Logger.debug(TAG, "Entering state: " + stateName(state));

        // Do work based on new state
        switch (state) {
            case STATE_AUTHENTICATING:
                notifyAuthenticating();
                break;

            case STATE_CONNECTED:
                notifyConnected();
                break;

            case STATE_DISCONNECTED:
                notifyDisconnected();
                break;

            case STATE_PENDING:
                notifyPending();
                break;

            case STATE_INVALID:
                notifyInvalid();
                break;

            default:
                break;
        }
    }

    /**
     * The handler argument becomes callbackHandler. The main-looper handler is built from
     * Looper.getMainLooper(), so construction works on any thread. The state receiver is not
     * registered here; broadcasts are seen only after registerStateReceiver runs.
     */
    public DeviceConnection(Context context, NikeDevice device, NikeDeviceManager deviceManager, Handler handler) {
        this.context = context;
        this.device = device;
        this.deviceManager = deviceManager;
        this.callbackHandler = handler;
        mainHandler = new Handler(Looper.getMainLooper());
        listeners = new HashMap();
        observers = new ConcurrentHashMap();
    }

    /**
     * Posts instead of changing state in place, so the AUTHENTICATING check runs on
     * callbackHandler in order with broadcast handling there.
     */
    final void onAuthenticated() {
        callbackHandler.post(new AuthCompletionTask(this));
    }

    @Override
	public void connect() {
        // connect and disconnect use callbackHandler while requests use mainHandler; when the two
        // handlers sit on different loopers, a request made right after connect() has no
        // guaranteed order relative to it.
        callbackHandler.post(new ConnectTask(this));
    }

    @Override
	public void disconnect() {
        callbackHandler.post(new DisconnectTask(this));
    }

    @Override
    public void setSteps(final int maxSteps, final SuccessCallback<Void> success,
                         final ErrorCallback failure, final Handler handler) {
        // Like the request methods below, this returns at once: the value, the callbacks and the
        // caller's handler are handed to a task that runs later on the main looper.
        mainHandler.post(new SetMaxStepsTask(this, failure, handler, maxSteps, success));
    }

    @Override
	public void setCalories(final int maxCals, final SuccessCallback<Void> success,
			final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new SetMaxCaloriesTask(this, failure, handler, maxCals, success));
    }

    @Override
	public void readBatteryPercent(final SuccessCallback<Integer> success,
			final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new BatteryInfoFetcher(this, failure, handler, success));
    }

    @Override
	public void readBandColor(final SuccessCallback<Integer> success,
			final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new CosmeticDetailsFetcher(this, failure, handler, success));
    }

    @Override
	public void setGoal(final int goal, final SuccessCallback<Void> success,
			final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new SetGoalTask(this, failure, handler, goal, success));
    }

    @Override
    public void readNextGoal(final SuccessCallback<Integer> success,
                        final ErrorCallback failure, final Handler handler)
    {
        mainHandler.post(new DailyGoalFetcher(this, failure, handler, success));
    }

    @Override
	public void set24HourClock(final Boolean enable, final SuccessCallback<Void> success,
			final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new SetShowTimeTask(this, failure, handler, enable, success));
    }

    @Override
	public void read24HourClock(final SuccessCallback<Boolean> success,
			final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new GetShowTimeTask(this, failure, handler, success));
    }

    @Override
	public void setStepsDisplay(final Boolean enable, final SuccessCallback<Void> success,
			final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new SetStepsInfoLoopTask(this, failure, handler, enable, success));
    }

    @Override
	public void readStepsDisplay(final SuccessCallback<Boolean> success,
			final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new GetStepsInfoLoopTask(this, failure, handler, success));
    }

    @Override
	public void setCaloriesDisplay(final Boolean enable, final SuccessCallback<Void> success,
			final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new SetCaloriesInfoLoopTask(this, failure, handler, enable, success));
    }

    @Override
	public void readCaloriesDisplay(final SuccessCallback<Boolean> success,
			final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new GetCaloriesInfoLoopTask(this, failure, handler, success));
    }

    @Override
	public void setMoveReminders(final int start, final int end,
			final SuccessCallback<Void> success, final ErrorCallback failure,
			final Handler handler) {
        // start and end reach the task in that order with no range check.
        mainHandler.post(new EnableMoveReminderTask(this, start, end, failure, handler, success));
    }

    @Override
	public void readMoveReminders(final SuccessCallback<BandState> success,
			final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new GetMoveReminderTask(this, failure, handler, success));
    }

    /**
     * Returns false and posts nothing when the callback or the handler is null, so passing null
     * for either drops the failure; otherwise ErrorCallbackTask delivers it later on the given
     * handler.
     */
    boolean postError(final ErrorCallback failure, final DeviceError error,
                              final Handler handler)
    {
        if (failure == null || handler == null) return false;

        handler.post(new ErrorCallbackTask(this, failure, error));

        return true;
    }

    /**
     * Same contract as postError: postResult(cb, 42, null) returns false and cb never runs, while
     * a non-null handler gets a ResultCallbackTask and the call returns true.
     */
    boolean postResult(final SuccessCallback callback, final Object result,
                               final Handler handler)
    {
        if (callback == null || handler == null) return false;

        handler.post(new ResultCallbackTask(this, callback, result));

        return true;
    }

    /**
     * Static forms forward to the given connection's instance method; a null connection throws
     * NullPointerException.
     */
    static boolean postError(DeviceConnection connection, ErrorCallback failure, DeviceError error,
                             Handler handler) {
        return connection.postError(failure, error, handler);
    }

    static boolean postResult(DeviceConnection connection, SuccessCallback callback, Object result,
                              Handler handler) {
        return connection.postResult(callback, result, handler);
    }

    @Override
    public void addConnectionListener(final ConnectionStateListener callback, final Handler handler) {
        // Stored at once on the calling thread, not posted. Adding the same listener twice keeps
        // one entry with the newer handler. A new listener hears only later transitions, not the
        // current state.
        observers.put(callback, handler);
    }

    @Override
    public void removeConnectionListener(final ConnectionStateListener callback) {
        // Removing an unknown listener does nothing; notifiers already posted to its handler still
        // run. A null listener throws NullPointerException from the ConcurrentHashMap.
        observers.remove(callback);
    }

    @Override
	public void addActivityListener(final SuccessCallback<DeviceTotals> success,
			final Handler handler) {
        // Activity, battery and session listener changes go through mainHandler, unlike connection
        // listeners, which take effect immediately.
        mainHandler.post(new RegisterActivityNotificationsTask(this, success, handler));
    }

    @Override
	public void removeActivityListener(final SuccessCallback<DeviceTotals> success) {
        mainHandler.post(new UnregisterActivityNotificationsTask(this, success));
    }

    @Override
	public void addBatteryListener(final SuccessCallback<Integer> success,
			final Handler handler) {
        mainHandler.post(new RegisterBatteryStateTask(this, success, handler));
    }

    @Override
	public void removeBatteryListener(final SuccessCallback<Integer> success) {
        mainHandler.post(new UnregisterBatteryStateTask(this, success));
    }

    @Override
	public void addSessionListener(final SuccessCallback<SessionNotification> success,
			final Handler handler) {
        mainHandler.post(new RegisterSessionNotificationsTask(this, success, handler));
    }

    @Override
	public void removeSessionListener(final SuccessCallback<SessionNotification> success) {
        mainHandler.post(new RemoveSessionNotificationListenerTask(this, success));
    }

    @Override
	public void readActivityTotals(final SuccessCallback<DeviceTotals> success,
			final ErrorCallback failure, final Handler handler) {
        // Constructor argument order differs between tasks: here success and handler come before
        // failure, while most setters pass failure first and success last, so match each
        // constructor rather than a pattern.
        mainHandler.post(new GetTotalsTask(this, success, handler, failure));
    }

    @Override
	public void startSync(final long syncPoint,
			final SessionDataListener stream, final Handler handler) {
        // syncPoint is handed to SyncDataTask as given, with no check here.
        mainHandler.post(new SyncDataTask(this, syncPoint, handler, stream));
    }

    @Override
	public void cancelSync(final SuccessCallback<Void> success,
			final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new ClearDataTask(this, failure, handler, success));
    }

    @Override
	public void authenticate(final byte[] key, final SuccessCallback<Void> success,
			final ErrorCallback failure, final Handler handler) {
        // The key array is passed by reference, so changing its contents after this call but
        // before the task runs changes what the task sees.
        mainHandler.post(new UpdateKeyTask(this, key, success, handler, failure));
    }

    @Override
	public void getDeviceInfo(final SuccessCallback<AuthResult> success,
			final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new GetDeviceInfoTask(this, failure, handler, success));
    }

    @Override
	public void readDeviceTime(final SuccessCallback<SyncCounters> success,
			final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new GetSyncCountersTask(this, failure, handler, success));
    }

    @Override
	public void writeDeviceClock(final SyncCounters counters,
			final SuccessCallback<Void> success, final ErrorCallback failure,
			final Handler handler) {
        // counters is passed by reference as well; edits made before the task runs are visible to
        // it.
        mainHandler.post(new SetSyncCountersTask(this, failure, handler, counters, success));
    }

    @Override
	public void setHoursWonDisplay(final Boolean enable, final SuccessCallback<Void> success,
			final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new SetStarsInfoLoopTask(this, failure, handler, enable, success));
    }

    @Override
	public void readHoursWonDisplay(final SuccessCallback<Boolean> success,
			final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new GetStarsInfoLoopTask(this, failure, handler, success));
    }

    @Override
	public void setOrientation(final int start, final SuccessCallback<Void> success,
			final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new SetHandednessTask(this, failure, handler, start, success));
    }

    @Override
    public void getSerialNumber(final SuccessCallback<String> success,
                  final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new GetSerialNumberTask(this, failure, handler, success));
    }

	@Override
	public void setDeviceLso(final long millis, final SuccessCallback<Void> success,
			final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new SetTimeTask(this, failure, handler, millis, success));
    }

    @Override
    public void startSession(final SuccessCallback<Session> success,
                  final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new StartSessionTask(this, success, handler, failure));
    }

    @Override
    public void stopSession(final SuccessCallback<Session> success,
                  final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new StopSessionTask(this, success, handler, failure));
    }

    @Override
    public void getSession(final SuccessCallback<Session> success,
                  final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new GetSessionTask(this, success, handler, failure));
    }

    @Override
    public void readOrientation(final SuccessCallback<Integer> success,
                                final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new GetHandednessTask(this, failure, handler, success));
    }

    @Override
    public void disableMoveReminders(final SuccessCallback<Void> success,
                                     final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new DisableMoveReminderTask(this, failure, handler, success));
    }

    @Override
    public void setFuel(final int fuel, final SuccessCallback<Void> success,
                        final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new SetFuelTask(this, failure, handler, fuel, success));
    }

    @Override
    public void readLifetimeFuel(final SuccessCallback<Integer> success,
                                 final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new GetLifetimeFuelTask(this, failure, handler, success));
    }

    @Override
    public void setLifetimeFuel(final int fuel, final SuccessCallback<Void> success,
                                final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new SetLifetimeFuelTask(this, failure, handler, fuel, success));
    }

    @Override
    public void getTempGoal(final SuccessCallback<Integer> success,
                            final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new GetTempGoalTask(this, failure, handler, success));
    }

    @Override
    public void setTempGoal(final int tempGoal, final SuccessCallback<Void> success,
                            final ErrorCallback failure, final Handler handler) {
        mainHandler.post(new SetTempGoalTask(this, failure, handler, tempGoal, success));
    }

    private void notifyConnected() {
        // Each notifier goes to the handler stored with its listener, so every listener is called
        // on its own thread; the entry is passed whole, carrying both listener and handler.
        for (final Map.Entry<ConnectionStateListener, Handler> entry : observers.entrySet()) {
            entry.getValue().post(new ConnectedNotifier(this, entry));
        }
    }

    private void notifyDisconnected() {
        for (final Map.Entry<ConnectionStateListener, Handler> entry : observers.entrySet()) {
            entry.getValue().post(new DisconnectedNotifier(this, entry));
        }

        // Disconnection discards every listener mapping and stops broadcast delivery; broadcasts
        // are seen again only after registerStateReceiver runs.
        listeners.clear();
        unregisterStateReceiver();
    }

    private void notifyInvalid() {
        for (final Map.Entry<ConnectionStateListener, Handler> entry : observers.entrySet()) {
            entry.getValue().post(new InvalidNotifier(this, entry));
        }

        // Same cleanup as on disconnect. INVALID can still be left once the receiver is registered
        // again, because a connected broadcast is accepted from INVALID.
        listeners.clear();
        unregisterStateReceiver();
    }

    private void notifyPending() {
        // PENDING and AUTHENTICATING only notify; listeners and the receiver stay in place, so
        // broadcasts keep arriving.
        for (final Map.Entry<ConnectionStateListener, Handler> entry : observers.entrySet()) {
            entry.getValue().post(new PendingNotifier(this, entry));
        }
    }

    private void notifyAuthenticating() {
        for (final Map.Entry<ConnectionStateListener, Handler> entry : observers.entrySet()) {
            entry.getValue().post(new AuthenticatingNotifier(this, entry));
        }
    }

    /**
     * Runs on callbackHandler's thread. It applies the transition table below, and a broadcast
     * whose action is not allowed from the current state is logged and ignored.
     */
    private class DeviceStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as -1 and is compared against the device id like any other
            // value.
            int deviceId = intent.getIntExtra("com.jalsalix.nikerf.EXTRA_DATA", -1);

            String action = intent.getAction();
            // Checked before the device filter, so a null action is logged even when the broadcast
            // was meant for another device.
            if (action == null) {
                Logger.warn(TAG, "No action received");
                return;
            }

            // Ignore broadcasts to/from other devices
            if (deviceId != device.getDeviceId()) return;

            Logger.warn(TAG, "Received broadcast action: " + action);

            // Connected starts authentication from DISCONNECTED, PENDING or INVALID. For example,
            // from DISCONNECTED a connected broadcast gives AUTHENTICATING, and onAuthenticated
            // then gives CONNECTED.
            if (action.equals("com.jalsalix.nikerf.DEVICE_CONNECTED")) {
                switch (state) {
                    case STATE_DISCONNECTED:
                    case STATE_PENDING:
                    case STATE_INVALID:
                        changeState(STATE_AUTHENTICATING);
                        break;

                    default:
                        Logger.warn(TAG, "Connected received but in state: " + stateName(state));
                        break;
                }
            } else if (action.equals("com.jalsalix.nikerf.DEVICE_DISCONNECTED")) {
                // Accepted from every live state; from INVALID or DISCONNECTED it is only logged,
                // so INVALID is never overwritten by a disconnect.
                switch (state) {
                    case STATE_AUTHENTICATING:
                    case STATE_CONNECTED:
                    case STATE_SYNCING:
                    case STATE_PENDING:
                        changeState(STATE_DISCONNECTED);
                        break;

                    default:
                        Logger.warn(TAG, "Disconnect received but in state: " + stateName(state));
                        break;
                }
            } else if (action.equals("com.jalsalix.nikerf.DEVICE_INVALID")) {
                // Accepted from every other known state; a second invalid broadcast while INVALID
                // is only logged.
                switch (state) {
                    case STATE_AUTHENTICATING:
                    case STATE_CONNECTED:
                    case STATE_SYNCING:
                    case STATE_PENDING:
                    case STATE_DISCONNECTED:
                        changeState(STATE_INVALID);
                        break;

                    default:
                        Logger.warn(TAG, "Invalid received but in state: " + stateName(state));
                        break;
                }
            } else if (action.equals("com.jalsalix.nikerf.DEVICE_PENDING")) {
                // Refused from INVALID and from PENDING itself, so leaving INVALID takes a
                // connected broadcast.
                switch (state) {
                    case STATE_AUTHENTICATING:
                    case STATE_CONNECTED:
                    case STATE_SYNCING:
                    case STATE_DISCONNECTED:
                        changeState(STATE_PENDING);
                        break;

                    default:
                        Logger.warn(TAG, "Pending received but in state: " + stateName(state));
                        break;
                }
            } else {
                Logger.warn(TAG, "Unknown action received: " + action);
            }
        }
    }

    /**
     * A second call only warns and keeps the existing receiver. The receiver is stored in the
     * field before registering, and passing callbackHandler as the scheduler makes onReceive run
     * on that handler's thread.
     */
    final void registerStateReceiver() {
        if (stateReceiver != null) {
            Logger.warn(TAG, "Attempted to register receiver twice.");
            return;
        }

        Logger.debug(TAG, "Registering device state receiver");

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalsalix.nikerf.DEVICE_CONNECTED");
        filter.addAction("com.jalsalix.nikerf.DEVICE_DISCONNECTED");
        filter.addAction("com.jalsalix.nikerf.DEVICE_PENDING");
        filter.addAction("com.jalsalix.nikerf.DEVICE_INVALID");

        stateReceiver = new DeviceStateReceiver();
        context.registerReceiver(stateReceiver, filter, null, callbackHandler);
    }

    private void unregisterStateReceiver() {
        // The null check turns repeated calls into no-ops; Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        if (stateReceiver != null) {
            Logger.debug(TAG, "Unregistering device state receiver");

            context.unregisterReceiver(stateReceiver);
            // Clearing the field lets a later registerStateReceiver register a fresh receiver.
            stateReceiver = null;
        }
    }

    @Override
    public byte[] getDiscoveryToken() {
        // Returns the device's token directly; toDeviceInfo fills userToken from the same source.
        return device.getUserToken();
    }

    /**
     * Copies only calories, fuel and steps; any other DeviceTotals fields keep their defaults.
     */
    static DeviceTotals toFuelStatsFromSummary(SessionRecord summary) {
        DeviceTotals stats = new DeviceTotals();
        stats.calories = summary.calories;
        stats.fuel = summary.fuel;
        stats.steps = summary.steps;
        return stats;
    }

    /**
     * Same three-field copy as toFuelStatsFromSummary, taken from an ActivityStats.
     */
    static DeviceTotals toFuelStats(ActivityStats update) {
        DeviceTotals stats = new DeviceTotals();
        stats.calories = update.calories;
        stats.fuel = update.fuel;
        stats.steps = update.steps;
        return stats;
    }

    /**
     * userToken comes from the device, not the bundle; the six version and identity strings are
     * read from the bundle under fixed keys such as FWREV and SERIALNUM.
     */
    static AuthResult toDeviceInfo(BundleData bundle, NikeDevice device) {
        AuthResult deviceInfo = new AuthResult();

        deviceInfo.userToken = device.getUserToken();
        deviceInfo.firmwareVersion = bundle.data.getString("FWREV");
        deviceInfo.hardwareVersion = bundle.data.getString("HWREV");
        deviceInfo.manufacturerName = bundle.data.getString("MFGNAME");
        deviceInfo.model = bundle.data.getString("MODELNUM");
        deviceInfo.serialNumber = bundle.data.getString("SERIALNUM");
        deviceInfo.softwareVersion = bundle.data.getString("SWREV");

        return deviceInfo;
    }

    /**
     * The band clock as SyncCounters: lifetimeFuel holds the UTC millis, calories the DST minutes
     * and steps the UTC offset in seconds, east of GMT as the phone counts it.
     */
    static SyncCounters toClockCounters(RTC rtc) {
        SyncCounters counters = new SyncCounters();
        counters.lifetimeFuel = rtc.utcMillis;
        counters.calories = rtc.dstMinutes;
        // Negation turns seconds west into seconds east: a zone five hours west, 18000, gives
        // -18000.
        counters.steps = -rtc.tzSecondsWestOfGmt;
        return counters;
    }

    /**
     * Both bounds are required: if either is null, the result is inactive with -1 for both hours,
     * whatever reminderOn says.
     */
    static BandState toReminderSettings(MoveReminder reminder) {
        BandState settings = new BandState();
        if (reminder.start != null && reminder.stop != null) {
            settings.active = reminder.reminderOn;
            settings.stateCode = reminder.start.getHours();
            // count is one past the stop hour: start at 9:00 and stop at 17:00 give stateCode 9
            // and count 18.
            settings.count = reminder.stop.getHours() + 1;
        } else {
            settings.active = false;
            settings.stateCode = -1;
            settings.count = -1;
        }
        return settings;
    }

    /**
     * Returns null when the message has no records; otherwise returns one SessionData sized to the
     * record count, with slot i of every array describing record i.
     */
    static SessionData toSyncBatch(DataStoreSync message) {
        SessionData batch = null;

        if (message.records == null) {
            Logger.warn(TAG, "Received DataStoreSyncMessage with no data.");
        } else {
            ArrayList<NikeRecord> records = message.records;
            final int count = records.size();
            batch = new SessionData(count);
            for (int i = 0; i < count; ++i) {
                final NikeRecord event = records.get(i);

                // Every record gets its timestamp and both offsets before the type switch,
                // whatever its type, including type 5 and unknown types.
                batch.timestamps[i] = event.millis;
                // UTC Offset
                batch.extras[i] = -(event.secsWestOfGmt);
                // DST Offset
                batch.tags[i] = event.dstMinutes;

                // Type codes are remapped, not copied: 0 to 0, 1 to 1, 2 to 3, 3 to 4 and 4 to 2;
                // type 5 and unknown types do not write types[i].
                switch (event.type) {
                    case 0:
                        batch.types[i] = 0;
                        batch.durations[i] = event.getInt("EVENTID");
                        batch.flags[i] = event.getInt("MODULEID");
                        break;

                    case 1:
                        batch.types[i] = 1;
                        batch.starts[i] = event.getInt("FUEL");
                        batch.values[i] = event.getInt("CALORIES");
                        batch.ids[i] = event.getInt("STEPS");
                        // Only type 1 writes counts[i], and always writes 0.
                        batch.counts[i] = 0;
                        break;

                    case 2:
                        batch.types[i] = 3;
                        batch.starts[i] = event.getInt("FUEL");
                        batch.values[i] = event.getInt("CALORIES");
                        batch.ids[i] = event.getInt("STEPS");
                        // Type 2 carries the same totals as type 1, plus a session id in names[i].
                        batch.names[i] = event.getString("SESSION_ID");
                        break;

                    case 3:
                        batch.types[i] = 4;
                        break;

                    case 4: {
                        batch.types[i] = 2;
                        batch.kinds[i] =
                                event.getInt("HOURSWONBITMAP");
                        batch.levels[i] =
                                event.getInt("CURRENTHOURWON");
                        batch.modes[i] = 1;
                        // t starts at the record's UTC instant, and TimeUtils.addOffset applies
                        // extras[i] and tags[i] to it before its hour is compared with
                        // CURRENTHOURWON.
                        Time t = new Time("UTC");
                        t.set(batch.timestamps[i]);
                        TimeUtils.addOffset(t, batch.extras[i], batch.tags[i]);
                        if (t.hour != batch.levels[i]) {
                            Logger.warn(TAG,
                                    "Received a star for hour: " + batch.levels[i] +
                                            " awarded in hour: " + t.hour +
                                            " - Adjusting timestamp.");
                            // On a mismatch only the hour changes, to the last minute and second
                            // of the winning hour; then subtractOffset with the same offsets
                            // reverses the shift. For example, an adjusted time of 14:00:05 with
                            // CURRENTHOURWON 13 becomes 13:59:59, and timestamps[i] is rewritten
                            // from that. The date is kept, so hour 23 reported at 00:00:10 gives
                            // 23:59:59 of that same calendar day.
                            t.hour = batch.levels[i];
                            t.minute = t.getActualMaximum(Time.MINUTE);
                            t.second = t.getActualMaximum(Time.SECOND);
                            // normalize(true) and toMillis(true) ignore the isDst flag, so only
                            // the explicit offsets above affect the result.
                            t.normalize(true);
                            TimeUtils.subtractOffset(t, batch.extras[i], batch.tags[i]);
                            batch.timestamps[i] = t.toMillis(true);
                        }
                        break;
                    }

                    case 5:
                        break;

                    default: {
                        // Uses the default time zone only for the log text; the record keeps the
                        // timestamp and offsets already stored.
                        Time t = new Time();
                        t.set(event.millis);
                        Logger.warn(TAG, "Unknown event type: " + event.type + " @ " + t.format2445());
                        break;
                    }
                }
            }

            // Batch-level fields come straight from the message: its token, its done flag and its
            // sync percentage.
            batch.lastTimestamp = message.token;
            batch.enabled = message.done;
            batch.position = message.syncPct;

            NikeConstants.DataSource source = message.source;
            // RAM, STORAGE and OTHER map to index 0, 1 and 2; any other source only logs and
            // leaves index as SessionData set it. A null source throws NullPointerException.
            if (source.equals(NikeConstants.DataSource.RAM))
                batch.index = 0;
            else if (source.equals(NikeConstants.DataSource.STORAGE))
                batch.index = 1;
            else if (source.equals(NikeConstants.DataSource.OTHER))
                batch.index = 2;
            else
                Logger.warn(TAG, "Couldn't verify sample source: " + source);
        }

        return batch;
    }

    /**
     * Only stops broadcast delivery: state, observers and listeners are kept, and no observer is
     * notified.
     */
    public void dispose() {
        unregisterStateReceiver();
    }

    @Override
	public void setAuthKey(final String din,
			final SuccessCallback<Boolean> success, final ErrorCallback failure,
			final Handler handler) {
        // din is passed through unchanged; unlike the other setters, success reports a Boolean
        // instead of Void.
        mainHandler.post(new UpdateFirmwareTask(this, failure, handler, din, success));
    }

    /**
     * Parses seed as a UUID, writes its 128 bits into 16 bytes, combines them byte by byte with
     * xorMask, and returns the 16-byte MD5 digest of the result. A malformed seed makes
     * UUID.fromString throw IllegalArgumentException, and if MD5 is unavailable the error is
     * logged and null is returned.
     */
    public static byte[] deriveKey(String seed) {
		byte[] result = null;
		
		UUID uuid = UUID.fromString(seed);

		ByteBuffer buf = ByteBuffer.wrap(new byte[16]);
		// ByteBuffer writes big-endian by default, so the bytes follow the UUID's text order: a
		// seed starting 12345678- puts 0x12 in byte 0.
		buf.putLong(uuid.getMostSignificantBits());
		buf.putLong(uuid.getLeastSignificantBits());
		byte[] array = buf.array();
		
		byte[] finalArray = new byte[16];
		for (int i = 0, n = finalArray.length; i != n; ++i) {
			finalArray[i] = (byte) (xorMask[i] ^ array[i]);
		}
		
        MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
			if (null != md) {
				md.update(finalArray);
				result = md.digest();
			}
		} catch (NoSuchAlgorithmException e) {
			Logger.error(TAG, "Could not find MD5 algorithm", e);
		}
		
		return result;
	}
	
	/**
	 * Read only by deriveKey; its length must stay 16, because the loop there indexes it with
	 * finalArray's length.
	 */
	private static final byte[] xorMask; 
	
	static {
		// Static initializers run in textual order at class load, after BLANK_KEY's block, and
		// always before deriveKey can run, so the field's late position in the file has no effect.
		byte[] mask = new byte[16];
		
		mask[0] = (byte) 0x00;
		mask[1] = (byte) 0x00;
		mask[2] = (byte) 0x00;
		mask[3] = (byte) 0x00;
		mask[4] = (byte) 0x00;
		mask[5] = (byte) 0x00;
		mask[6] = (byte) 0x00;
		mask[7] = (byte) 0x00;
		mask[8] = (byte) 0x00;
		mask[9] = (byte) 0x00;
		mask[10] = (byte) 0x00;
		mask[11] = (byte) 0x00;
		mask[12] = (byte) 0x00;
		mask[13] = (byte) 0x00;
		mask[14] = (byte) 0x00;
		mask[15] = (byte) 0x00;
		
		xorMask = mask;
	}
}
