/*
 * Shows today's fuel progress. A ring meter and rolling number are fed by live daily totals from
 * the device sync binder, while four cursor loaders fill a half-hour fuel series, hourly stars,
 * session markers and the supergoal check. Sync status callbacks decide when loaders start or
 * restart, and dispatchLoadResult routes each loader id (-1, 0, 1, 2) to its view. Session starts,
 * sleep ends and the goal-hit time are collected into events, then sorted and merged using
 * minGapMillis, which a one-time layout listener computes. onResume registers with the binder;
 * onPause unregisters it, destroys the loaders and clears the views unless the statistics screen
 * is opening.
 */
package galralio;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsalix.fb.MainActivity;
import com.jalsalix.fb.R;
import com.jalsalix.fb.activity.StatisticsActivity;
import com.jalsalix.fb.profile.StatisticsToolTipDialog;
import com.jalsalix.fb.sessions.SessionControl;
import com.jalsalix.fb.sessions.SessionProgressActivity;
import com.jalsalix.fb.ui.BlurHelper;
import com.jalsalix.fb.ui.MeaslesView;
import com.jalsalix.fb.ui.ProgressBarView;
import com.jalsalix.fb.ui.RingMeterView;
import com.jalsalix.fb.ui.RollingNumbersView;
import com.jalsalix.fb.ui.SeriesView;
import com.jalsalix.fb.ui.TimedValue;
import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.data.BucketedCounts;
import com.jalsalix.fuel.data.FuelContract;
import com.jalsalix.fuel.data.GoalChanges;
import com.jalsalix.fuel.data.SupergoalContract;
import com.jalsalix.fuel.device.DeviceSyncService;
import com.jalsalix.fuel.device.SyncServiceBinder;
import com.jalsalix.fuel.device.SyncListener;
import com.jalsalix.profile.data.ProfileStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TodayFragment extends Fragment implements
        LoaderManager.LoaderCallbacks, View.OnClickListener,
        MainActivity.DeviceSyncListener, SyncListener {

    private static final String TAG = TodayFragment.class.getSimpleName();

    protected RollingNumbersView fuelNumbers;
    protected SeriesView seriesView;
    protected ProgressBarView progressBar;
    protected MeaslesView measlesView;
    protected TextView dateView;
    protected TextView goalView;
    protected RingMeterView ringMeter;

    /**
     * Local all-day time used for the date label and to detect that the day changed; dayStart and
     * dayEnd are reset in onCreateLoader and read by dispatchLoadResult as the bucketing window.
     */
    protected Time today;
    protected Time dayStart;
    protected Time dayEnd;

    private SyncServiceBinder deviceSync;
    private SessionControl sessionCallback;

    /**
     * Set in sync state 2 once loaders were restarted for today's data, so that restart happens
     * once per sync; cleared again by states 3 and 4.
     */
    private boolean loadersInitialized = false;
    private DeviceSyncService.SyncStatus syncState;
    private DeviceSyncService.DailyActivityTotals syncActivity;

    /**
     * False while the session loader is being rebuilt and true after loadSessions has added its
     * markers.
     */
    private boolean sessionsLoaded;
    /**
     * Replaced by a new, sorted and merged list in mergeCloseEvents, so other code must not keep a
     * reference to it.
     */
    private List<TimedValue> events = new ArrayList<TimedValue>();
    /**
     * Static, so the value computed from the first layout is shared by every instance; while it is
     * 0, mergeCloseEvents merges nothing.
     */
    private static long minGapMillis = 0L;

    /**
     * Main-looper handler used to post SupergoalRunnable.
     */
    private Handler handler;
    /**
     * Day goal read from GoalChanges; a value of 0 or less means no goal is known, and
     * updateEvents then skips the goal-hit lookup.
     */
    private int todayFuel;
    
    private Menu optionsMenu = null;

    /**
     * True only between a tap that opens statistics and the next onPause or onResume, so the views
     * stay filled during the transition.
     */
    private boolean leavingForStats = false;


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        dispatchLoadResult(loader, (Cursor) data);
    }

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.handler = new Handler(Looper.getMainLooper());

        // Load the most up-to-date day info in the Today fragment
        this.today = TimeUtils.todayAllDay();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {
        View view = inflater.inflate(R.layout.today_fragment, container, false);

        // An inflater that yields no view leaves the fragment without a UI and skips the view
        // setup below.
        if (null == view) {
            return null;
        }

        goalView = (TextView) view.findViewById(R.id.textViewGoal);
        goalView.setTypeface(FontLoader.getTypeface(this.getActivity()));

        fuelNumbers = (RollingNumbersView) view.findViewById(R.id.textViewFuel);
        // Unknown number and ring value -1 show an empty state until daily totals arrive through
        // handleActivity.
        fuelNumbers.setUnknown();

        ringMeter = (RingMeterView) view.findViewById(R.id.ringMeterFuel);
        ringMeter.setValue(-1, false);

        seriesView = (SeriesView) view.findViewById(R.id.seriesViewFuel);
        seriesView.configureAnimationWithType(true, 2000, 200, 1);

        measlesView = (MeaslesView) view.findViewById(R.id.measlesViewHours);

        progressBar = (ProgressBarView) view.findViewById(R.id.progress_bar);

        dateView = (TextView) view.findViewById(R.id.textViewDate);
        dateView.setTypeface(FontLoader.getTypeface(this.getActivity()));
        showDate(today);


        // The minimum event gap is computed once, after the series view has been laid out
        if (minGapMillis == 0L) {
            // computeMinGap divides by the series view's content width, which is only known after
            // layout, so the computation waits for the first global layout.
            seriesView.getViewTreeObserver().addOnGlobalLayoutListener(new TodayLayoutListener(this));
        }

        // Display the actionbar session start button
        setHasOptionsMenu(true);

        // Log screen impression event

        Logger.trackPage("today", "app>galralio>today");

        LinearLayout ll = (LinearLayout) view.findViewById(R.id.today_layout);

        // Tapping anywhere on the today layout goes to onClick, which opens the statistics screen.
        ll.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentLauncher) this.getActivity()).launchFragment(this, null, 1);
        // update the goal in case we need to reload on resume.


        todayFuel = GoalChanges.getYesterdayGoal(this.getActivity().getContentResolver());
        // With no goal yet, the ring maximum and goal text keep whatever they showed before.
        if (todayFuel > 0) {
            ringMeter.setMax(todayFuel, true);
            goalView.setText(Integer.toString(todayFuel));
        } else {
            Logger.warn(TAG, "Shouldn't have gotten here before the profile was fetched");
        }

        // The day seen before refreshing today is kept so a screen left open past midnight can be
        // detected on return.
        int lastYearDay = this.today.yearDay;

        this.today = TimeUtils.todayAllDay();
        // Handle the case when the day view has been inactive at the end of the day and
        // just returns to the screen in the next day
        if (lastYearDay != this.today.yearDay) {
            todayFuel = GoalChanges.getYesterdayGoal(this.getActivity().getContentResolver());
            Logger.info(TAG, "Last load was not today, destroying loaders and resetting views");

        }

        showDate(today);

        // Registering with a main-looper handler means the sync callbacks run on the UI thread;
        // reading the totals straight away fills the ring without waiting for the next callback.
        if (deviceSync != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            deviceSync.addListener(this, handler);
            deviceSync.requestUpdates(this, handler);
            handleActivity(deviceSync.getDailyActivityTotals());
        }

        // The statistics tooltip is shown at most once, because it is marked viewed as soon as it
        // is shown.
        if (!ProfileStore.isStatisticsToolTipViewed(this.getActivity())) {
            StatisticsToolTipDialog tooltip = new StatisticsToolTipDialog();
            tooltip.show(getFragmentManager(), "statisticsToolTipDialog");
            ProfileStore.markStatisticsToolTipViewed(this.getActivity());
        }

        leavingForStats = false;
    }

    @Override
    public void onPause() {
        // When statistics is opening, the ring meter is left drawn because onClick has handed it
        // to BlurHelper as the transition source.
        if(!leavingForStats) {
            Logger.info(TAG, "onpause clear out values ");
            ringMeter.setValue(-1, false);
            fuelNumbers.setUnknown();
            seriesView.setData(null, 0);
            seriesView.setEvents(null);
            measlesView.setData(null);
        }
        // Loaders are destroyed on every pause, so after a resume the charts reload only when a
        // sync status of 0, 2 or 3 arrives.
        destroyLoaders();

        if (deviceSync != null) {
            deviceSync.removeListener(TodayFragment.this);
        }
        leavingForStats = false;
        super.onPause();
    }

    private void showDate(Time time) {
        dateView.setText(time.format(getResources().getString(R.string.date_format)));
    }

    @Override
    public void setDeviceConnection(SyncServiceBinder binder) {
        // A null binder only detaches this listener; the same binder passed again is ignored, so
        // listeners are not added twice.
        if (binder == null) {
            if (this.deviceSync != null) {
                this.deviceSync.removeListener(TodayFragment.this);
            }
        } else if (binder != this.deviceSync) {
            this.deviceSync = binder;

            // The binder can arrive before onCreate has set today, and handleActivity needs it for
            // the day comparison.
            if (today == null) {
                today = TimeUtils.todayAllDay();
            }
            // When not resumed, registration is left to onResume, which repeats the same three
            // steps.
            if (isResumed()) {
                Handler handler = new Handler(Looper.getMainLooper());
                this.deviceSync.addListener(TodayFragment.this, handler);
                this.deviceSync.requestUpdates(TodayFragment.this, handler);
                handleActivity(this.deviceSync.getDailyActivityTotals());
            }
        }
    }


    private void handleSyncState(DeviceSyncService.SyncStatus state) {
        Logger.info(TAG, "Received sync state: " + state);
        syncState = state;
        if (isResumed()) {
            // State 0 initializes loaders, reusing any that exist; 2 updates progress and restarts
            // loaders once the sync's earliest sample is before the start of today; 3 ends
            // progress as success and restarts loaders for the final data; 4 ends progress as
            // failed; 1 does nothing. States that arrive while the fragment is not resumed are
            // stored but not acted on.
            switch (syncState.state) {
                case 0:
                    initLoaders();
                    break;
                case 1:
                    // no op
                    break;
                case 2:
                    progressBar.setProgress(syncState.percentComplete);
                    // An earliestSample of -1 never triggers the restart, and loadersInitialized
                    // keeps later state-2 updates from restarting again.
                    if ((!loadersInitialized)
                            && (syncState.earliestSample != -1L)
                            && (syncState.earliestSample < TimeUtils.nowStartOfDay().toMillis(false))) {
                        Logger.info(TAG, "Sync has passed start of today, initializing loaders");
                        restartLoaders();
                        loadersInitialized = true;
                    }
                    break;
                case 3:
                    progressBar.finish(true);
                    loadersInitialized = false;
                    restartLoaders();
                    break;
                case 4:
                    progressBar.finish(false);
                    loadersInitialized = false;
                    break;
                default:
                    Logger.warn(TAG, "Received unknown state: " + state.state);
            }
        }
    }


    private void initLoaders() {
        LoaderManager mgr = this.getLoaderManager();
        if (null == mgr) {
            Logger.warn(TAG, "Could not get loader manager");
            return;
        }
        Logger.info(TAG, "Initializing loaders.");
        // Loads goal for the day
        mgr.initLoader(-1, null, this);

        mgr.initLoader(0, null, this);
        mgr.initLoader(1, null, this);
        mgr.initLoader(2, null, this);
    }

    private void destroyLoaders() {
        LoaderManager mgr = this.getLoaderManager();
        if (null == mgr) {
            Logger.warn(TAG, "Could not get loader manager");
            return;
        }
        Logger.info(TAG, "Destroying loaders");
        mgr.destroyLoader(-1);
        mgr.destroyLoader(0);
        mgr.destroyLoader(1);
        mgr.destroyLoader(2);
    }

    private void restartLoaders() {
        LoaderManager mgr = this.getLoaderManager();
        if (null == mgr) {
            Logger.warn(TAG, "Could not get loader manager");
            return;
        }
        Logger.info(TAG, "Restarting loaders.");
        // Unlike initLoader, restartLoader drops any existing loader and its data, so each query
        // runs again with a freshly computed day window.
        mgr.restartLoader(-1, null, this);
        mgr.restartLoader(0, null, this);
        mgr.restartLoader(1, null, this);
        mgr.restartLoader(2, null, this);
    }

    public void handleActivity(DeviceSyncService.DailyActivityTotals activity) {
        Logger.info(TAG, "Received activity update: " + activity);
        syncActivity = activity;

        // The day is compared as the date int that DailyActivityTotals.dayStart also uses.
        int ty = TimeUtils.toDateInt(today);

        // Totals for another day mean the screen is showing a stale day, so the charts are
        // cleared, the date is refreshed and every loader is rebuilt for the new day.
        if (ty != activity.dayStart) {
            Logger.info(TAG, "Previous year day: " + ty + " different from: " + activity.dayStart + " restarting loaders.");

            seriesView.setData(null, 0);
            seriesView.setEvents(null);
            measlesView.setData(null);
            today = TimeUtils.todayAllDay();
            showDate(today);
            restartLoaders();
        }

        // The totals are stored either way, but the views are only updated while resumed.
        if (isResumed()) {
            updateFuelView();
        } else {
            Logger.warn(TAG, "not yet resumed");
        }
    }

    private void updateFuelView() {
        if (syncActivity != null) {
            // The ring receives negative values as is, matching the -1 empty state set in
            // onCreateView, while the number falls back to unknown.
            ringMeter.setValue(syncActivity.fuel, true);
            if (syncActivity.fuel >= 0) {
                fuelNumbers.setValue(syncActivity.fuel);
            } else {
                fuelNumbers.setUnknown();
            }
        }
    }

    public void dispatchLoadResult(Loader<Cursor> loader, Cursor data) {
        int id = loader.getId();
        // The current time is passed to BucketedCounts together with the day window built in
        // onCreateLoader.
        long now = TimeUtils.nowUtc().toMillis(false);
        long start = dayStart.toMillis(false);
        long end = dayEnd.toMillis(false);

        switch (id) {
            case -1:
                showGoalAchieved(data);
                break;
            case 0:
                SampleLogger.logSamples(TAG, data, true);
                // 1,800,000 ms is 30 minutes, giving 48 buckets across a day; it must equal the
                // bucket size requested in onCreateLoader case 0.
                BucketedCounts fuel = new BucketedCounts(data, "fuel", "idealized_timestamp", start, end, now, 1800000L);
                seriesView.setData(fuel, todayFuel);
                break;
            case 1:
                SampleLogger.logSamples(TAG, data, true);
                // 3,600,000 ms buckets the stars per hour, 24 per day.
                BucketedCounts stars = new BucketedCounts(data, "stars", "idealized_timestamp", start, end, now, 3600000L);
                measlesView.setData(stars);
                break;
            case 2:
                loadSessions(data);
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int type, Bundle bundle) {
        Loader<Cursor> loader = null;

        // Day start and end are UTC reps of a users start and end of day
        dayStart = TimeUtils.todayUtcStart();


        dayEnd = TimeUtils.endOfToday();
        switch (type) {
            case -1:
                // This local today hides the field and selects the supergoal row for the current
                // date int.
                Time today = TimeUtils.todayAllDay();
                loader = new CursorLoader(getActivity(),
                        SupergoalContract.SUPERGOALS_URI,
                        SupergoalContract.PROJECTION,
                        "date = ? ",
                        new String[]{Integer.toString(TimeUtils.toDateInt(today))},
                        null); //sort order
                break;
            case 0:
                long bucket_size = 1800000L;

                loader = new CursorLoader(getActivity(),
                        FuelContract.aggregateDateIdUri(dayStart.year, dayStart.month, dayStart.monthDay, bucket_size),
                        new String[]{"idealized_timestamp", "fuel"},
                        null, //selection (all)
                        null, //selection args (all)
                        null); //sort order
                break;
            case 1:

                loader = new CursorLoader(getActivity(),
                        FuelContract.starsDateUri(dayStart.year, dayStart.month, dayStart.monthDay),
                        new String[]{"idealized_timestamp", "stars"},
                        null, //selection (all)
                        null, //selection args (all)
                        null); //sort order
                break;
            case 2:
                // A rebuilt session load starts from an empty marker list, so restarts do not
                // duplicate events.
                sessionsLoaded = false;
                events.clear();
                String[] projection = new String[]{
                        "idealized_timestamp",
                        "duration",
                        "session_type_tag",
                };
                long todayUtcStart = TimeUtils.todayUtcStart().toMillis(false);
                long timestampForOneDayAgo = TimeUtils.utcDaysAgo(1).toMillis(false);
                // Rows of type 1 are matched when they started today, or when they are sleeping
                // sessions that started within the last day. For example, a sleep begun at 23:00
                // yesterday is still loaded, so its end can be marked this morning; the args
                // follow the order of the four placeholders.
                String selection = "type = ? AND ((idealized_timestamp >= ? AND session_type_tag = ?) OR idealized_timestamp >= ?)";
                String args[] = new String[]{Integer.toString(1),
                        String.valueOf(timestampForOneDayAgo),
                        "sleeping",
                        String.valueOf(todayUtcStart)};
                loader = new CursorLoader(getActivity(),
                        ActivityContract.ACTIVITIES_URI,
                        projection,
                        selection,
                        args,
                        "idealized_timestamp ASC");
                break;
        }
        return loader;
    }



    /**
     * Views are not cleared here; onPause clears them when loaders are destroyed.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }

    private void showGoalAchieved(Cursor cursor) {
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                int loaderDate = TimeUtils.toDateInt(TimeUtils.todayAllDay());
                // A supergoal row for any other date is ignored.
                if (loaderDate != cursor.getInt(cursor.getColumnIndexOrThrow("date"))) {
                    Logger.error(TAG, "Loader date does not match.");
                    return;
                }
                int achieved = cursor.getInt(cursor.getColumnIndexOrThrow("achieved"));
                int viewed = cursor.getInt(cursor.getColumnIndexOrThrow("viewed"));
                // Achievements above the viewed count are not yet shown to the user; equal counts
                // mean nothing new.
                if (achieved > viewed) {


                    if (deviceSync == null) {
                        Logger.warn(TAG, "Sync service null, could not fetch current fuel");
                        return;
                    }

                    // Only show the supergoal for today's totals
                    DeviceSyncService.DailyActivityTotals totals = deviceSync.getDailyActivityTotals();

                    // The live totals must also belong to today, so the dialog shows a fuel value
                    // from the same day as the row.
                    if (totals == null || loaderDate != totals.dayStart) {
                        Logger.warn(TAG, "Goal achieved was for a different day");
                        return;
                    }

                    //make a sanity check
                    int fuel = totals.fuel;
                    // Totals under 100 fuel stop the dialog; for example, fuel 40 returns here
                    // with only a warning.
                    if (fuel < 100) {
                        Logger.warn(TAG, "Do not display Supergoal fragment when no fuel found due to no device connected");
                        return;
                    }

                    // Posting runs the dialog transaction after this load callback has returned,
                    // using the achieved count, the date int and the current fuel.
                    handler.post(new SupergoalRunnable(this, achieved, loaderDate, fuel));

                } else {
                    Logger.info(TAG, "Already viewed goal "
                            + achieved);
                }
            }
        }
    }

    // Converts the widest event icon into the time span it covers on the series view
    final void computeMinGap() {
        Resources res = getResources();
        int maxPxSize = 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only the dimensions are read and no bitmap is allocated; the
        // same options object is reused, so outWidth holds the last decoded icon.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, R.drawable.home_icon_stopwatch, options);
        maxPxSize = options.outWidth;
        BitmapFactory.decodeResource(res, R.drawable.ic_goalhit, options);
        if (options.outWidth > maxPxSize) maxPxSize = options.outWidth;
        BitmapFactory.decodeResource(res, R.drawable.session_ic_moon, options);
        if (options.outWidth > maxPxSize) maxPxSize = options.outWidth;
        maxPxSize += 8;  // Leave a 4px gap at either end
        // The widest icon is converted to the share of the content width it covers, multiplied by
        // a day in milliseconds; the float cast keeps the fraction. For example, a 40 px icon plus
        // 8 is 48 px over 960 px, which is 0.05 of 86,400,000 ms, or 4,320,000 ms (72 minutes).
        int bmpWidth = (int) ((float) maxPxSize
                / (seriesView.getWidth()
                - (seriesView.getPaddingLeft() + seriesView.getPaddingRight()))
                * TimeUnit.MILLISECONDS.convert(1L, TimeUnit.DAYS));
        minGapMillis = bmpWidth;
    }

    private void loadSessions(Cursor data) {
        if (null != data) {
            if (data.moveToFirst()) {
                int timeIdx = data.getColumnIndex("idealized_timestamp");
                int typeIdx = data.getColumnIndex("session_type_tag");
                int durationIdx = data.getColumnIndex("duration");

                do {
                    long startTime = data.getLong(timeIdx);
                    long duration = data.getLong(durationIdx);
                    String sessionType = data.getString(typeIdx);
                    // Sleeping sessions are marked at their end through addSleepEvent; any other
                    // session is marked at its start with value 1.
                    if ("sleeping".equals(sessionType)) {
                        addSleepEvent(startTime, duration);
                    } else {
                        events.add(new TimedValue(startTime, 1));
                    }
                } while (data.moveToNext());
            }
        }
        // The flag is set and updateEvents runs even for a null or empty cursor, so the goal-hit
        // marker can still appear.
        sessionsLoaded = true;
        updateEvents();
    }

    private void addSleepEvent(long startTime, long duration) {
        long todayUtcStart = TimeUtils.todayUtcStart().toMillis(false);
        long todayEnd = TimeUtils.endOfToday().toMillis(false);
        long endTime = startTime + duration;
        // A sleep that started before today is marked only if it ends after today's start; one
        // that started today is marked only if it ends before today's end. For example, 23:00 plus
        // 8 hours gives a marker at 07:00, while a sleep from 22:00 tonight into tomorrow gets
        // none.
        if (startTime < todayUtcStart) {
            if (endTime > todayUtcStart) {
                events.add(new TimedValue(endTime, 4));
            }
        } else {
            if (endTime < todayEnd) {
                events.add(new TimedValue(endTime, 4));
            }
        }
    }

    private void updateEvents() {
        // Goal-hit time is looked up by today's year, month and day and added as value 2 only when
        // a positive time is found.
        if (todayFuel > 0) {
            Time today = TimeUtils.nowUtc();
            long hitTime = ActivityContract.findGoalHitTime(this.getActivity().getContentResolver(), today.year, today.month, today.monthDay);
            if (hitTime > 0) {
                events.add(new TimedValue(hitTime, 2));
            }
        }

        mergeCloseEvents();

        // With no events, setEvents is not called.
        if (events.size() > 0) {
            seriesView.setEvents(events);
        }
    }

    private void mergeCloseEvents() {
        // Sorting first is needed because the merge compares each event only with the last one it
        // kept. Events closer than minGapMillis to that kept event are OR-ed into its value (1, 2
        // and 4 combine as bits) and mutate it in place. For example, with a 72 minute gap, 8:00
        // (1), 8:30 (4) and 9:20 (2) give 8:00 with value 5 and a separate 9:20.
        Collections.sort(events, new EventTimeComparator(this));
        List<TimedValue> allEvents = new ArrayList<TimedValue>();
        long lastTime = 0;
        for (TimedValue event : events) {
            // lastTime starts at 0, so the first event is kept whenever its timestamp is at least
            // minGapMillis, as epoch-millisecond values are; allEvents is then non-empty before
            // get is called.
            if ((event.timestamp - lastTime) < minGapMillis) {
                TimedValue lastEvent = allEvents.get(allEvents.size() - 1);
                lastEvent.value |= event.value;
            } else {
                allEvents.add(event);
                lastTime = event.timestamp;
            }
        }
        events = allEvents;
    }

    @Override
    public void onSyncStatus(DeviceSyncService.SyncStatus status) {
        Logger.debug(TAG, "onSyncStatus");
        handleSyncState(status);
    }

    @Override
    public void onDailyActivityTotals(DeviceSyncService.DailyActivityTotals totals) {
        Logger.debug(TAG, "onActivity");
        handleActivity(totals);
    }


    /* Init/build the action bar */
    @Override
    public void onCreateOptionsMenu(
            Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

       MenuItem item = menu.findItem(R.id.start_session);
        item.setVisible(true);
        optionsMenu = menu;

        // sessionCallback is set in onAttach, so the title shows whether a session is running.
        if(sessionCallback.isRunning()) {
            item.setTitle(R.string.sessions_view_button_label);
        } else {
            item.setTitle(R.string.sessions_start_button_label);
        }
    }


    /* Invoked when an action bar item is selected */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.start_session:
                // Start Session button action goes here
                if(sessionCallback.isPaused()) {
                    if(!sessionCallback.isRunning()) {
                        sessionCallback.stopSession();
                    }
                    else {
                        Intent i = new Intent(getActivity(), SessionProgressActivity.class);
                        startActivity(i);
                        break;
                    }
                } else {
                    // If user is trying to start a session, and there are not fuel devices connected
                    // show a message asking the user to connect a device
                    Logger.warn(TAG, "Could not start session on the band because no devices are connected");
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.session_device_must_be_connected_message_to_start), Toast.LENGTH_SHORT).show();
                    break;
                }

                // no break
            default:
                break;

        }
        Logger.warn(TAG, "Unknown menu click");
        return super.onOptionsItemSelected(item);
    }

    /* Called when fragment is attached to an activity */
    @Override

    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Attaching to an activity without SessionControl throws, so sessionCallback is
            // non-null between attach and detach.
            sessionCallback = (SessionControl) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement  SessionStartCallback");
        }
    }

    /* Called when fragment is detached */
    @Override
    public void onDetach() {
        super.onDetach();
    /* Clear the callback */
        sessionCallback = null;
    }

    @Override
    public void onClick(View view) {
        Logger.trackPage("today", "app>galralio>today>streaks");
        // The flag is set before startActivity so the onPause that follows keeps the views filled.
        leavingForStats = true;
       Intent statsIntent = new Intent(this.getActivity(), StatisticsActivity.class);
        startActivity(statsIntent);

        // The zoom animation replaces the default transition for the activity just started.
        this.getActivity().overridePendingTransition(R.anim.statistics_zoom_enter, R.anim.statistics_zoom_exit);

        // Hand the ring meter to the blur helper for the statistics transition
        BlurHelper.getInstance(this.getActivity()).setSource(ringMeter, view.getMeasuredWidth(), view.getMeasuredHeight());
    }



}
