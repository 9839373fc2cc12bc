/*
 * Builds a settings UI from preference XML chosen by the "settings_display_key" argument, and lets
 * the user change band settings, the Facebook link, push notifications and logout. onCreate picks
 * the XML and starts the Facebook SDK helper. onCreateView reads the app version and wires the
 * general preferences. onResume binds to DeviceService. Band reports then arrive through the
 * DeviceListener methods. The first report adds and wires the device preferences and fills them by
 * asynchronous reads that call back on handler. User edits in onPreferenceChange are written back
 * to the band through the BandConnection held in connectedDevices. That map and batteryListeners
 * are filled per connected band and emptied on device loss and in onPause.
 */
package com.jalsalix.fb.settings;

import android.accounts.Account;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.jalsalix.account.AccountTokens;
import com.jalsalix.fb.FBApplication;
import com.jalsalix.fb.R;
import com.jalsalix.fb.dailygoal.DailyGoalDialogFragment;
import com.jalsalix.fb.setup.SetupActivity;
import com.jalsalix.fuel.data.DeviceTable;
import com.jalsalix.fuel.data.GoalChanges;
import com.jalsalix.fuel.device.BandConnection;
import com.jalsalix.fuel.device.DeviceBinder;
import com.jalsalix.fuel.device.DeviceListener;
import com.jalsalix.fuel.device.DeviceService;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.social.data.SocialNetworksContract;

import galralio.ActivityHelper;
import galralio.Logger;
import galralio.SocialNetworkRequests;
import galralio.SocialNetworkUpdate;
import galralio.TextBlanks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fragment is the change listener and click listener for most preferences it wires up. It is
 * also the DeviceListener that the device binder calls with band connections, losses and scan
 * events.
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener,
        DeviceListener {
    /**
     * Used as the tag for every Logger call in this class.
     */
    static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Permissions asked for by requestFacebookPermissions. The double-brace initializer builds an
     * anonymous ArrayList subclass holding the single entry "publish_actions".
     */
    private final static List<String> facebookPermissions = new ArrayList<String>() {{
        add("publish_actions");
    }};
    /**
     * Created in onCreate. The lifecycle callbacks forward to it, from onCreate through onDestroy,
     * so the Facebook SDK can follow session state for this screen.
     */
    private com.facebook.UiLifecycleHelper facebookHelper;
    /**
     * Root adapter of the settings screen, taken in initSettingsPreferences. Calling
     * notifyDataSetChanged on it redraws rows after the Facebook link is cleared.
     */
    BaseAdapter listAdapter;
    private Toast toast;
    /**
     * Vertical offset used by showToast. It stays 0 until onResume fetches it from ActivityHelper.
     */
    private int toastYOffset = 0;
    // Local state from running device that needs to be passed around
    private HashMap<BandConnection, Long> connectedDevices;
    // Map that contains refs to class implementing SuccessCallback<Integer> for a given device.
    // Used to detach refs when activity/fragment is paused.
    private Map<BandConnection, SuccessCallback<Integer>> batteryListeners;
    /**
     * Name of the connected band, read from the device table in onDeviceUpdate. It falls back to
     * the model name when blank. It is cut to 12 characters plus "..." when the header is set, so
     * later reads see that shortened form.
     */
    private String deviceName;
    /**
     * Filled from the same device-table row as deviceName, in onDeviceUpdate.
     */
    private String serialNumber;
    private String deviceUuid;
    private String appVersion;
    /**
     * The "settings_display_key" argument. "show_all_settings", "show_support_settings" and
     * "show_device_settings" decide which XML is inflated and which init methods run. Any other
     * value inflates nothing.
     */
    private String displayKey;
    // Handler to handle callbacks from async actions
    Handler handler;
    // Settings preferences
    Preference deviceHeaderPreference;
    /**
     * List values are integer strings. 0 means left wrist and any other number means right wrist,
     * both here and on the band.
     */
    ListPreference orientationPreference;
    private EditTextPreference deviceNamePreference;
    /**
     * The start and end hours of the move-reminder window. Their getHour values are sent through
     * applyMoveReminder.
     */
    TimePreference moveReminderFromPreference;
    TimePreference moveReminderToPreference;
    CustomCheckBoxPreference stepsPreference;
    CustomCheckBoxPreference caloriesPreference;
    CustomCheckBoxPreference hoursWonPreference;
    /**
     * Its checked state decides, through setMoveRemindersEnabled, whether the two time pickers are
     * enabled.
     */
    CustomCheckBoxPreference moveRemindersPreference;
    CustomCheckBoxPreference clock24HourPreference;
    private Preference versionSummaryPreference;
    private Preference versionNamePreference;
    private Preference dailyGoalPreference;
    private Preference appVersionPreference;
    private Preference logoutPreference;
    private Preference deviceSettingsPreference;
    private Preference privacyPolicyPreference;
    private Preference termsOfUsePreference;
    /**
     * Its title switches between the connected and disconnected strings in onDeviceUpdate and
     * onDeviceLost.
     */
    private PreferenceCategory galralioCategory;
    /**
     * The screen that movePreferenceToScreen removes preferences from. Both
     * initSettingsPreferences and onDeviceUpdate look it up again.
     */
    private PreferenceScreen settingsScreen;
    /**
     * Stays null until initDevicePreferences finds it. onDeviceUpdate uses that null to decide
     * whether the device XML still has to be added.
     */
    private PreferenceScreen deviceSettingsScreen;
    private CustomCheckBoxPreference pushNotificationsPreference;
    // Device manager instance
    DeviceBinder deviceManager;
    // Service binding variables
    boolean serviceBound = false;
    /**
     * Passed to bindService in onResume and to unbindService in onPause. serviceBound gates both
     * calls.
     */
    ServiceConnection serviceConnection = new DeviceServiceConnection(this);
    /**
     * A nested screen whose summary offers connect or disconnect depending on the stored link
     * state. facebookStatusPreference is the row inside it that shows the current state.
     */
    PreferenceScreen facebookPreference;
    Preference facebookStatusPreference;
    /**
     * One callback shared by every Facebook session opened in onCreate and onPreferenceClick.
     * requestFacebookPermissions detaches it from the session before asking for more permissions.
     */
    private Session.StatusCallback sessionCallback = new FacebookSessionCallback(this);
    String pendingValue;
    String pendingKey;
    /**
     * Volley callbacks for the social-network update that is sent when Facebook is unlinked.
     */
    final com.android.volley.Response.Listener<JSONObject> linkResponseListener = new FacebookUploadListener(this);
    final com.android.volley.Response.ErrorListener linkErrorListener = new FacebookUploadErrorListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With readAgain false, setDefaultValues writes the XML defaults into shared preferences
        // only the first time. Values the user has chosen are left alone on later starts.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);
        // The fragment must be created with arguments holding this key, because displayKey.equals
        // below is called on the value directly.
        displayKey = getArguments().getString("settings_display_key");
        if (displayKey.equals("show_support_settings")) {
            addPreferencesFromResource(R.xml.preferences_support);
        } else if (displayKey.equals("show_all_settings")) {
            // For the full view the main XML comes first and the support XML is appended after it.
            // Device preferences are added later, in onDeviceUpdate, once a band reports in.
            addPreferencesFromResource(R.xml.preferences);
            addPreferencesFromResource(R.xml.preferences_support);
        }
        // Both maps are created once here and live as long as the fragment. onPause and
        // onDeviceLost empty them rather than replacing them.
        connectedDevices = new HashMap<BandConnection, Long>();
        batteryListeners = new HashMap<BandConnection, SuccessCallback<Integer>>();

        facebookHelper = new com.facebook.UiLifecycleHelper(getActivity(), sessionCallback);
        facebookHelper.onCreate(savedInstanceState);

        // A session is rebuilt from the saved bundle only when the bundle holds cached token data,
        // which onSaveInstanceState stored through the helper.
        if (savedInstanceState != null && com.facebook.TokenCachingStrategy.hasTokenInformation(savedInstanceState)) {
            Session.restoreSession(getActivity(), null, sessionCallback, savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootContentView = super.onCreateView(inflater, container, savedInstanceState);
        // super builds the default list view. The padding removal and white background apply only
        // when it returned a view.
        if (rootContentView != null) {
            ListView settingsListView = (ListView) rootContentView.findViewById(android.R.id.list);
            settingsListView.setPadding(0, 0, 0, 0);
            rootContentView.setBackgroundColor(Color.WHITE);
        }
        // The version name is read before the init methods below, because they format appVersion
        // into titles. If the package lookup fails, only an error is logged and appVersion keeps
        // its earlier value.
        try {
            Activity activity = getActivity();
            if (activity != null) {
                PackageManager pm = activity.getPackageManager();
                if (pm != null) {
                    PackageInfo pi;
                    pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
                    appVersion = pi.versionName;
                }
            }
        } catch (PackageManager.NameNotFoundException nex) {
            Logger.error(TAG, "Package name not found");
        }

        // Device preferences are not set up here, even in the full view; they wait for
        // onDeviceUpdate. The support view only gets the version title.
        if ("show_all_settings".equals(displayKey)) {
            initAppVersionPreference();
            initSettingsPreferences();
        } else if ("show_support_settings".equals(displayKey)) {
            initAppVersionPreference();
        }

      return rootContentView;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // When the preference manager has no shared preferences, every branch is skipped. The
        // method then returns true and the framework stores the value.
        if (getPreferenceManager().getSharedPreferences() != null) {
            String key = preference.getKey();
            if (key != null) {
                // Keys are matched in order against resource strings. A key that matches nothing
                // falls through to the final return of true.
                if (key.equals(getString(R.string.prefs_device_name))) {
                    String deviceName = (String) newValue;
                    // When TextBlanks.isBlank rejects the name, a toast is shown and false is
                    // returned. This tells the framework to keep the old value, so nothing is
                    // stored, renamed or synced.
                    if (TextBlanks.isBlank(deviceName)) {
                        showToast(getString(R.string.empty_device_name_error_message), Toast.LENGTH_SHORT);
                        return false;
                    }

                    // The name is committed here directly, before the band check, so it reaches
                    // shared preferences even with no band connected.
                    getPreferenceManager().getSharedPreferences().edit().
                            putString(getString(R.string.prefs_device_name), (String) newValue).
                            commit();

                    // Update title of both 'Device Name' and 'GalraLio' category
                    deviceNamePreference.setTitle(deviceName);
                    deviceHeaderPreference.setTitle(deviceName);

                    // With a band connected, the first key of connectedDevices is used. HashMap
                    // order is not defined, so with several entries any one of them may be picked.
                    // The key's mapped value is the database id passed to renameDevice.
                    if ((connectedDevices != null) && (connectedDevices.size() > 0)) {
                        BandConnection device = connectedDevices.keySet().iterator().next();
                        // Update device name in local database
                        Logger.debug(TAG, "Update user device name in database: " + deviceName);
                        int rows = DeviceTable.renameDevice(getActivity().getContentResolver(),
                                                            connectedDevices.get(device),
                                                            deviceName);

                        // Exactly one updated row is expected for the id. Zero or several only log
                        // an error, and the sync below still runs.
                        if (rows != 1) {
                            Logger.error(TAG, "Failed to update device name in DB for:  " + deviceName);
                        }

                        // Sync all user data including device
                        Logger.debug(TAG, "Update user device name in MSP: " + deviceName);
                        // The bundle carries sync_device_info_only = true as a sync extra for
                        // requestSync on the current account. If there is no account, only an
                        // error is logged.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("sync_device_info_only", true);
                        Account currentAccount = ProfileStore.getAccount(getActivity());
                        if (currentAccount != null) {
                            ContentResolver.requestSync(currentAccount, "com.jalsalix.profile", bundle);
                        } else {
                            Logger.error(TAG, "Could not start update device info, no accounts found");
                        }
                    }
                } else if (key.equals(getString(R.string.prefs_device_orientation))) {
                    if ((connectedDevices != null) && (connectedDevices.size() > 0)) {
                        BandConnection device = connectedDevices.keySet().iterator().next();
                        // The stored value is a string holding an integer. For example, "1" parses
                        // to 1, sets the right-wrist title and picks entries[1] for the tracked
                        // event.
                        int orientation = Integer.parseInt((String) newValue);

                        // Write local orientation value to device
                        device.setOrientation(orientation,
                                new OrientationSaveListener(this),
                                new OrientationSaveErrorCallback(this),
                                handler);

                        // The local value is committed right after the band write starts, without
                        // waiting for OrientationSaveListener to report back.
                        getPreferenceManager().getSharedPreferences().edit().
                                putString(getString(R.string.prefs_device_orientation), (String) newValue).
                                commit();

                        CharSequence[] entries = orientationPreference.getEntries();
                        if (entries != null) {
                            // Set display summary value of selected local orientation value
                            if (orientation == 0) {
                                orientationPreference.setTitle(String.format(getString(R.string.prefs_device_left_wrist)));
                            } else {
                                orientationPreference.setTitle(String.format(getString(R.string.prefs_device_right_wrist)));
                            }
                            Logger.trackEvent(getActivity(), "settings", "f.devicesettingschanged", "orientation:" + entries[orientation]);
                        }
                    }
                } else if (key.equals(getString(R.string.prefs_device_steps))) {
                    // The steps, calories and hours-won toggles are only sent to the band, and the
                    // new value is handed to the save listener. The method still returns true, so
                    // the checkbox is stored whether or not a band is connected.
                    if ((connectedDevices != null) && (connectedDevices.size() > 0)) {
                        BandConnection device = connectedDevices.keySet().iterator().next();
                        // Write local steps display value to device
                        device.setStepsDisplay((Boolean) newValue,
                                new StepsSaveListener(this, newValue),
                                new StepsSaveErrorListener(this),
                                handler);
                    }
                } else if (key.equals(getString(R.string.prefs_device_calories))) {
                    if ((connectedDevices != null) && (connectedDevices.size() > 0)) {
                        BandConnection device = connectedDevices.keySet().iterator().next();
                        // Write local calories display value to device
                        device.setCaloriesDisplay((Boolean) newValue,
                                new CaloriesSaveListener(this, newValue),
                                new CaloriesSaveErrorListener(this),
                                handler);
                    }
                } else if (key.equals(getString(R.string.prefs_device_hours_won))) {
                    if ((connectedDevices != null) && (connectedDevices.size() > 0)) {
                        BandConnection device = connectedDevices.keySet().iterator().next();
                        // Write local hours won display value to device
                        device.setHoursWonDisplay((Boolean) newValue,
                                new HoursWonSaveListener(this, newValue),
                                new HoursWonSaveErrorListener(this),
                                handler);
                    }
                } else if (key.equals(getString(R.string.prefs_device_move_reminders))) {
                    // The pickers are enabled or greyed out before the band check, so the screen
                    // follows the toggle even with no band connected.
                    boolean enabled = ((Boolean) newValue).booleanValue();
                    setMoveRemindersEnabled(enabled);

                    if ((connectedDevices != null) && (connectedDevices.size() > 0)) {
                        BandConnection device = connectedDevices.keySet().iterator().next();
                        // Write local move reminder setting to device
                        if (enabled) {
                            Logger.trackEvent(getActivity(), "settings", "f.devicesettingschanged",
                                            "move reminders:" + newValue + "|from:" + moveReminderFromPreference.getHour() + "|to:" + moveReminderToPreference.getHour());
                            // Returning applyMoveReminder's result lets a bad hour pair reject the
                            // toggle. With from 17 and to 9 it shows a toast and returns false, so
                            // the change is not stored.
                            return applyMoveReminder(device,
                                    moveReminderFromPreference.getHour(),
                                    moveReminderToPreference.getHour());
                        } else {
                            // Turning reminders off needs no hour check. The band's answer arrives
                            // later through the listeners on handler.
                            device.disableMoveReminders(new MoveReminderSaveListener(this, newValue),
                                    new MoveReminderSaveErrorListener(this),
                                    handler);
                        }
                    }
                } else if (key.equals(getString(R.string.prefs_device_move_reminder_from))) {
                    // The new start hour is paired with the stored stop hour. A rejected pair
                    // returns false and the picker keeps its old hour. With no band connected
                    // nothing is checked and true is returned.
                    if ((connectedDevices != null) && (connectedDevices.size() > 0)) {
                        BandConnection device = connectedDevices.keySet().iterator().next();
                        return applyMoveReminder(device,
                                ((Integer) newValue).intValue(),
                                moveReminderToPreference.getHour());
                    }
                } else if (key.equals(getString(R.string.prefs_device_move_reminder_to))) {
                    // Mirror of the start-hour branch: the new stop hour is paired with the
                    // current start hour.
                    if ((connectedDevices != null) && (connectedDevices.size() > 0)) {
                        BandConnection device = connectedDevices.keySet().iterator().next();
                        return applyMoveReminder(device,
                                moveReminderFromPreference.getHour(),
                                ((Integer) newValue).intValue());
                    }
                } else if (key.equals(getString(R.string.prefs_device_update_device_time_24_hour_clock))) {
                    if ((connectedDevices != null) && (connectedDevices.size() > 0)) {
                        BandConnection device = connectedDevices.keySet().iterator().next();
                        // Write local 24-hour clock value to device
                        device.set24HourClock((Boolean) newValue,
                                new TwentyFourHourSaveListener(this),
                                new TwentyFourHourSaveErrorListener(this),
                                handler);
                    }
                } else if (key.equals(getString(R.string.prefs_enable_push_notifications))) {
                    // The push setting is committed explicitly, and then PushManager is switched
                    // on or off to match the new value.
                    SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
                    if (sharedPreferences != null) {
                        sharedPreferences.edit().putBoolean(getString(R.string.prefs_enable_push_notifications),
                                ((Boolean) newValue).booleanValue()).commit();
                        if ((Boolean) newValue) {
                            com.urbanairship.push.PushManager.enablePush();
                        } else {
                            com.urbanairship.push.PushManager.disablePush();
                        }
                    }
                }
            }
        }

        // Returning true lets the framework store newValue for every branch that did not return
        // early.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        String key = preference.getKey();
        if (key != null) {

            // The daily-goal dialog opens only while connectedDevices holds a band. Otherwise a
            // toast says a connection is needed.
            if (key.equals(getString(R.string.prefs_nike_galralio_daily_goal))) {
                if (connectedDevices.isEmpty()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.daily_goal_must_be_connected_message), Toast.LENGTH_SHORT).show();
                } else {
                    DailyGoalDialogFragment dailyGoalDialogFragment = new DailyGoalDialogFragment();
                    dailyGoalDialogFragment.show(getFragmentManager(), "com.jalsalix.fragment.goal");
                }
            } else if (key.equals(getString(R.string.prefs_nike_galralio_device_settings_item))) {
                // This listener is set by initSettingsPreferences and onDeviceLost and removed by
                // onDeviceUpdate. So this branch runs only while no band is connected, and it only
                // shows the toast.
                if (connectedDevices.isEmpty()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.device_must_be_connected_message), Toast.LENGTH_SHORT).show();
                }
            } else if (key.equals(getString(R.string.prefs_account_logout))) {

                // Nothing is signed out in this method. The dialog's buttons hand off to
                // DisconnectDialogOkListener or DialogDismissListener.
                AlertDialog disconnectDialog = new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.logout_message))
                        .setNegativeButton(R.string.cancel, new DialogDismissListener(this))
                        .setPositiveButton(R.string.logout_button, new DisconnectDialogOkListener(this))
                        .create();
                disconnectDialog.show();

            } else if (key.equals(getString(R.string.prefs_sharing_facebook))) {

                // The Facebook entry is a nested screen, so its dialog gets the same action bar
                // and white background as the other nested screens.
                if (preference instanceof PreferenceScreen) {
                    styleScreenDialog((PreferenceScreen) preference, preference);
                    ((PreferenceScreen) preference).getDialog().getWindow().getDecorView().setBackgroundColor(Color.WHITE);
                }

                // The isAdded checks guard the preference updates, since the calls below can
                // outlast the fragment's attachment.
                if (isAdded()) {
                    facebookStatusPreference.setTitle("");
                }

                // If the account is linked, this unlinks it: close the SDK session, switch the UI
                // to the connect state, update the table row, then send the update to the server.
                // If it is not linked, a login is started instead.
                if (SocialNetworksContract.isLinked(getActivity().getContentResolver(), "facebook")) {
                    Logger.debug(TAG, "Closing active facebook session");
                    Session activeSession = Session.getActiveSession();
                    // closeAndClearTokenInformation also drops the cached token, so the next
                    // connect cannot reuse the old one.
                    if (activeSession != null && !activeSession.getState().equals(SessionState.CLOSED)) {
                        activeSession.closeAndClearTokenInformation();
                    }

                    if (isAdded()) {
                        facebookStatusPreference.setTitle(getResources().getString(R.string.prefs_sharing_facebook_disconnected));
                        facebookPreference.setSummary(getString(R.string.prefs_sharing_facebook_connect));
                        listAdapter.notifyDataSetChanged();
                    }


                    // Both dirty = true and linked = false are written to the row at
                    // socialNetworkUri(networkId). The upload below runs only if at least one row
                    // changed.
                    ContentValues values = new ContentValues();
                    Logger.debug(TAG, "Update facebook link in DB to false");
                    values.put("dirty", true);
                    values.put("linked", false);
                    long networkId = SocialNetworksContract.lookupNetworkId(getActivity().getContentResolver(), "facebook");
                    int rows = getActivity().getContentResolver().update(SocialNetworksContract.socialNetworkUri(networkId), values, null, null);
                    if (rows > 0) {
                        Logger.debug(TAG, "Upload facebook link to false");
                        // Upload facebook link false
                        Account currentAccount = ProfileStore.getAccount(getActivity());
                        if (currentAccount != null) {
                            // The update carries enabled = false and the network name "facebook"
                            // in its token field. It is sent only when both an account and a
                            // cached auth token exist; otherwise an error is logged.
                            SocialNetworkUpdate socialNetworkUpdate = new SocialNetworkUpdate();
                            socialNetworkUpdate.enabled = false;
                            socialNetworkUpdate.token = "facebook";
                            String token = AccountTokens.peekAuthToken(getActivity());
                            if (token != null) {
                                SocialNetworkRequests.sendSocialUpdate(getActivity(), socialNetworkUpdate, token, linkResponseListener, linkErrorListener);
                            } else {
                                Logger.error(TAG, "access token is null ");
                            }

                        } else {
                            Logger.error(TAG, "Could not start link social network, no accounts found");
                        }
                    } else {
                        Logger.error(TAG, "Failed to update DB with facebook linked = false");
                    }

                } else {
                    Session activeSession = Session.getActiveSession();
                    Logger.debug(TAG, "session state = " + (activeSession != null ? activeSession.getState() : null));
                    // openActiveSession is used when there is no session or the current one is
                    // already opened or closed. A session in any other state is opened for read
                    // instead, so the existing session is reused.
                    if (activeSession == null || activeSession.isOpened() || activeSession.isClosed()) {
                        Logger.debug(TAG, "Session  open or closed so call openActiveSession");
                        Session.openActiveSession(getActivity(), true, sessionCallback);
                    } else {
                        Logger.debug(TAG, "Session is not opened or closed so call openForRead");
                        activeSession.openForRead(new Session.OpenRequest(getActivity()).setCallback(sessionCallback));
                    }

                }
            } else if (key.equals(getString(R.string.prefs_sharing_facebook_connected))) {

                // The status row's title is re-read from the social networks table each time the
                // row is clicked.
                if (SocialNetworksContract.isLinked(getActivity().getContentResolver(), "facebook")) {
                    facebookStatusPreference.setTitle(getResources().getString(R.string.prefs_sharing_facebook_connected));
                } else {
                    facebookStatusPreference.setTitle(getResources().getString(R.string.prefs_sharing_facebook_disconnected));
                }
            }
        }

        // Every click is reported as handled, including keys not matched above.
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // super runs first. The nested screen's dialog is then fetched and styled in the same way
        // as in onPreferenceClick.
        super.onPreferenceTreeClick(preferenceScreen, preference);

        if (preference instanceof PreferenceScreen) {
            styleScreenDialog((PreferenceScreen) preference, preference);
            ((PreferenceScreen) preference).getDialog().getWindow().getDecorView().setBackgroundColor(Color.WHITE);
        }

        // Returning false reports the click as not consumed here.
        return false;
    }

    /**
     * Makes a nested screen's dialog match the main screen: an up arrow replaces the home icon,
     * five known keys get a styled title, list padding is removed, and tapping the up area closes
     * the dialog. Nothing happens when the screen has no dialog.
     */
    public void styleScreenDialog(PreferenceScreen preference, Preference eventPreference) {
        final Dialog dialog = preference.getDialog();
        if (dialog != null) {
            // A host theme without a platform action bar (the AppCompat one) gives the dialog none.
            ActionBar actionBar = dialog.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            Resources r = getActivity().getResources();
            // These resource strings are both the preference keys and the text passed to
            // ActivityHelper.styleTitle. A matching key therefore sets its own string as the
            // title.
            String keySupport = r.getString(R.string.prefs_troubleshooting_support);
            String keyVersion = r.getString(R.string.prefs_troubleshooting_version);
            String keyAboutApp = r.getString(R.string.prefs_troubleshooting_support_about_app);
            String keyNikeGalralioDeviceSettings = r.getString(R.string.prefs_nike_galralio_device_settings_screen);
            String keyAccountPrivacy = r.getString(R.string.prefs_account_privacy_settings);

            String key = eventPreference.getKey();
            // The match uses eventPreference, which may be a different object from the screen
            // being styled. Any key outside the five keeps the dialog's default title.
            if (key != null && actionBar != null) {
                if (key.equals(keySupport)) {
                    actionBar.setTitle(ActivityHelper.styleTitle(keySupport, getActivity()));
                } else if (key.equals(keyVersion)) {
                    actionBar.setTitle(ActivityHelper.styleTitle(keyVersion, getActivity()));
                } else if (key.equals(keyAboutApp)) {
                    actionBar.setTitle(ActivityHelper.styleTitle(keyAboutApp, getActivity()));
                } else if (key.equals(keyNikeGalralioDeviceSettings)) {
                    actionBar.setTitle(ActivityHelper.styleTitle(keyNikeGalralioDeviceSettings, getActivity()));
                } else if (key.equals(keyAccountPrivacy)) {
                    actionBar.setTitle(ActivityHelper.styleTitle(keyAccountPrivacy, getActivity()));
                }
            }

            ListView settingsListView = (ListView) dialog.findViewById(android.R.id.list);
            // The dialog's list padding is zeroed, as the main list's is in onCreateView.
            settingsListView.setPadding(0, 0, 0, 0);

            // Let the area around the up arrow close the dialog
            View homeIcon = dialog.findViewById(android.R.id.home);
            if (homeIcon != null) {
                DialogDismissClickListener dialogDismissClickListener = new DialogDismissClickListener(this, dialog);
                ViewParent homeParent = homeIcon.getParent();
                ViewParent upLayout;
                // This handles only the layout where the home view sits in a FrameLayout. Its
                // grandparent holds both the arrow and the title, so the whole strip takes the
                // click. Other layouts get no listener.
                if (homeParent instanceof FrameLayout) {
                    upLayout = homeParent.getParent(); // LinearLayout which contains the up button and title.
                    ((LinearLayout) upLayout).setOnClickListener(dialogDismissClickListener);
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Registration happens only if deviceManager is already set. Device callbacks then run on
        // handler.
        if (deviceManager != null) {
            deviceManager.addListener(SettingsFragment.this, handler);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Removing the listener stops device callbacks for a detached fragment. The isAdded checks
        // in onDeviceUpdate and onDeviceLost drop any that still arrive.
        if (deviceManager != null) {
            deviceManager.removeListener(SettingsFragment.this);
        }
    }


    @Override
    public void onDeviceUpdate(BandConnection bandConnection, long deviceId) {

        // Callbacks after detach are dropped, since the code below needs the activity and its
        // resources.
        if (!isAdded()) {
            Logger.error(TAG, "Fragment detached. ignoring onDeviceConnected");
            return;
        }
        // Device XML is added only in the full or device views, and only while
        // deviceSettingsScreen is still null. Once initDevicePreferences has found that screen,
        // later updates skip this step.
        if ((deviceSettingsScreen == null) && ((displayKey.equals("show_all_settings") || (displayKey.equals("show_device_settings"))))) {
            addPreferencesFromResource(R.xml.preferences_device);
            initDevicePreferences();
        }
        // The band is mapped to its database id, which the rename in onPreferenceChange and the
        // query below use.
        connectedDevices.put(bandConnection, deviceId);

        if (deviceSettingsPreference != null) {
            // Removing the click listener stops the "must be connected" toast while a band is
            // present. onDeviceLost puts the listener back.
            deviceSettingsPreference.setOnPreferenceClickListener(null);
            deviceSettingsPreference.setEnabled(true);
        }
        if (deviceHeaderPreference != null) {
            deviceHeaderPreference.setTitle(getString(R.string.model_name_fbse));
            deviceHeaderPreference.setLayoutResource(R.layout.preference_device_header_connected);
        }
        if (galralioCategory != null) {
            galralioCategory.setTitle(getString(R.string.prefs_nike_galralio_category_connected));
        }

        // Check the device color
        bandConnection.readBandColor(new BandColorListener(this),
                new BandColorErrorListener(this),
                handler);

        // listen to connected device's battery level
        BatteryPercentListener batteryPercentListener = new BatteryPercentListener(this);
        // The same listener instance takes pushed battery updates and the one-off read below. It
        // is kept in batteryListeners so onDeviceLost and onPause can remove it.
        bandConnection.addBatteryListener(batteryPercentListener,
                handler);

        // Adding battery percent listener to a map
        batteryListeners.put(bandConnection, batteryPercentListener);

        // Read actual battery percent; respond to any new battery values
        bandConnection.readBatteryPercent(batteryPercentListener,
                new BatteryPercentErrorListener(this),
                handler);

        // Check the device orientation
        bandConnection.readOrientation(new OrientationListener(this),
                new OrientationErrorCallback(this),
                handler);

        // Check if steps is being displayed on device
        bandConnection.readStepsDisplay(new StepsDisplayCallback(this),
                new StepsDisplayErrorCallback(this),
                handler);

        // Check if calories is being displayed on device
        bandConnection.readCaloriesDisplay(new CaloriesDisplayCallback(this),
                new CaloriesDisplayErrorCallback(this),
                handler);

        // Check if hours won is being displayed on device
        bandConnection.readHoursWonDisplay(new OrientationCheckCallback(this),
                new HoursWonDisplayErrorCallback(this),
                handler);

        // Check if move reminders are enabled
        bandConnection.readMoveReminders(new MoveReminderCallback(this),
                             new MoveReminderErrorCallback(this),
                             handler);

        // Get device name from local database
        Cursor cursor = DeviceTable.queryDevice(getActivity().getContentResolver(),
                                                deviceId,
                                                new String[]{"name", "serial_number", "uuid"});
        // A null cursor only logs an error. The name, serial and uuid fields then keep whatever an
        // earlier update set.
        if (cursor == null) {
            Logger.error(TAG, "No devices found in database:  " + deviceId);
        } else {
            try {
                // Only the first row is read. A blank name falls back to the model name.
                if (cursor.moveToFirst()) {
                    Logger.debug(TAG, "Devices found in database:  " + deviceId);
                    deviceName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    if (TextBlanks.isBlank(deviceName)) {
                        deviceName = getString(R.string.model_name_fbse);
                    }
                    // The name preference gets the full name and the header gets the shortened
                    // one. For example, "My Fuel Band Pro" (16 characters) becomes "My Fuel
                    // Band..." in the header, and deviceName keeps that shortened value.
                    if (deviceNamePreference != null) {
                        deviceNamePreference.setTitle(deviceName);
                    }
                    if (deviceHeaderPreference != null) {
                        // Limit length of device name title
                        if (deviceName.length() > 12) {
                            deviceName = deviceName.subSequence(0, 12) + "...";
                        }
                        deviceHeaderPreference.setTitle(deviceName);
                    }
                    serialNumber = cursor.getString(cursor.getColumnIndexOrThrow("serial_number"));
                    deviceUuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
                    cursor.close();
                }
            } finally {
                // The finally block closes the cursor on every path, including when moveToFirst
                // finds no row.
                cursor.close();
            }
        }

        // Check if 24-hour clock is configured on device
        bandConnection.read24HourClock(new TwentyFourHourCallback(this),
                new TwentyFourHourErrorCallback(this),
                handler);

        // When the top-level settings screen exists, the header, name, display and orientation
        // groups move into the nested device settings screen. movePreferenceToScreen does nothing
        // for a key findPreference cannot find.
        settingsScreen = (PreferenceScreen) findPreference(getString(R.string.prefs_settings_screen));
        if (settingsScreen != null) {
            PreferenceScreen moveToScreen = (PreferenceScreen) findPreference(getString(R.string.prefs_nike_galralio_device_settings_screen));
            movePreferenceToScreen(getString(R.string.prefs_device_header), moveToScreen);
            movePreferenceToScreen(getString(R.string.prefs_device_name_title), moveToScreen);
            movePreferenceToScreen(getString(R.string.prefs_device_display), moveToScreen);
            movePreferenceToScreen(getString(R.string.prefs_device_orientation_category), moveToScreen);
        }
    }

    @Override
    public void onDeviceLost(BandConnection bandConnection) {
        // Disable device settings module
        Logger.debug(TAG, "disableSettingsForDevice");

        // Same detach guard as in onDeviceUpdate.
        if (!isAdded()) {
            Logger.error(TAG, "fragment detached. ignoring onDeviceDisconnected");
            return;
        }

        if (deviceSettingsPreference != null) {
            // Restoring the click listener and disabling the item undoes what onDeviceUpdate did.
            deviceSettingsPreference.setOnPreferenceClickListener(this);
            deviceSettingsPreference.setEnabled(false);
        }
        if (deviceSettingsScreen != null) {
            deviceSettingsScreen.setEnabled(false);
        }
        if (deviceHeaderPreference != null) {
            deviceHeaderPreference.setIcon(R.drawable.association_galralio_med_ghost);
            deviceHeaderPreference.setTitle(getString(R.string.prefs_device_header_disconnected));
            deviceHeaderPreference.setSummary(getString(R.string.prefs_device_header_connect_to_device));
        }
        if (galralioCategory != null) {
            // Update Galralio category title in settings
            galralioCategory.setTitle(getString(R.string.prefs_nike_galralio_category_disconnected));
        }
        if (deviceHeaderPreference != null) {
            // Update Galralio category layout
            deviceHeaderPreference.setLayoutResource(R.layout.preference_device_header_disconnected);
        }

        // Clear battery percent in shared preferences
        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        if (sharedPreferences != null) {
            // -1.0F is stored in place of the last battery percentage rather than removing the
            // key.
            sharedPreferences.edit().putFloat(getString(R.string.prefs_device_battery_percentage), -1.0F).commit();
        }

        // Clean up battery listeners, referring to disconnected device in map
        if (batteryListeners != null) {
            // Only a listener stored for this same connection is removed from the band and the
            // map. An unknown connection leaves both unchanged.
            SuccessCallback<Integer> callback = batteryListeners.get(bandConnection);
            if (callback != null) {
                bandConnection.removeBatteryListener(callback);
                batteryListeners.remove(bandConnection);
                Logger.debug(TAG, "onDeviceDisconnected: remove battery state listener");
            }
        }

        // After removal, the connectedDevices checks in onPreferenceChange and onPreferenceClick
        // treat this band as gone.
        if (connectedDevices.containsKey(bandConnection)) {
            connectedDevices.remove(bandConnection);
        }
    }

    // This isn't really relevant to the settings fragment, so don't
    // do anything on these events.
    @Override
    public void onDeviceFound(BandConnection bandConnection) {
    }

    @Override
    public void onScanStarted() {
    }

    @Override
    public void onScanStopped() {
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume: number of devices = " + connectedDevices.size());
        super.onResume();
        // Bind to the device service
        if (!serviceBound) {
            Logger.debug(TAG, "onResume: binding service");
            getActivity().bindService(new Intent(getActivity(), DeviceService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
        }

        // Set up the message handler
        handler = new Handler(Looper.getMainLooper());
        // The toast offset is fetched again on each resume for showToast. The new main-looper
        // handler above means callbacks registered after resume run on the UI thread.
        toastYOffset = ActivityHelper.getToastYOffset(getActivity());

        // The Facebook helper is resumed only while no link is stored, but onPause forwards to it
        // every time.
        if (!SocialNetworksContract.isLinked(getActivity().getContentResolver(), "facebook")) {
            facebookHelper.onResume();
        }

    }

    @Override
    public void onPause() {
        // connectedDevices is emptied on pause. A band becomes usable again only after
        // onDeviceUpdate reports it after the next bind.
        Logger.debug(TAG, "onPause: number of cleared devices = " + connectedDevices.size());
        super.onPause();
        // Clear any state we're holding onto.
        connectedDevices.clear();

        // Unbinding from device service
        if (serviceBound) {
            Logger.debug(TAG, "onPause: unbinding service");
            getActivity().unbindService(serviceConnection);
            // Clearing the flag after unbinding lets the next onResume bind again.
            serviceBound = false;
        }
        Logger.debug(TAG, "onPause: number of cleared battery state listeners = " + batteryListeners.size());
        // Clean up listeners, getting refs from map
        for (Map.Entry<BandConnection, SuccessCallback<Integer>> entry : batteryListeners.entrySet()) {
            // Each stored battery listener is detached from its band before the map is cleared.
            // onDeviceUpdate registers new ones after the next connection report.
            BandConnection device = entry.getKey();
            SuccessCallback<Integer> callback = entry.getValue();
            device.removeBatteryListener(callback);
            Logger.debug(TAG, "onPause: remove battery state listener for device");
        }

        batteryListeners.clear();

        facebookHelper.onPause();
    }

    void showToast(final CharSequence text, final long duration) {
        // The toast uses the application context and is kept in the toast field. Gravity and the Y
        // offset are set after show is called. duration is cast to int, so Toast.LENGTH_SHORT and
        // LENGTH_LONG pass through unchanged.
        toast = Toast.makeText(getActivity().getApplicationContext(), text, (int) duration);
        toast.show();
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, this.toastYOffset);
    }

    /**
     * Sends the move-reminder window only when stop is strictly after start, and returns whether
     * it was sent so callers can reject the change. For example, 9 to 17 is sent; 17 to 9 shows
     * the stop-earlier toast and 9 to 9 the same-time toast, both returning false.
     */
    private boolean applyMoveReminder(BandConnection device, int start, int stop) {
        boolean handled = false;
        if (stop < start) {
            showToast(getResources().getString(R.string.move_reminder_stop_earlier_than_start_error), Toast.LENGTH_LONG);
        } else if (stop == start) {
            showToast(getResources().getString(R.string.move_reminder_same_start_time_stop_time_error), Toast.LENGTH_LONG);
        } else {
            device.setMoveReminders(start,
                             stop,
                             new MoveReminderSaveCallback(this),
                             new MoveReminderSaveErrorCallback(this),
                             handler);
            handled = true;
        }

        return handled;
    }

    /**
     * Enables or greys out both time pickers and sets the checkbox to match. Each state also swaps
     * in its own layout resource. initDevicePreferences must have found all three preferences
     * first.
     */
    void setMoveRemindersEnabled(boolean enabled) {
        moveReminderFromPreference.setEnabled(enabled);
        moveReminderToPreference.setEnabled(enabled);
        moveRemindersPreference.setChecked(enabled);

        if (enabled) {
            moveReminderFromPreference.setLayoutResource(R.layout.preference_move_reminder);
            moveReminderToPreference.setLayoutResource(R.layout.preference_move_reminder);

        } else {
            moveReminderFromPreference.setLayoutResource(R.layout.preference_move_reminder_disabled);
            moveReminderToPreference.setLayoutResource(R.layout.preference_move_reminder_disabled);
        }
    }

    /**
     * Runs after the device XML has been added. It finds each device preference, registers this
     * fragment as its change listener and restores titles from saved values. The casts require the
     * XML to declare these types.
     */
    private void initDevicePreferences() {
        orientationPreference = (ListPreference)getPreferenceScreen().findPreference(getString(R.string.prefs_device_orientation));
        orientationPreference.setOnPreferenceChangeListener(this);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The orientation title comes from the stored value. A blank value keeps the XML title;
        // "0" gives left wrist and any other number gives right wrist.
        String orientationString = sharedPrefs.getString(getString(R.string.prefs_device_orientation), "");
        if (!TextBlanks.isBlank(orientationString)) {
            int orientationInteger = Integer.parseInt(orientationString);
            if (orientationInteger == 0) {
                orientationPreference.setTitle(getString(R.string.prefs_device_left_wrist));
            } else {
                orientationPreference.setTitle(getString(R.string.prefs_device_right_wrist));
            }
        }

        deviceHeaderPreference = getPreferenceScreen().findPreference(getString(R.string.prefs_device_header));

        deviceNamePreference = (EditTextPreference)getPreferenceScreen().findPreference(getString(R.string.prefs_device_name));
        deviceNamePreference.setOnPreferenceChangeListener(this);
        // A name from an earlier onDeviceUpdate is shown in the name preference, its edit text and
        // the header. On the first update deviceName is still unset here, and the cursor read in
        // onDeviceUpdate fills the titles afterwards.
        if (!TextBlanks.isBlank(deviceName)) {
            deviceNamePreference.setTitle(deviceName);
            deviceNamePreference.setText(deviceName);

            deviceHeaderPreference.setTitle(deviceName); // Set device galralio category title to device name
        }
        moveReminderFromPreference = (TimePreference)getPreferenceScreen().findPreference(getString(R.string.prefs_device_move_reminder_from));
        moveReminderFromPreference.setOnPreferenceChangeListener(this);
        moveReminderToPreference = (TimePreference)getPreferenceScreen().findPreference(getString(R.string.prefs_device_move_reminder_to));
        moveReminderToPreference.setOnPreferenceChangeListener(this);
        moveRemindersPreference = (CustomCheckBoxPreference)getPreferenceScreen().findPreference(getString(R.string.prefs_device_move_reminders));
        moveRemindersPreference.setOnPreferenceChangeListener(this);
        // The pickers' enabled state follows the stored checkbox value right away.
        setMoveRemindersEnabled(moveRemindersPreference.isChecked());

        deviceSettingsScreen = (PreferenceScreen) findPreference(getString(R.string.prefs_nike_galralio_device_settings_screen));
        deviceHeaderPreference = findPreference(getString(R.string.prefs_device_header));

        stepsPreference = (CustomCheckBoxPreference)findPreference(getString(R.string.prefs_device_steps));
        stepsPreference.setOnPreferenceChangeListener(this);
        caloriesPreference = (CustomCheckBoxPreference)findPreference(getString(R.string.prefs_device_calories));
        caloriesPreference.setOnPreferenceChangeListener(this);
        hoursWonPreference = (CustomCheckBoxPreference) findPreference(getString(R.string.prefs_device_hours_won));
        hoursWonPreference.setOnPreferenceChangeListener(this);
        clock24HourPreference =
                (CustomCheckBoxPreference) findPreference(getString(R.string.prefs_device_update_device_time_24_hour_clock));
        clock24HourPreference.setOnPreferenceChangeListener(this);
    }

    private void initAppVersionPreference() {
        appVersionPreference = getPreferenceScreen().findPreference(getString(R.string.prefs_troubleshooting_support_about_app_version));
        // Uses appVersion, which onCreateView reads before calling this method.
        appVersionPreference.setTitle(String.format(getString(R.string.prefs_troubleshooting_version_name), appVersion));
    }

    private void initSettingsPreferences() {

        // Runs only for the full view. It wires click listeners, moves the support groups into the
        // nested support screen, and shows the version, goal, push and Facebook state.
        versionSummaryPreference = getPreferenceScreen().findPreference(getString(R.string.prefs_troubleshooting_version));
        versionSummaryPreference.setSummary(String.format(getString(R.string.prefs_troubleshooting_version_prefix), appVersion));

        versionNamePreference = (Preference) getPreferenceScreen().findPreference(getString(R.string.prefs_troubleshooting_version_name));
        versionNamePreference.setTitle(String.format(getString(R.string.prefs_troubleshooting_version_name), appVersion));

        dailyGoalPreference = getPreferenceScreen().findPreference(getString(R.string.prefs_nike_galralio_daily_goal));
        // The summary shows the number GoalChanges returns for yesterday's goal, turned into text
        // with String.valueOf.
        dailyGoalPreference.setSummary(String.valueOf(GoalChanges.getYesterdayGoal(getActivity().getContentResolver())));
        dailyGoalPreference.setIcon(R.drawable.icon_fuelmark_small);
        dailyGoalPreference.setOnPreferenceClickListener(this);

        logoutPreference = getPreferenceScreen().findPreference(getString(R.string.prefs_account_logout));
        logoutPreference.setOnPreferenceClickListener(this);

        galralioCategory = (PreferenceCategory) findPreference(getString(R.string.prefs_nike_galralio_category));
        // Starts with the disconnected title. onDeviceUpdate switches it once a band reports in.
        galralioCategory.setTitle(getString(R.string.prefs_nike_galralio_category_disconnected));
        // settingsScreen must be set before the movePreferenceToScreen calls below and before
        // listAdapter is taken from it.
        settingsScreen = (PreferenceScreen) findPreference(getString(R.string.prefs_settings_screen));


        deviceSettingsPreference = getPreferenceScreen().findPreference(getString(R.string.prefs_nike_galralio_device_settings_item));
        deviceSettingsPreference.setOnPreferenceClickListener(this);

        // Four support categories move from the top-level screen into the support screen.
        PreferenceScreen moveToScreen = (PreferenceScreen) findPreference(getString(R.string.prefs_troubleshooting_support));
        movePreferenceToScreen(getString(R.string.prefs_troubleshooting_support_about_category), moveToScreen);
        movePreferenceToScreen(getString(R.string.prefs_troubleshooting_support_how_to_category), moveToScreen);
        movePreferenceToScreen(getString(R.string.prefs_troubleshooting_support_additional_help_category), moveToScreen);
        movePreferenceToScreen(getString(R.string.prefs_troubleshooting_support_nike_store_locator_category), moveToScreen);

        privacyPolicyPreference = findPreference(getString(R.string.prefs_troubleshooting_privacy_policy));
        // The privacy and terms entries need intents declared in the XML. Only each intent's data
        // URI is filled here, from resource strings.
        privacyPolicyPreference.getIntent().setData(Uri.parse(getString(R.string.prefs_troubleshooting_privacy_policy_url)));

        termsOfUsePreference = findPreference(getString(R.string.prefs_troubleshooting_terms_of_use));
        termsOfUsePreference.getIntent().setData(Uri.parse(getString(R.string.prefs_troubleshooting_terms_of_use_url)));

        // Display push notifications enabled and set change listener
        pushNotificationsPreference =
                (CustomCheckBoxPreference) findPreference(getString(R.string.prefs_enable_push_notifications));
        pushNotificationsPreference.setOnPreferenceChangeListener(this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Push notifications count as on when no value has been stored yet.
        pushNotificationsPreference.setChecked(sharedPreferences.getBoolean(getString(R.string.prefs_enable_push_notifications), true));

        facebookPreference = (PreferenceScreen) findPreference(getString(R.string.prefs_sharing_facebook));
        facebookPreference.setOnPreferenceClickListener(this);
        facebookStatusPreference = getPreferenceScreen().findPreference(getString(R.string.prefs_sharing_facebook_connection_status));

        listAdapter = ((BaseAdapter) settingsScreen.getRootAdapter());


        // The summary offers the opposite of the current link state (disconnect when linked,
        // connect otherwise), while the status row names the current state.
        if (SocialNetworksContract.isLinked(getActivity().getContentResolver(), "facebook")) {
            facebookPreference.setSummary(getResources().getString(R.string.prefs_sharing_facebook_disconnect));
            facebookStatusPreference.setTitle(getResources().getString(R.string.prefs_sharing_facebook_connected));
        } else {
            facebookPreference.setSummary(getResources().getString(R.string.prefs_sharing_facebook_connect));
            facebookStatusPreference.setTitle(getResources().getString(R.string.prefs_sharing_facebook_disconnected));
        }
    }

    /**
     * Moves a preference by adding it to screen and then removing it from settingsScreen.
     * removePreference looks only at direct children of settingsScreen. A key that is not found
     * leaves both screens unchanged.
     */
    private void movePreferenceToScreen(String fromKey, PreferenceScreen screen) {

        Preference moveMeHere = findPreference(fromKey);
        if (moveMeHere != null) {
            screen.addPreference(moveMeHere);
            settingsScreen.removePreference(moveMeHere);
        }
    }

    /**
     * Clears the user data and restarts at the setup screen.
     */
    final void resetAndShowSetup() {
        Logger.info(TAG, "Nuclear launch detected...");

        // Remove old user data
        FBApplication app = (FBApplication) getActivity().getApplication();
        // Sign-out is done by the application object before the setup screen starts. finish then
        // removes this activity.
        app.signOut();

        // Return to setup
        startActivity(new Intent(getActivity(), SetupActivity.class));
        getActivity().finish();
    }

    void uploadFacebookUserData(Session s) {
        Logger.debug(TAG, "Update DB with facebook user data and upload to endpoint");

        // The "me" request runs asynchronously. FacebookUserCallback receives the result together
        // with the same session s.
        Request r = Request.newMeRequest(s, new FacebookUserCallback(this, s));
        r.executeAsync();
    }

    /**
     * Only permissions not already present in s.getPermissions() are requested, and only while the session is
     * OPENED. For example, if "publish_actions" is already there, no request is made.
     */
    void requestFacebookPermissions(Session s) {
        if (s != null) {
            // The shared callback is removed from s before permissions are refreshed, so later
            // state changes of s no longer reach sessionCallback. A null session does nothing.
            s.removeCallback(sessionCallback);
            s.refreshPermissions();

            // Filtering works on a copy, so facebookPermissions itself is never changed.
            List<String> permissions = new ArrayList<String>(facebookPermissions);
            if (s.getPermissions() != null) {
                for (String permission : facebookPermissions) {
                    if (s.getPermissions().contains(permission)) {
                        // Do not request current permissions
                        permissions.remove(permission);
                        Logger.debug(TAG, "existing facebook permission " + permission);
                    }
                }
            }

            if (permissions.size() > 0 && s.getState().equals(SessionState.OPENED)) {
                for (String p : permissions) {
                    Logger.debug(TAG, "Requesting new permission: " + p);
                }
                s.requestNewReadPermissions(new Session.NewPermissionsRequest(getActivity(), permissions));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The helper is destroyed after the fragment's own teardown.
        facebookHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the SDK's session state into outState, which onCreate later checks with
        // hasTokenInformation.
        facebookHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Forwards onStop to the helper, like the other lifecycle callbacks.
        facebookHelper.onStop();
    }
}
