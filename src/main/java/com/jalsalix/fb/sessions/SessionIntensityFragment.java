/*
 * Screen where the user re-rates how hard a recorded session was, which recalculates its fuel.
 * Loader 0 reads the session row and sets the duration, fuel, timestamps and two day boundaries,
 * then starts loader 1 for the session group's per-minute thresholds and loader 2 for the day
 * activity ids. The thresholds decide which seekbar stops are shown, and the seekbar listener
 * turns the chosen stop into modifiedFuel. The save click reports the result to the target
 * fragment and posts CalibrateSessionTask to store it. Device and sync services are bound in
 * onResume and released in onPause, and the band map they fill decides whether a band sync follows
 * the save.
 */
package com.jalsalix.fb.sessions;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsalix.fb.R;
import com.jalsalix.fb.ui.ActionTitleView;
import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.data.SessionGroup;
import com.jalsalix.fuel.data.SessionType;
import com.jalsalix.fuel.device.BandConnection;
import com.jalsalix.fuel.device.DeviceBinder;
import com.jalsalix.fuel.device.DeviceListener;
import com.jalsalix.fuel.device.DeviceService;
import com.jalsalix.fuel.device.DeviceSyncService;
import com.jalsalix.fuel.device.SyncServiceBinder;

import galralio.ActivityHelper;
import galralio.FontLoader;
import galralio.Logger;
import galralio.TextBlanks;
import galralio.TimeFormat;
import galralio.TimeUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;

public class SessionIntensityFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, DeviceListener {

    static final String TAG = SessionIntensityFragment.class.getSimpleName();

    /**
     * onClick casts the target fragment to this interface, so a target that does not implement it
     * fails with a ClassCastException on save.
     */
    public interface CalibrationListener {
        void applyCalibration(String intensity, int originalFuel, int modifiedFuel);
    }

    private TextView sessionTypeView;
    private TextView sessionDateView;
    TextView totalFuelView;
    private TextView howHardView;
    TextView descriptionView;

    private LinearLayout seekbarLabelsLayout;
    private LinearLayout noCalibrationLayout;

    TextView originalView;
    TextView easyView;
    TextView mediumView;
    TextView allOutView;

    SeekBar intensitySeekBar;

    /**
     * Row ids of type 0 activities whose idealized timestamp lies between firstDayStart and
     * secondDayStart, in provider order. The list is null until loader 2 finishes, and
     * CalibrateSessionTask then uses it to tag samples.
     */
    ArrayList activityIds;
    long idealizedTimestamp;
    /**
     * Session length in milliseconds as read from the row; the seekbar listener raises it to 60000
     * on release.
     */
    long duration = 0;
    String sessionTypeTag;
    long sessionId;

    /**
     * Set by highlightIntensity to original, low, medium or high. It is first loaded from the row,
     * where it may be null.
     */
    String intensity;
    int originalFuel;
    int modifiedFuel;

    /**
     * Per-minute fuel levels of the session group read by loader 1. They are compared with
     * fuelPerMinute to pick the layout and multiplied by session minutes in the seekbar listener.
     */
    int lowThreshold;
    int mediumThreshold;
    int highThreshold;
    private int fuelPerMinute;
    /**
     * Stop layout set by applyCalibrationDrawable: progressOffset is the snap distance, and
     * lowProgress or mediumProgress is 0 when the layout lacks that stop.
     */
    int progressOffset;
    int lowProgress;
    int mediumProgress;
    /**
     * True after the seekbar is released on a nonzero stop; only then does saving write anything.
     */
    boolean calibrated;
    /**
     * Local midnights of the day the session starts and of the day it ends. They are equal when
     * both fall on the same day.
     */
    long firstDayStart = 0;
    long secondDayStart = 0;

    private Handler handler;
    private ServiceConnection syncServiceConnection;
    SyncServiceBinder syncService;
    private boolean syncServiceBound;
    /**
     * Bands reported by the device service, keyed by connection with their last sync time; filled
     * while resumed.
     */
    HashMap<BandConnection, Long> connectedDevices;

    private ServiceConnection deviceServiceConnection;
    private boolean deviceServiceBound;
    private DeviceBinder deviceService;

    private class SyncServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Keeps the binder for CalibrateSessionTask, which connects it to a band after saving.
            syncServiceBound = true;
            syncService = (SyncServiceBinder) binder;
            // Stops any running sync while this screen is shown, but only when Bluetooth is
            // enabled.
            if (isBluetoothEnabled()) {
                syncService.stop();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            syncServiceBound = false;
        }
    }

    public static SessionIntensityFragment newInstance(Fragment target, long activityId, String sessionTypeTag) {
        SessionIntensityFragment fragment = new SessionIntensityFragment();
        fragment.setTargetFragment(target, 0);
        Bundle arguments = new Bundle();
        // The id and type tag travel in the arguments so onCreate can read them back.
        arguments.putLong("SESSION_ID", activityId);
        arguments.putString("SESSION_TYPE_TAG", sessionTypeTag);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionId = getArguments().getLong("SESSION_ID");
        sessionTypeTag = getArguments().getString("SESSION_TYPE_TAG");
        setHasOptionsMenu(true);
        intensity = "original";
        // Starts the load chain; loaders 1 and 2 are started from loader 0's result in
        // handleCursor.
        getLoaderManager().initLoader(0, null, this);
        // onPause clears this map, so it only holds bands seen during the current resume.
        connectedDevices = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.session_intensity_fragment, container, false);

        sessionDateView = (TextView)view.findViewById(R.id.session_intensity_date);
        totalFuelView = (TextView)view.findViewById(R.id.session_total);

        descriptionView = (TextView)view.findViewById(R.id.intensity_description);

        intensitySeekBar = (SeekBar)view.findViewById(R.id.intensity_seekbar);
        intensitySeekBar.setOnSeekBarChangeListener(seekBarListener);

        originalView = (TextView)view.findViewById(R.id.session_intensity_original);
        easyView = (TextView)view.findViewById(R.id.session_intensity_easy);
        mediumView = (TextView)view.findViewById(R.id.session_intensity_medium);
        allOutView = (TextView)view.findViewById(R.id.session_intensity_all_out);

        howHardView = (TextView)view.findViewById(R.id.session_intensity_how_hard);
        seekbarLabelsLayout = (LinearLayout)view.findViewById(R.id.intensity_seekbar_labels);

        noCalibrationLayout = (LinearLayout)view.findViewById(R.id.session_intensity_no_calibration);
        // Stays hidden unless loader 1 finds the session already at or above the high threshold.
        noCalibrationLayout.setVisibility(View.GONE);

        sessionTypeView = (TextView)view.findViewById(R.id.session_type);
        sessionTypeView.setTypeface(FontLoader.getTypeface(getActivity()));
        if (!TextBlanks.isBlank(sessionTypeTag)) {
            sessionTypeView.setText(sessionTypeTag);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The save item uses this fragment as its click listener, so tapping it runs onClick.
        ActionTitleView.createMenuItem(getActivity(), menu, R.string.save,
                R.drawable.action_bar_header_icon_check, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getTargetFragment() == null) {
            Logger.error(TAG, "TargetFragment is null, most likely we've been rehydrated by the OS");
            getActivity().onBackPressed();
        }

        Logger.debug(TAG, "onResume: number of devices = " + connectedDevices.size());

        // The bound flag prevents a second bind on repeated resumes; onServiceConnected sets it,
        // and onPause clears it.
        if (!deviceServiceBound) {
            Logger.debug(TAG, "onResume: binding service");
            deviceServiceConnection = new DeviceServiceConnection();
            getActivity().bindService(new Intent(getActivity(), DeviceService.class), deviceServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
        }

        if (!syncServiceBound) {
            syncServiceConnection = new SyncServiceConnection();
            getActivity().bindService(new Intent(getActivity(), DeviceSyncService.class), syncServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
            // The sync flag is set right after bindService, before the connection callback, while
            // the device flag waits for onServiceConnected.
            syncServiceBound = true;
        }

        // Recreated on every resume and posting to the main thread; device callbacks and
        // CalibrateSessionTask run through it.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause: number of cleared devices = " + connectedDevices.size());

        super.onPause();
        // After clearing, a band sync on save is only tried for bands reported again since the
        // next resume.
        connectedDevices.clear();

        if (deviceServiceBound) {
            Logger.debug(TAG, "onPause: unbinding service");
            getActivity().unbindService(deviceServiceConnection);
            deviceServiceBound = false;
       }

       if (syncServiceConnection != null && syncServiceBound) {
           getActivity().unbindService(syncServiceConnection);
           syncServiceConnection = null;
           syncServiceBound = false;
       }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader;
        switch (id) {
            // We need one record to fill out our session data
            case 0:
                // Selects the single non-deleted activity row with this session id.
                loader = new CursorLoader(getActivity(), ActivityContract.ACTIVITIES_URI,
                        new String[] {"_id", "fuel", "idealized_timestamp",
                                      "duration", "session_type_tag",
                                      "gmt_timestamp", "session_intensity",
                                      "fuel_rate"},
                        "_id IS ? AND deleted = 0",
                        new String[]{Long.toString(sessionId)}, null);
                break;
        case 1:
            Logger.debug(TAG, "Loading session group intensity rates based on session type");
            // With a blank tag the switch falls through, and loader 1 is built with the
            // day-activity query of case 2.
            if (sessionTypeTag != null && !TextBlanks.isBlank(sessionTypeTag)) {
                loader = new CursorLoader(getActivity(), SessionGroup.SESSION_GROUP_URI,
                        SessionGroup.LEVEL_COLUMNS, "localization_id = ? ",
                        new String[] {SessionType.getKeyForLocalizedName(getResources(), sessionTypeTag)}, null);
                break;
            }
            // Without a session type, the day activities are loaded instead
        case 2:
            Logger.debug(TAG, "Loading all day activity id(s) needed to insert calibrated activity samples "
                    + "mFirstDayOfSession = " + firstDayStart + " mSecondDayOfSession = " + secondDayStart);
            // Matches non-deleted type 0 activities whose idealized timestamp lies between the two
            // day starts, inclusive.
            loader = new CursorLoader(getActivity(), ActivityContract.ACTIVITIES_URI, null,
                    "idealized_timestamp BETWEEN ? AND ? AND deleted = 0 AND type = 0",
                    new String[] {Long.toString(firstDayStart), Long.toString(secondDayStart)}, null);
            break;
        default:
            throw new InvalidParameterException("Invalid cursor id: " + id);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        handleCursor(loader, cursor);
    }

    /**
     * Dispatches on the loader id. Case 0 must run before cases 1 and 2, because they read the
     * fuelPerMinute and day boundaries it sets.
     */
    public void handleCursor(Loader<Cursor> loader, Cursor cursor) {
        Resources resources;
        switch (loader.getId()) {
            case 0:
                if (cursor.getCount() == 0) {
                    // No matching row: message 0 makes the back press handler leave the screen if
                    // the fragment is still added.
                    backPressHandler.sendEmptyMessage(0);
                    break;
                }
                cursor.moveToFirst();
                duration = cursor.getLong(cursor.getColumnIndex("duration"));
                originalFuel = cursor.getInt(cursor.getColumnIndex("fuel"));
                totalFuelView.setText(ActivityHelper.formatFuel(originalFuel));
                // Example: 300 fuel over 1800000 ms (30 minutes) gives 10 per minute; sessions
                // shorter than a minute use the total fuel as the rate.
                fuelPerMinute = (int)computeFuelPerMinute(originalFuel, duration);
                sessionTypeView.setText(SessionType.getLocalizedNameOrDefault(
                        getResources(), sessionTypeTag, sessionTypeTag));

                duration = cursor.getLong(cursor.getColumnIndex("duration"));

                // Set date
                sessionDateView.setText(TimeFormat.formatDate(
                        getActivity(),
                        TimeUtils.timeFromMillis(cursor.getLong(cursor.getColumnIndex("idealized_timestamp"))),
                        cursor.getLong(cursor.getColumnIndexOrThrow("gmt_timestamp"))));

                intensity = cursor.getString(cursor.getColumnIndex("session_intensity"));

                idealizedTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("idealized_timestamp"));

                Time startTime = TimeUtils.timeFromMillis(idealizedTimestamp);
                TimeUtils.truncateToDay(startTime);
                firstDayStart = startTime.toMillis(true);

                Time endTime = TimeUtils.timeFromMillis(idealizedTimestamp + duration);
                TimeUtils.truncateToDay(endTime);
                // Midnight of the day holding the session end. A session starting at 23:30 and
                // lasting 60 minutes gets the next day's midnight, so loader 2 spans two days.
                secondDayStart = endTime.toMillis(true);

                // Load session group intensity rates based on session type
                Logger.debug(TAG, "Load session group intensity rates based on session type");
                // Loader 1 is started only when the tag maps to a known session type key.
                if (SessionType.getKeyForLocalizedName(getResources(), sessionTypeTag) != null) {
                    getLoaderManager().restartLoader(1, null, this);
                }

                // Load all day activity id(s) for date(s) session occurred
                Logger.debug(TAG, "Load all day activity id(s) for date(s) session occurred");
                getLoaderManager().restartLoader(2, null, this);
                break;
            case 1:
                if (cursor.moveToFirst()) {
                    lowThreshold = cursor.getInt(cursor.getColumnIndex("low"));
                    mediumThreshold = cursor.getInt(cursor.getColumnIndex("medium"));
                    highThreshold = cursor.getInt(cursor.getColumnIndex("high"));

                    resources = getActivity().getResources();
                    // The session's own rate picks the layout. Below low, all four stops show (33,
                    // 66, 100, snap 16). Between low and medium, the low label is hidden and the
                    // stops are 50 and 100 with snap 25. Between medium and high, only original
                    // and high remain with snap 50. At or above high, calibration is hidden. In
                    // every case only intensities above the current rate are offered.
                    if (fuelPerMinute < lowThreshold) {
                        applyCalibrationDrawable(resources.getDrawable(R.drawable.session_calibration_four_settings),
                                View.VISIBLE, View.VISIBLE, 16, 33, 66);
                    } else if (fuelPerMinute >= lowThreshold && fuelPerMinute < mediumThreshold) {
                        applyCalibrationDrawable(resources.getDrawable(R.drawable.session_calibration_three_settings),
                                View.GONE, View.VISIBLE, 25, 0, 50);
                    } else if (fuelPerMinute >= mediumThreshold && fuelPerMinute < highThreshold) {
                        applyCalibrationDrawable(resources.getDrawable(R.drawable.session_calibration_two_settings),
                                View.GONE, View.GONE, 50, 0, 0);
                    } else {
                        noCalibrationLayout.setVisibility(View.VISIBLE);
                        intensitySeekBar.setVisibility(View.GONE);
                        descriptionView.setVisibility(View.GONE);
                        howHardView.setVisibility(View.GONE);
                        seekbarLabelsLayout.setVisibility(View.GONE);
                    }
                }

                // Highlights the intensity stored on the row; an unknown value leaves every label
                // idle and intensity unchanged.
                if (!TextBlanks.isBlank(intensity)) {
                    if ("original".equals(intensity)) {
                        highlightIntensity(originalView, "original");
                    } else if ("low".equals(intensity)) {
                        highlightIntensity(easyView, "low");
                    } else if ("medium".equals(intensity)) {
                        highlightIntensity(mediumView, "medium");
                    } else if ("high".equals(intensity)) {
                        highlightIntensity(allOutView, "high");
                    }
                }
                break;
            case 2:
                if (cursor == null) {
                    Logger.warn(TAG, "Cursor is null when retrieving activities for session");
                    break;
                }
                activityIds = new ArrayList<>();
                // Rewinds first so the whole cursor is read even when it was delivered before and
                // its position already moved.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    activityIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
                }
                break;
        }
    }

    /**
     * Also widens the seekbar to 110% of the drawable's intrinsic width; a 300 px drawable gives
     * 330 px.
     */
    private void applyCalibrationDrawable(Drawable drawable, int easyVisibility, int mediumVisibility,
                                          int offset, int low, int medium) {

        intensitySeekBar.setProgressDrawable(drawable);
        intensitySeekBar.getLayoutParams().width = (int)(drawable.getIntrinsicWidth() * 1.1);

        easyView.setVisibility(easyVisibility);
        mediumView.setVisibility(mediumVisibility);

        progressOffset = offset;
        lowProgress = low;
        mediumProgress = medium;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onClick(View view) {
        // Verify valid on day activity to apply calibrated fuel
        if ((activityIds == null || activityIds.size() == 0) && isAdded()) {
            Toast.makeText(getActivity(), getString(R.string.session_intensity_save_failed), Toast.LENGTH_SHORT)
                    .show();
            getActivity().onBackPressed();
        } else {
            // An uncalibrated save skips both the listener call and the storage task, but still
            // relaunches the sessions screen.
            if (calibrated) {
                Logger.trackEvent(getActivity().getApplicationContext(), "sessions", "n.click", "sessions:calibrate session");
                Logger.debug(TAG, "Starting session calibration to " + intensity + " from mTotalFuel = " + originalFuel
                    + " to modified fuel = " + modifiedFuel);

                CalibrationListener hostActivity = (CalibrationListener) getTargetFragment();
                hostActivity.applyCalibration(intensity, originalFuel, modifiedFuel);

                // Immediately update the session record in content resolver and upload
                // new fuel and intensity values to MSP for calibration
                handler.post(new CalibrateSessionTask(this));
            }

            // Relaunch the sessions screen, clearing the activities above it
            Intent intent = SessionsActivity.intentForSession(getActivity(), sessionId, null);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Resets all four labels to the idle color before whitening the chosen one, and stores the
     * string that the save writes as session_intensity.
     */
    void highlightIntensity(TextView textView, String intensity) {
        originalView.setTextColor(getResources().getColor(R.color.text_blue_medium_light));
        easyView.setTextColor(getResources().getColor(R.color.text_blue_medium_light));
        mediumView.setTextColor(getResources().getColor(R.color.text_blue_medium_light));
        allOutView.setTextColor(getResources().getColor(R.color.text_blue_medium_light));
        textView.setTextColor(Color.WHITE);
        this.intensity = intensity;
    }

    /**
     * Scales fuel per millisecond to per minute; durations under 60000 ms return the fuel
     * unchanged instead.
     */
    private float computeFuelPerMinute(int fuel, long duration) {
        if (duration < 60000L) {
            return fuel;
        } else {
            return ((float) fuel / (float) duration) * 1000 * 60.0F;
        }
    }

    /**
     * Built during field initialization, so it already holds this fragment when onCreateView
     * attaches it to the seekbar.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new IntensitySeekBarListener(this);

    // Goes back when the session record could not be found
    private Handler backPressHandler = new IntensityBackPressHandler(this);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On first attach deviceService is still null; the listener is then registered in
        // onServiceConnected instead.
        if (deviceService != null) {
            deviceService.addListener(this, handler);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (deviceService != null) {
            deviceService.removeListener(this);
        }
    }

    @Override
    public void onDeviceFound(BandConnection bandConnection) {
        // no op
    }

    @Override
    public void onDeviceUpdate(BandConnection device, long lastSyncTimeStamp) {
        if (!isAdded()) {
            Logger.warn(TAG, "Fragment detached. ignoring onDeviceConnected");
            return;
        }
        // A band reported again replaces its earlier timestamp, since the map is keyed by
        // connection.
        connectedDevices.put(device, lastSyncTimeStamp);
    }

    @Override
    public void onDeviceLost(BandConnection device) {
        Logger.debug(TAG, "disableSettingsForDevice");
        if (!isAdded()) {
            Logger.warn(TAG, "fragment detached. ignoring onDeviceDisconnected");
            return;
        }
        if (connectedDevices.containsKey(device)) {
            connectedDevices.remove(device);
        }
    }

    @Override
    public void onScanStarted() {
    }

    @Override
    public void onScanStopped() {
    }

    class DeviceServiceConnection implements ServiceConnection {
        /**
         * Gives the two device callbacks access to the outer fragment through this connection.
         */
        final SessionIntensityFragment fragment = SessionIntensityFragment.this;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            deviceService = (DeviceBinder) binder;
            deviceServiceBound = true;
            // Asks for the bands already connected, then registers for later updates; both are
            // delivered on handler.
            deviceService.getConnectedDevices(new IntensityConnectedDevicesCallback(this),
                    new ConnectedDevicesErrorCallback(this), handler);
            deviceService.addListener(SessionIntensityFragment.this, handler);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            deviceServiceConnection = null;
            deviceServiceBound = false;
        }
    }

    /**
     * Reads the adapter state through the system Bluetooth manager; it only decides whether the
     * sync service is stopped on connect.
     */
    private boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        return adapter.isEnabled();
    }

}
