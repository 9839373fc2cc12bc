/*
 * Shows a session in progress: fuel counter, intensity, chronometer, and buttons to stop, lock or
 * leave. onStart binds DeviceService for band events and DeviceSyncService for sync status, and
 * onStop unbinds both and removes the per-band session listeners. Each band update stores the
 * band's fuel points, registers a session listener once per band, and asks the sync service to
 * sync the band when no activity exists for the current time. Stop sends a stop request to the
 * first connected band. A content observer on the session URIs lives from onCreate to onDestroy. A
 * sync status with state 3 requests a remote sync when there is still no current activity.
 */
package com.jalsalix.fb.sessions;

import android.accounts.Account;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsalix.fb.MainActivity;
import com.jalsalix.fb.R;
import com.jalsalix.fb.ui.RollingNumbersView;
import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.data.FuelUris;
import com.jalsalix.fuel.device.BandConnection;
import com.jalsalix.fuel.device.DeviceBinder;
import com.jalsalix.fuel.device.DeviceListener;
import com.jalsalix.fuel.device.DeviceService;
import com.jalsalix.fuel.device.DeviceSyncService;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.fuel.device.SyncServiceBinder;
import com.jalsalix.fuel.device.SyncListener;
import com.jalsalix.fuel.sync.FuelSyncAdapter;
import com.jalsalix.nikerf.data.SessionNotification;
import com.jalsalix.profile.data.ProfileStore;

import galralio.FontLoader;
import galralio.Logger;

import java.util.HashMap;
import java.util.Map;

public class SessionProgressActivity extends Activity implements View.OnClickListener, DeviceListener, SyncListener {
    static final String logTag = SessionProgressActivity.class.getSimpleName();

    /**
     * True between onPause and onResume; toasts are suppressed then.
     */
    boolean paused;
    /**
     * Set by the lock button; while true, the stop button and back key are ignored.
     */
    boolean locked;
    boolean sessionActive;

    RollingNumbersView fuelCounter;
    private TextView sessionTypeText;
    TextView intensityText;
    ImageButton cancelButton;
    private ImageButton stopButton;
    private ImageButton lockButton;
    LinearLayout stopAndLockLayout;
    RelativeLayout unlockSlideLayout;
    private SeekBar unlockSeekBar;
    private RelativeLayout sessionLayout;
    TextView sliderText;

    private AnimationDrawable backgroundAnimation;

    Chronometer chronometer;

    /**
     * Guards onStart against a second bind and is reset only by the unbind in onStop.
     */
    private boolean deviceBound;
    private DeviceBinder deviceBinder;
    private ServiceConnection deviceServiceConnection;
    private Handler handler;

    /**
     * Set when DeviceSyncService connects; used to sync a band and to register for sync status.
     */
    SyncServiceBinder syncService;
    private ServiceConnection syncServiceConnection;
    private boolean syncBound;

    /**
     * Keeps the exact callback given to each band, because removeSessionListener needs that same
     * instance.
     */
    private Map<BandConnection, SuccessCallback<SessionNotification>> sessionListeners;
    private HashMap<BandConnection, Long> connectedDevices;
    /**
     * Set on every resume, and cleared on band loss or when onStop removes session listeners.
     */
    boolean sessionRunning;

    private ContentObserver observer;
    private SeekBar.OnSeekBarChangeListener seekListener;
    int lastSyncState;
    // Lower bound of the current intensity band (0, 8, 18 or 28), kept by SessionNotificationCallback.
    int intensityLevel;
    boolean timerStarted;
    boolean sessionStopped;
    /**
     * Holds the stop step in one object that other code in this package can reach.
     */
    final SessionStopper sessionControl = new SessionStopper();

    public SessionProgressActivity() {
        // Made in the constructor so it exists before onCreate attaches it to the seek bar.
        seekListener = new SessionSeekBarListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.session_progress);

        sessionLayout = (RelativeLayout)findViewById(R.id.insession_layout);

        sessionTypeText = (TextView)findViewById(R.id.insession_type);

        cancelButton = (ImageButton)findViewById(R.id.insession_cancel);
        cancelButton.setOnClickListener(this);

        stopButton = (ImageButton)findViewById(R.id.insession_stop);
        stopButton.setOnClickListener(this);

        lockButton = (ImageButton)findViewById(R.id.insession_lock);
        lockButton.setOnClickListener(this);

        fuelCounter = (RollingNumbersView)findViewById(R.id.insession_fuel);
        // Each creation starts the counter at zero until a band reports.
        fuelCounter.setValue(0);
        fuelCounter.setFuelIcon(R.drawable.activity_icon_fuellogo_large_white);

        intensityText = (TextView)findViewById(R.id.insession_intensity);

        stopAndLockLayout = (LinearLayout)findViewById(R.id.stop_and_lock);
        unlockSlideLayout = (RelativeLayout)findViewById(R.id.insession_unlock_slide);

        unlockSeekBar = (SeekBar)findViewById(R.id.insession_seekbar);
        unlockSeekBar.setOnSeekBarChangeListener(seekListener);

        chronometer = (Chronometer)findViewById(R.id.insession_chronometer);
        chronometer.setTypeface(FontLoader.getTypeface(getApplicationContext()));

        sliderText = (TextView) findViewById(R.id.slider_text);

        handler = new Handler(Looper.getMainLooper());
        // The maps are made here, before onStart binds, so band callbacks never find them null.
        connectedDevices = new HashMap<BandConnection, Long>();
        sessionListeners = new HashMap<BandConnection, SuccessCallback<SessionNotification>>();

        //Start background color animation
        this.startBackgroundAnimation(getResources().getDrawable(R.drawable.insession_black), getResources().getDrawable(R.drawable.insession_red));

        //Set up content observer
        this.observer = new SessionSyncObserver(this, handler);
        // With notifyForDescendants true, changes to any URI under sessionBaseUri reach the
        // observer; it stays registered until onDestroy.
        this.getContentResolver().registerContentObserver(FuelUris.sessionBaseUri, true, observer);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Both services are bound only when the matching flag is false, and onStop resets each
        // flag after unbinding.
        if (!deviceBound) {
            deviceServiceConnection = new DeviceSyncListener();
            bindService(new Intent(this, DeviceService.class),
                    deviceServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
            deviceBound = true;
        }

        if (!syncBound) {
            syncServiceConnection = new SyncServiceConnection();
            bindService(new Intent(this, DeviceSyncService.class),
                    syncServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
            syncBound = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        //clear the fuel points and set the value to unknown
        connectedDevices.clear();
        // The counter shows unknown until a band reports again after restart.
        fuelCounter.setUnknown();

        if (deviceServiceConnection != null && deviceBound) {
            unbindService(deviceServiceConnection);
            deviceServiceConnection = null;
            deviceBound = false;
        }
        // Runs even when no connection was held, so a leftover binder is still released.
        unbindDeviceService();

        // The sync listener is removed before its service is unbound.
        if (syncService != null) {
            syncService.removeListener(this);
        }
        if (syncServiceConnection != null && syncBound) {
            unbindService(syncServiceConnection);
            syncServiceConnection = null;
            syncBound = false;
            syncService = null;
        }

        //Clean up session listeners
        if (sessionListeners != null) {
            // Each band gets back the exact callback it was given; if any existed, sessionRunning
            // is cleared.
            for (Map.Entry<BandConnection, SuccessCallback<SessionNotification>> entry : sessionListeners.entrySet()) {
                Logger.debug(logTag, "onStop: remove session state listener for device");
                BandConnection conn = entry.getKey();

                conn.removeSessionListener(entry.getValue());
                sessionRunning = false;
            }
        }
        // Emptied so that, after a restart, the next onDeviceUpdate registers listeners again.
        sessionListeners.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused=false;

        //Set session type text
        String sessionTag = ProfileStore.getCustomSessionTag(this);
        // With no custom tag, the untagged label is shown.
        if (sessionTag == null) {
            sessionTypeText.setText(getResources().getString(R.string.session_type_untagged));
        } else {
            sessionTypeText.setText(sessionTag);
        }

        // Set on every resume, whether or not a band is connected.
        sessionRunning = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Leaving goes to the main screen without sending a stop to the band.
            case R.id.insession_cancel:
                //Move to main
                startActivity(new Intent(getApplicationContext(), MainActivity.class));

                //Finish this activity
                finish();
                break;
            case R.id.insession_stop:
                //Check to see if buttons are locked. Ignore click if they are.
                if (locked) break;

                // With no band, the click only warns, and the toast shows only in the foreground.
                if (connectedDevices == null || connectedDevices.size()==0)  {
                    Logger.warn(logTag, "Could not stop session on the band because no devices are connected");
                    if (!paused) {
                        Toast.makeText(getApplicationContext(), getString(R.string.session_device_must_be_connected_message_to_stop), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }

                // With several bands, HashMap order picks which one receives the stop.
                BandConnection conn = connectedDevices.keySet().iterator().next();

                //Stop the session on the band
                conn.stopSession(new SessionStopCallback(this, conn),
                        new DeviceErrorIgnorer(this), handler);
                break;
             case R.id.insession_lock:
                // Lock the session layout (except for the slider)
                stopAndLockLayout.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.INVISIBLE);
                // Lock hides the stop, lock and cancel controls and leaves only the unlock slider.
                unlockSlideLayout.setVisibility(View.VISIBLE);

                //Set the lock variable so that we know to ignore button presses elsewhere
                locked=true;

                //Set the slider text visible
                sliderText.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        //clear the fuel points
        fuelCounter.setUnknown();

        paused = true;
    }

    //Listen for device connected events
    //Keep track of what devices are connected
    @Override
    public void onDeviceFound(BandConnection device) {
    }

    @Override
    public void onDeviceUpdate(BandConnection device, long fuelPoints) {
        Time cur = new Time();
        cur.setToNow();

        // -1 means no activity row for the current time; the band is then synced, but only if the
        // sync service is already bound.
        long activityId = ActivityContract.getActivityIdByTime(getContentResolver(), cur);
        if (activityId == -1) {
            Logger.debug(logTag, "No all activity found so trigger device sync which when successful will trigger MSP sync.");
            if (device != null && syncService != null) {
                syncService.connect(device);
            }
        } else {
            Logger.debug(logTag, "Activity found so no sync necessary = " + activityId);
        }

        // A session listener is registered once per band, and the map keeps its callback.
        connectedDevices.put(device, fuelPoints);

        // containsKey keeps a single session listener per band however many updates arrive.
        if (!sessionListeners.containsKey(device)) {
            SessionNotificationCallback callback = new SessionNotificationCallback(this, device);
            device.addSessionListener(callback, handler);
            sessionListeners.put(device, callback);
        }
    }

    AnimationDrawable startBackgroundAnimation(Drawable fromBackground, Drawable toBackground) {
        // A running animation is stopped before the background is replaced.
        if (backgroundAnimation != null && backgroundAnimation.isRunning()) {
            backgroundAnimation.stop();
        }

        backgroundAnimation = new AnimationDrawable();

        //Display the animation from one background to another, with a transition effect
        backgroundAnimation.addFrame(fromBackground,2000);
        // Two 2000 ms frames, one-shot, with a 2000 ms exit fade: the first background fades into
        // the second and stays on it.
        backgroundAnimation.addFrame(toBackground, 2000);

        backgroundAnimation.setOneShot(true);
        backgroundAnimation.setExitFadeDuration(2000);
        sessionLayout.setBackground(backgroundAnimation);
        backgroundAnimation.start();

        return backgroundAnimation;
    }

    @Override
    public void onDeviceLost(BandConnection device) {
        // Losing any band stops the chronometer and clears sessionRunning, even if other bands
        // remain.
        sessionRunning = false;
        chronometer.stop();
        connectedDevices.remove(device);

        // The disconnect toast shows only in the foreground.
        if (!paused && !paused) {
            Toast.makeText(getApplicationContext(), getString(R.string.session_device_disconnected), Toast.LENGTH_SHORT).show();
        }

        //Clean up session listeners
        SuccessCallback<SessionNotification> listener = sessionListeners.remove(device);
        // The listener is null when the band never sent an update, so nothing is removed then.
        if (listener != null) {
            device.removeSessionListener(listener);
            sessionRunning = false;
            Logger.debug(logTag, "onDeviceDisconnected: remove session state listener");
        }
    }

    @Override
    public void onScanStarted() {
        // Starts the sync service in foreground mode only when Bluetooth is on.
        if (isBluetoothEnabled()) {
            startForegroundSync();
        }
    }

    @Override
    public void onScanStopped() {
    }

    class DeviceSyncListener implements ServiceConnection {
        final SessionProgressActivity activity = SessionProgressActivity.this;

        private DeviceSyncListener() {}

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            deviceBinder = (DeviceBinder) service;
            // The connected bands are requested first, and this activity is then added as a
            // listener.
            deviceBinder.getConnectedDevices(new DeviceFuelMapCallback(this), new DeviceErrorLogger(this), handler);
            deviceBinder.addListener(SessionProgressActivity.this, handler);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The lost service takes its listener registration with it; only the binder is
            // cleared.
            unbindDeviceService();
        }
    }

    private void unbindDeviceService() {
        if (deviceBinder != null) {
            // The listener is removed while the binder is still held.
            deviceBinder.removeListener(this);
            deviceBinder = null;
        }
        deviceBinder = null;
    }

    private boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        return bluetoothAdapter.isEnabled();
    }

    //Start sync on service
    private void startForegroundSync() {
        Intent syncService = new Intent(this, DeviceSyncService.class);
        // startService with this action asks DeviceSyncService to run its foreground sync.
        syncService.setAction("com.jalsalix.fuel.device.action.FOREGROUND");

        startService(syncService);
    }

    public void openSessionDetail(long sessionId) {
        // This screen finishes before the detail opens, so back from the detail does not return
        // here.
        finish();

        Intent sessionView = SessionsActivity.intentForSession(this, sessionId, null);
        // CLEAR_TOP reuses a SessionsActivity already in the task and clears the screens above it;
        // the type tag is null.
        sessionView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(sessionView);
    }

    @Override
    public void onSyncStatus(DeviceSyncService.SyncStatus status) {
        Logger.debug(logTag, "Received sync state: " + status);
        // Only sync status state 3 is acted on; any other state is only logged.
        if (status.state == 3) {
            Time cur = new Time();
            cur.setToNow();
            long activityId = ActivityContract.getActivityIdByTime(getContentResolver(), cur);
            if (activityId == -1) {
                Logger.debug(logTag, "No all activity found so request immediate sync to MSP");

                // Without an account, the remote sync is skipped with a warning.
                Account a = ProfileStore.getAccount(this);
                if (a != null) {
                    FuelSyncAdapter.requestImmediateSync(a);
                } else {
                    Logger.warn(logTag, "Could not start remote sync, no accounts found");
                }
            } else {
                Logger.debug(logTag, "Activity found so no sync necessary = " + activityId);
            }
        }
    }

    @Override
    public void onDailyActivityTotals(DeviceSyncService.DailyActivityTotals totals) {
    }

    private class SyncServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Marks the sync binding live again after a reconnect.
            syncBound = true;
            syncService = (SyncServiceBinder) binder;

            //Only when bluetooth is enabled
            if (isBluetoothEnabled()) {
                // With Bluetooth on, the service's stop is called before this activity registers
                // for status.
                syncService.stop();
            }

            if (syncService != null) {
                // Registers this activity for sync status on the main-thread handler.
                bindSyncListeners();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared, so onStop will not unbind this connection.
            syncBound = false;
        }
    }

    private void bindSyncListeners() {
        if (syncService != null) {
            // Removing before adding keeps a single registration if this runs more than once.
            syncService.removeListener(this);
            syncService.addListener(this, handler);
        }
    }

    /**
     * Ends the session in the app once the band has stopped it: the band is synced, and the synced
     * session reaches SessionSyncObserver, which opens it.
     */
    class SessionStopper {
        void stopSession(BandConnection device) {
            // The flag is set even when the sync service is unbound and no sync is started.
            sessionStopped = true;
            if (syncService != null) {
                syncService.connect(device);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        getContentResolver().unregisterContentObserver(observer);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        //If this session is locked, do not do anything on the back button
        if (locked) {
            return;
        } else {
            super.onBackPressed();
        }
    }
}
