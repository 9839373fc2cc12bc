package com.jalsalix.fb;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.Time;
import android.view.Menu;
import android.widget.Toast;

import com.jalsalix.account.AccountTokens;
import com.jalsalix.fb.sessions.SessionControl;
import com.jalsalix.fb.settings.SettingsFragment;
import com.jalsalix.fb.settings.ValueListener;
import com.jalsalix.fb.setup.SetupActivity;
import com.jalsalix.fb.ui.NotificationButton;
import com.jalsalix.fuel.data.GoalChanges;
import com.jalsalix.fuel.device.BandConnection;
import com.jalsalix.fuel.device.DeviceBinder;
import com.jalsalix.fuel.device.DeviceListener;
import com.jalsalix.fuel.device.DeviceService;
import com.jalsalix.fuel.device.SyncServiceBinder;
import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.social.data.NotificationsContract;

import galralio.FragmentLauncher;
import galralio.Logger;
import galralio.NotificationBadges;
import galralio.SuperGoalDialogFragment;
import galralio.SyncRequests;
import galralio.TodayFragment;
import galralio.VolleyProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher and home screen: the drawer at Today's place, with TodayFragment as its content, or
 * SettingsFragment when opened with "settings_display_key". It follows the connected bands through
 * DeviceService (battery, session state, goal), counts unread invites for the badges (loader -3)
 * and runs the logout that createLogoutIntent asks for.
 */
public class MainActivity extends DrawerActivity implements FragmentLauncher, FragmentHost,
        SessionControl, SuperGoalDialogFragment.SuperGoalListener, ValueListener,
        NotificationButton.NotificationButtonListener, LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = MainActivity.class.getSimpleName();
    private static final String LOGOUT_EXTRA = "com.jalsalix.fb.extra.LOGOUT";

    /**
     * A content fragment that wants the DeviceSyncService binder; DrawerActivity hands it on.
     */
    public interface DeviceSyncListener {
        void setDeviceConnection(SyncServiceBinder connection);
    }

    /**
     * Bands known to DeviceService, by their connection, and each one that connects later.
     */
    static class DeviceServiceConnection implements ServiceConnection, DeviceListener {
        final MainActivity mainActivity;
        DeviceBinder binder;

        DeviceServiceConnection(MainActivity mainActivity) {
            this.mainActivity = mainActivity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (DeviceBinder) service;
            binder.getConnectedDevices(new FuelTotalsListener(this), new DeviceListFailureListener(this),
                    mainActivity.mainHandler);
            binder.addListener(this, mainActivity.mainHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
        }

        @Override
        public void onDeviceUpdate(BandConnection device, long deviceId) {
            mainActivity.updateDevice(device, deviceId);
        }

        @Override
        public void onDeviceLost(BandConnection device) {
            mainActivity.connectedDevices.remove(device);
        }

        @Override
        public void onScanStarted() {}

        @Override
        public void onDeviceFound(BandConnection device) {}

        @Override
        public void onScanStopped() {}
    }

    Menu optionsMenu;
    boolean sessionActive;
    boolean isPaused;
    final Map<BandConnection, Long> connectedDevices = new HashMap<BandConnection, Long>();
    final Handler mainHandler = new Handler();
    CharSequence currentTitle;
    CharSequence originalTitle;
    int drawerMenuState;
    private NotificationButton notificationButton;
    private DeviceServiceConnection deviceServiceConnection;
    private final SharedPreferences.OnSharedPreferenceChangeListener profileListener =
            new PreferenceChangeListener(this);
    private final MainLogoutReceiver logoutReceiver = new MainLogoutReceiver(this);
    // The band hands its session updates to the first listener only, so this one is taken off
    // while another screen is in front (SessionProgressActivity listens there).
    private final SessionNotificationListener sessionListener = new SessionNotificationListener(this);
    // Takes the band's first reading and its updates; taken off each band when this screen is
    // destroyed, as the band outlives it.
    private final BatteryPercentListener batteryListener = new BatteryPercentListener(this);

    /**
     * Opens MainActivity to sign out and return to setup; callable from any context.
     */
    public static Intent createLogoutIntent(Context context) {
        return new Intent(context, MainActivity.class).putExtra(LOGOUT_EXTRA, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Opens MainActivity on SettingsFragment, which shows the settings named by displayKey.
     */
    public static Intent createSettingsIntent(Context context, String displayKey) {
        return new Intent(context, MainActivity.class).putExtra("settings_display_key", displayKey);
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(LOGOUT_EXTRA, false)) {
            logoutAndSetup();
        }
        // DrawerActivity finishes when setup is needed.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_today);
        originalTitle = getTitle();
        updateTitleWithAccount();

        if (savedInstanceState == null) {
            Fragment content = new TodayFragment();
            if (getIntent().hasExtra("settings_display_key")) {
                content = new SettingsFragment();
                content.setArguments(getIntent().getExtras());
            }
            getFragmentManager().beginTransaction().replace(R.id.main_content, content).commit();
        }

        deviceServiceConnection = new DeviceServiceConnection(this);
        bindService(new Intent(this, DeviceService.class), deviceServiceConnection, BIND_AUTO_CREATE);
        ProfileStore.registerPrefsListener(this, profileListener);
        IntentFilter filter = new IntentFilter("com.jalsalix.fuel.broadcast.NEEDS_SETUP");
        filter.addAction("com.jalsalix.fuel.broadcast.NEEDS_LOGOUT");
        registerReceiver(logoutReceiver, filter, RECEIVER_NOT_EXPORTED);
    }

    /**
     * The drawer reports to MainDrawerToggle here; "DEFAULT_FRAGMENT_EXTRA" opens another drawer
     * place over this one.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerLayout != null) {
            drawerLayout.setDrawerListener(new MainDrawerToggle(this, this, drawerLayout,
                    R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close));
        }
        int position = getIntent().getIntExtra("DEFAULT_FRAGMENT_EXTRA", 1);
        if (position != 1) {
            onItemClick(drawerList, null, position, position);
        }
    }

    @Override
    protected int getNavigationItemPosition() {
        return 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        for (BandConnection connection : connectedDevices.keySet()) {
            connection.addSessionListener(sessionListener, mainHandler);
        }
    }

    @Override
    protected void onPause() {
        isPaused = true;
        for (BandConnection connection : connectedDevices.keySet()) {
            connection.removeSessionListener(sessionListener);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (BandConnection connection : connectedDevices.keySet()) {
            connection.removeBatteryListener(batteryListener);
        }
        if (deviceServiceConnection != null) {
            if (deviceServiceConnection.binder != null) {
                deviceServiceConnection.binder.removeListener(deviceServiceConnection);
            }
            unbindService(deviceServiceConnection);
            ProfileStore.unregisterPrefsListener(this, profileListener);
            unregisterReceiver(logoutReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean show = super.onCreateOptionsMenu(menu);
        optionsMenu = menu;
        notificationButton = new NotificationButton(this);
        notificationButton.setListener(this);
        getLoaderManager().initLoader(-3, null, this);
        return show;
    }

    /**
     * A band connected: it joins connectedDevices, and its battery level and session state reach
     * the drawer and the menu.
     */
    void updateDevice(BandConnection connection, long deviceId) {
        if (connectedDevices.put(connection, deviceId) == null) {
            connection.readBatteryPercent(batteryListener, new BatteryErrorListener(this),
                    mainHandler);
            connection.addBatteryListener(batteryListener, mainHandler);
            if (!isPaused) {
                connection.addSessionListener(sessionListener, mainHandler);
            }
        }
    }

    /**
     * The bar shows the account's name while the drawer is open.
     */
    void updateTitleWithAccount() {
        String firstName = ProfileStore.getFirstName(this);
        if (firstName != null) {
            originalTitle = firstName + " " + ProfileStore.getLastName(this);
        }
    }

    void logoutAndSetup() {
        ((FBApplication) getApplication()).signOut();
        launchSetup();
    }

    void launchSetup() {
        if (!isFinishing()) {
            startActivity(SetupActivity.createIntent(this));
            finish();
        }
    }

    /*
     * FragmentLauncher, FragmentHost
     */

    @Override
    public void launchFragment(Fragment fragment, String title, int anim) {
        currentTitle = title;
        setTitle(title);
    }

    @Override
    public void showFragment(Fragment fragment, String tag) {
        getFragmentManager().beginTransaction().replace(R.id.main_content, fragment, tag)
                .addToBackStack(null).commit();
    }

    @Override
    public void showMessage(String tag, int flags) {
        getFragmentManager().popBackStack(tag, flags);
    }

    /*
     * SessionControl: a session can start while a band is connected.
     */

    @Override
    public boolean isRunning() {
        return sessionActive;
    }

    @Override
    public boolean isPaused() {
        return !connectedDevices.isEmpty();
    }

    /**
     * Asks the band for its session: SessionStateListener then opens the running session or the
     * start screen.
     */
    @Override
    public void stopSession() {
        connectedDevices.keySet().iterator().next().getSession(new SessionStateListener(this),
                new SessionStatsErrorListener(this), mainHandler);
    }

    @Override
    public void onSuperGoalDismissed() {
        getSupportActionBar().show();
    }

    /**
     * A new daily goal from DailyGoalDialogFragment: stored for tomorrow, sent to the server, and
     * on success to the bands (GoalSaveResponseListener).
     */
    @Override
    public void onValueSelected(int newGoal) {
        ContentResolver resolver = getContentResolver();
        Time time = GoalChanges.recordGoalChange(resolver, newGoal);
        JSONObject goal = new JSONObject();
        try {
            goal.put("startTime", time.format3339(true)).put("value", newGoal);
        } catch (JSONException e) {
            Logger.error(TAG, "Could not build the goal", e);
        }
        VolleyProvider.getRequestQueue(this).add(SyncRequests.createSyncPostRequest(
                AccountTokens.peekAuthToken(this), "YOUR_APP_ID", "api.activity.example", goal,
                new GoalSaveResponseListener(this, resolver, time, newGoal),
                new GoalSaveErrorListener(this, resolver, time)));
    }

    @Override
    public void onNotificationClick() {
        onClick(notificationsButton);
    }

    /*
     * Loader -3: unread invites, for the bell and the drawer's count.
     */

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, NotificationsContract.NOTIFICATIONS_URI, new String[]{"_id"},
                "deleted = 0 AND notification_status = 0", null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A private profile shows no invites.
        int unread = "PRIVATE".equals(ProfileStore.getGlobalPrivacy(this)) ? 0 : data.getCount();
        NotificationBadges.updateMenuBadge(unread, notificationItem, notificationButton, getResources());
        NotificationBadges.updateBadge(unread, notificationsCount, notificationsButton, getResources());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
