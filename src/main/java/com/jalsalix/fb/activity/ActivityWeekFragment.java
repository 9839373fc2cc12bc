package com.jalsalix.fb.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalsalix.fb.DateSelector;
import com.jalsalix.fb.R;
import com.jalsalix.fb.activity.view.PickleView;
import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.data.BucketedCounts;
import com.jalsalix.fuel.data.FuelContract;
import com.jalsalix.profile.data.ProfileStore;

import galralio.TimeUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Show the last week of Fuel on the activity page
 * 
 */
public class ActivityWeekFragment extends TimeRangeFragment implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener, PickleView.OnBarClickListener {

    /** Interface between this fragment and activity */
    public interface ActivityWeekListener {

        /**
         * Called when we want more sessions than we have
         */
        public void onMoreSessionsRequested();

        /**
         * Called when a session has been selected
         */
        public void onSessionSelected(long startTime);
    }

    // views
    private ActivitySegmentView segmentView;
    private ActivityHoursWon hoursWonView;
    private ActivityDailyAverage dailyAverageView;
    private ActivityWeeklySessions weeklySessionsView;
    private final ActivityWeeklySessions.SessionListener sessionsListener = new WeeklySessionsForwarder(this);

    // listener
    ActivityWeekListener weekListener;

    // preferences listener so we can update average weekly when it's changed
    private final SharedPreferences.OnSharedPreferenceChangeListener preferencesListener = new WeeklyAverageListener(this);

    private ActivityPickleHeader headerView = null;

    private PickleViewPagerAdapter pagerAdapter;

    // data
    private BucketedCounts goalSeries;
    private BucketedCounts dailySeries;
    /**
     * Loader ids for this fragment. All five must stay distinct, since onCreateLoader and
     * handleLoadResult dispatch on them and the pager adapter is given the same LoaderManager.
     */
    private static final int LOADER_ID_TOTALS = -2;
    private static final int LOADER_ID_SESSIONS = -3;
    private static final int LOADER_ID_SESSION_0 = -4;
    private static final int LOADER_ID_SESSION_1 = -5;
    private static final int LOAD_GOAL = -1;
    //values to show that we have already loaded the currentweek'd fuel total or it was unavailable. see updateDailyChange() for details
    private int weekFuelTotal = -1;

    /**
     * Sessions of the selected week, highest fuel first. The two per-session loaders read indexes
     * 0 and 1, so this list must be set before they start.
     */
    private List<ActivitySession> sessions;

    protected static final String ARG_INITIAL_DATE = "initial_date";

    // listener
    private DateSelector dateSelector = null;

    /**
     * toMillis(true) converts the initial date while ignoring the DST flag.
     */
    public static ActivityWeekFragment newInstance(Time t) {
        ActivityWeekFragment frag = new ActivityWeekFragment();

        Bundle b = new Bundle();
        // set args
        b.putLong(ARG_INITIAL_DATE, t.toMillis(true));
        frag.setArguments(b);
        return frag;
    }

    @Override
    protected void setSelectedTime(Time time) {
        // Adjusts the given Time in place to the last moment of its week.
        TimeUtils.endOfWeek(time);
    }

    @Override
    protected Time normalizeTime(Time time) {
        // Works on a copy so the caller's Time is left unchanged. Every week is keyed by its
        // start.
        Time result = new Time(time);
        TimeUtils.startOfWeek(result);
        return result;
    }

    /**
     * Checks that the activity that this fragment is attached to implements the callback interface. If it doesn't, then an exception is thrown.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both host interfaces are checked here, so a wrong host fails on attach instead of at the
        // first callback.
        if (!(activity instanceof ActivityWeekListener)) {
            throw new ClassCastException("Activity must implement interface ActivityWeekListener");
        }
        weekListener = (ActivityWeekListener) activity;

        if (!(activity instanceof DateSelector)) {
            throw new ClassCastException(activity + " must implement ActivityDateSelector");
        }
        dateSelector = (DateSelector) activity;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached activity.
        weekListener = null;
        dateSelector = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTimes(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.activity_week_fragment, container, false);
        if (result == null) {
            return null;
        }
        // set up pager adapter
        int pageCount = weeksBetween(minTime, maxTime) + 1;

        // initialize views
        headerView = (ActivityPickleHeader) result.findViewById(R.id.activity_header);

        pagerAdapter = new PickleViewPagerAdapter(getActivity(), getLoaderManager(), pageCount, 2, 1);
        pagerAdapter.setClickListener(this );
        headerView.setOffscreenPageLimit(2);
        headerView.setPagerAdapter(pagerAdapter, this);

        segmentView = (ActivitySegmentView) result.findViewById(R.id.activity_segment_view);

        hoursWonView = (ActivityHoursWon) result.findViewById(R.id.activity_hours_won);
        // start with empty data
        hoursWonView.clearHours();

        dailyAverageView = (ActivityDailyAverage) result.findViewById(R.id.activity_daily_average);

        weeklySessionsView = (ActivityWeeklySessions) result.findViewById(R.id.activity_weekly_sessions);
        weeklySessionsView.setListener(sessionsListener);

        return result;

    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
        updateAverageText(ProfileStore.getLifetimeAvgWeeklyFuel(getActivity()));
        // Registered here and unregistered in onPause, so average changes are applied only while
        // the fragment is resumed.
        ProfileStore.registerPrefsListener(getActivity(), preferencesListener);
    }

    /**
     * Update the text at the top that says what your average fuel is per week.
     */
    void updateAverageText(int avgWeeklyFuel) {
        // An average of -1 is shown as the unknown string.
        final String fuelString = (avgWeeklyFuel == -1) ? getString(R.string.unknown) : formatNumber(avgWeeklyFuel);
        final String s = String.format(getResources().getString(R.string.activity_fuel_average_week_placeholder), fuelString);
        headerView.setAverage(s);
    }

    @Override
    public void onPause() {
        super.onPause();
        ProfileStore.unregisterPrefsListener(getActivity(), preferencesListener);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        // nothing to do

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // nothing to do

    }

    @Override
    public void onPageSelected(int position) {
        // handle new screen selected
        Time newSelectedTime = TimeUtils.utcWeeksAgo(pagerAdapter.mirrorPosition(position));

        // Reload only when the page maps to a different week, or when the totals loader has never
        // been created, as on first display.
        if (Time.compare(newSelectedTime, selectedTime) != 0 || getLoaderManager().getLoader(LOADER_ID_TOTALS) == null) {
            // only reload if necessary
            selectedTime = newSelectedTime;

            int weekNumber = position;
            Time endTime = new Time(selectedTime);
            TimeUtils.endOfWeek(endTime);

            // clear values eagerly
            // clear the counted values
            weekFuelTotal = -1;

            // Series and views are reset before loading, so the previous week's numbers never show
            // under the new date header.
            clearSeries();
            hoursWonView.clearHours();
            weeklySessionsView.clearSessions();

            segmentView.showUnknown();
            headerView.showEmpty();
            dailyAverageView.showUnknown(R.string.activity_daily_average_prev_week);

            // populate header date
            StringBuilder dateHeaderBuilder = new StringBuilder();
            // The date format depends on what the week spans. Across a year, both ends carry the
            // year. Across a month, both carry the month. Otherwise the shorter range formats are
            // used.
            if (selectedTime.year != endTime.year) {
                dateHeaderBuilder.append(selectedTime.format(getString(R.string.activity_header_date_format_month_monthday_year)));
                dateHeaderBuilder.append("-");
                dateHeaderBuilder.append(endTime.format(getString(R.string.activity_header_date_format_month_monthday_year)));
            } else if (selectedTime.month != endTime.month) {
                dateHeaderBuilder.append(selectedTime.format(getString(R.string.activity_header_date_format_month_monthday)));
                dateHeaderBuilder.append("-");
                dateHeaderBuilder.append(endTime.format(getString(R.string.activity_header_date_format_month_monthday)));
            } else {
                dateHeaderBuilder.append(selectedTime.format(getString(R.string.activity_header_date_format_week_range_part_1)));
                dateHeaderBuilder.append("-");
                dateHeaderBuilder.append(endTime.format(getString(R.string.activity_header_date_format_week_range_part_2)));
            }

            headerView.setDateText(dateHeaderBuilder.toString());

            // Existing loaders are restarted with the new position. Before data is loaded,
            // startLoaders is used instead.
            if (isDataLoaded()) {
                reloadLoaders(weekNumber);
            } else {
                startLoaders();
            }

        }
    }

    @Override
    public void onSyncTimeChanged(long syncMillis) {
        pagerAdapter.setCutoffMillis(syncMillis);
    }

    @Override
    public void onDataLoaded() {
        // Reloads whatever week is currently on screen.
        int selected = headerView.getCurrentPage();
        reloadLoaders(selected);
    }

    private void reloadLoaders(int selected) {
        Bundle args = new Bundle();
        args.putInt("position", selected);
        // refresh the data
        getLoaderManager().restartLoader(LOADER_ID_TOTALS, args, this);
        getLoaderManager().restartLoader(LOADER_ID_SESSIONS, args, this);
        getLoaderManager().restartLoader(LOAD_GOAL, args, this);
        // cancel sessions
        getLoaderManager().destroyLoader(LOADER_ID_SESSION_0);
        getLoaderManager().destroyLoader(LOADER_ID_SESSION_1);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> result = null;
        if (id == LOADER_ID_SESSIONS || id == LOADER_ID_TOTALS) {
            // totals and sessions get bound to the same pages, so most of their logic is the same
            final int position = args.getInt("position", -1);
            if (position < 0)
                return result;
            Time t = TimeUtils.utcWeeksAgo(pagerAdapter.mirrorPosition(position));

            String[] projection = new String[] {
                    "idealized_timestamp", "fuel", "calories", "steps", "stars"
            };
            String selection = null;
            String[] selectionArgs = null;
            String sortOrder = null;
            if (id == LOADER_ID_TOTALS) {
                // 21600000 ms is six hours, matching the six-hour buckets built in
                // handleLoadResult.
                result = new CursorLoader(getActivity(), FuelContract.aggregateWeekIdUri(t.year, t.month, t.monthDay, 21600000L),
                        projection, selection, selectionArgs,
                        sortOrder);
            } else {
                long start = t.toMillis(false);
                Time e = new Time(t);
                TimeUtils.endOfWeek(e);
                long end = e.toMillis(false);
                projection = new String[] {
                        "_id", "session_type_tag", "fuel", "idealized_timestamp", "duration"
                };
                // NULL tags are matched explicitly because != against NULL is never true in SQL,
                // so untagged sessions would otherwise drop out. BETWEEN includes both ends.
                selection = "deleted = 0 AND (session_type_tag IS NULL OR session_type_tag != ?) AND idealized_timestamp BETWEEN ? AND ? AND type = ?";
                selectionArgs = new String[] {
                        "sleeping", String.valueOf(start), String.valueOf(end), Integer.toString(1)
                };
                // Highest fuel first, so indexes 0 and 1 are the two sessions given detail
                // loaders.
                sortOrder = "fuel DESC";
                result = new CursorLoader(getActivity(), ActivityContract.ACTIVITIES_URI, projection, selection, selectionArgs, sortOrder);
            }
        } else if (id == LOADER_ID_SESSION_0 || id == LOADER_ID_SESSION_1) {
            // sessions must hold at least index+1 entries. bindSessions starts LOADER_ID_SESSION_1
            // only when there are two.
            int index = (id == LOADER_ID_SESSION_0) ? 0 : 1;
            ActivitySession session = sessions.get(index);
            long end = session.startMillis + session.durationMillis;
            String[] projection = {
                    "fuel", "idealized_timestamp"
            };
            result = new CursorLoader(getActivity(), FuelContract.aggregateSampleUri(session.startMillis, end, session.endMillis), projection, null, null, null);
        } else if (id == LOAD_GOAL) {
            final int position = args.getInt("position", -1);
            if (position < 0)
                return result;
            Time t = TimeUtils.utcWeeksAgo(pagerAdapter.mirrorPosition(position));
            String[] projection = new String[] {
                    "idealized_timestamp", "goal"
            };

            Time endTime = new Time(t);
            TimeUtils.endOfWeek(endTime);
            // Goals come from type 0 rows, oldest first, so daily buckets line up from the week
            // start.
            result = new CursorLoader(getActivity(), ActivityContract.ACTIVITIES_URI, projection,
                    "idealized_timestamp BETWEEN ? AND ? AND type = ? ",
                    new String[] {
                            Long.toString(t.toMillis(true)), Long.toString(endTime.toMillis(true)), Integer.toString(0)
                    }, "idealized_timestamp ASC");
        }
        return result;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoadResult(loader, (Cursor) data);
    }

    public void handleLoadResult(Loader<Cursor> loader, Cursor data) {
        // populate views
        if (loader.getId() == LOADER_ID_TOTALS) {
            // Uses the page showing now, not the position the loader was started with.
            Time t = TimeUtils.utcWeeksAgo(pagerAdapter.mirrorPosition(headerView.getCurrentPage()));
            // get both the elapsed time of the day and when the last sync was for
            // current week
            int daysFromStart = 0, daysFromEnd = 0;

            // in order to achieve advancing the minimum and retreating the maximum, so that the starting and ending time reflects the range of data we
            // got, we first get the latest block date time. if the current page is before the latest loaded page, it has all the day's from the 0 to
            // now. otherwise, only advance up until the current date, and assume that it's all unknown data.
            final long hwm = getSyncMillis();
            final Time latestLoaded = TimeUtils.timeFromMillis(getLatestDataMillis());
            if (t.before(latestLoaded)) {
                daysFromStart = daysBetween(t, latestLoaded);
                t.monthDay = t.monthDay + daysFromStart;
                TimeUtils.truncateToDay(t);
            }

            Time e = new Time(t);
            TimeUtils.endOfWeek(e);

            // now _retard_ the _end_ of the week based on when data was not synced.
            if (hwm < e.toMillis(true)) {
                // daysFromEnd counts the days after the last sync. They are shown as unknown.
                daysFromEnd += daysBetween(TimeUtils.timeFromMillis(hwm), e);
                e.monthDay -= daysFromEnd;

                // and adjust to the last millisecond since now it should be behind
                TimeUtils.setToEndOfDay(e);
            }

            final long startTime = t.toMillis(true);
            final long endTime = e.toMillis(true);

            // clamp to the days of one week
            daysFromStart = Math.max(0, Math.min(7, daysFromStart));
            daysFromEnd = Math.max(0, Math.min(7, daysFromEnd));

            // no data if the whole range is unknown
            if ((daysFromStart + daysFromEnd) < 7) {
                populateSegments(data);
            }

            populateHoursWon(data, daysFromStart, daysFromEnd);

            String caloriesString, stepsString, starsString;
            // startTime is after endTime when the start moved past the sync-limited end. In that
            // case no buckets are built.
            if (data != null && data.moveToFirst() && startTime <= endTime) {
                // get fuel data in buckets of 6 hours for the header; we'll coarsen it later for the graph
                BucketedCounts counts = new BucketedCounts(data, "fuel", "idealized_timestamp", startTime, endTime,
                        endTime,
                        21600000L);
                headerView.setFuel(formatNumber(counts.getTotal()));

                // get average buckets for calories, steps and stars
                caloriesString = formatNumber(new BucketedCounts(data, "calories", "idealized_timestamp", startTime, endTime,
                        endTime,
                        21600000L).getAverage(86400000L));

                stepsString = formatNumber(new BucketedCounts(data, "steps", "idealized_timestamp", startTime, endTime,
                        endTime,
                        21600000L).getAverage(86400000L));

                starsString = formatNumber(new BucketedCounts(data, "stars", "idealized_timestamp", startTime, endTime,
                        endTime,
                        21600000L).getAverage(86400000L));

                // Daily buckets are built from the six-hour ones. updateGoalsHit needs both this
                // and goalSeries, so whichever loader finishes second shows the goal ratio.
                dailySeries = new BucketedCounts(counts, 86400000L);
                updateGoalsHit();

                final int dailyAverage = counts.getAverage(86400000L);

                dailyAverageView.setDailyAverage(formatNumber(dailyAverage));
                // Must be set before updateDailyChange, which reads it.
                weekFuelTotal = counts.getTotal();
                
                // when the intial data is loaded, the current weeks average data point may not be available if data has not yet been synced and we have fallen back to "lifetime average"
                // this generate the average data with respect to the ration of data that is available - as the series graph does not show a complete 7 bars.
                int average = ProfileStore.getLifetimeAvgWeeklyFuel(getActivity());
                // Example: 3 unsynced days give a ratio of 4/7, so an average of 7000 becomes
                // 4000. With all 7 days unsynced the ratio is 0 and the average is kept as is.
                final float ratio = (float) (7 - daysFromEnd) / 7;
                if (ratio > 0) {
                    average = (int) (average * ratio);
                }
                
                // calculate the change
                updateDailyChange(average);
            } else {
                // Here some days are known but no rows came back, so zeros are shown. When the
                // whole week is unknown, weekFuelTotal stays -1 and the fuel header keeps its
                // empty state.
                if (daysFromStart + daysFromEnd < 7) {
                    caloriesString = stepsString = "0";
                    starsString = "0";
                    headerView.setGoalsHit(0);
                    dailyAverageView.setDailyAverage(formatNumber(0));
                    weekFuelTotal = 0;

                    //note: here we set it to the average for last week - a stand-in until we have fuel collected this week
                    updateDailyChange(ProfileStore.getLifetimeAvgWeeklyFuel(getActivity()));
                    headerView.setFuel("0");
                } else {
                    starsString = caloriesString = stepsString = getString(R.string.unknown);
                    headerView.setGoalsHit(getString(R.string.unknown));
                }
            }
            // update the stats in the header
            headerView.setStats(caloriesString, stepsString, starsString);
        } else if (loader.getId() == LOADER_ID_SESSIONS) {
            bindSessions(data);
        } else if (loader.getId() == LOADER_ID_SESSION_0 || loader.getId() == LOADER_ID_SESSION_1) {
            updateSessionFuel(loader.getId(), data);
        } else if (loader.getId() == LOAD_GOAL) {
            // Unlike totals, the goal range starts at minTime, not at the latest loaded data.
            Time t = TimeUtils.utcWeeksAgo(pagerAdapter.mirrorPosition(headerView.getCurrentPage()));
            long lastSyncMillis = getSyncMillis();
            if (t.before(minTime)) {
                t.monthDay = daysBetween(t, minTime) + t.monthDay;
                TimeUtils.truncateToDay(t); // normalize
            }
            Time e = new Time(t);
            TimeUtils.endOfWeek(e);
            if (lastSyncMillis < e.toMillis(true)) {
                // pull the end back to the last sync
                int daysFromEnd = daysBetween(TimeUtils.timeFromMillis(lastSyncMillis), e);
                e.monthDay -= daysFromEnd;
                TimeUtils.setToEndOfDay(e);
            }

            final long startTime = t.toMillis(true);
            final long endTime = e.toMillis(true);
            // Null when the page's view has not been created. The goal line needs it to map a goal
            // to a y position.
            PickleView sv = pagerAdapter.findPickleView(headerView.getCurrentPage());
            if (sv != null) {
                int goal = -1;
                if (data != null && data.moveToFirst() && startTime <= endTime) {
                    // get goal data in daily buckets
                    goalSeries = new BucketedCounts(
                            data,
                            "goal",
                            "idealized_timestamp",
                            startTime,
                            endTime,
                            endTime,
                            86400000L);
                    updateGoalsHit();
                    // The first day's goal is used for the line. A missing or zero value falls
                    // back to GoalStats.queryGoal.
                    if (goalSeries != null && goalSeries.counts.length > 0
                            && goalSeries.counts[0] > 0) {
                        goal = goalSeries.counts[0];
                    }
                } else {
                    headerView.setGoalsHit(null);
                }
                if (goal == -1) {
                    goal = GoalStats.queryGoal(getActivity().getContentResolver(), startTime);
                }
                // Both -1 and 0 mean no goal, so the line is hidden.
                if (goal == -1 || goal == 0) {
                    headerView.hideDailyGoal();
                } else {
                    headerView.showDailyGoal(goal, sv.yForValue(goal));
                }
            } else {
                headerView.setGoalsHit(null);
                headerView.hideDailyGoal();
            }
        }
    }

    private void updateGoalsHit() {
        if (goalSeries != null && dailySeries != null) {
            // goals may have been updated since they were last loaded, so load them
            // again
            GoalStats.fillGoals(getActivity().getContentResolver(), goalSeries.counts, goalSeries.bucketStarts[0]);
            final float ghp = GoalStats.goalRatio(dailySeries, goalSeries);
            // A negative ratio means no ratio could be computed, and it is shown as no value.
            if (ghp < 0) {
                headerView.setGoalsHit(null);
            } else {
                headerView.setGoalsHit(ghp);
            }
        }
    }

    private void clearSeries() {
        goalSeries = dailySeries = null;
    }

    /**
     * sets the text of the daily change comparison using the result of the average for the weekly average which includes this week's average and the total of data available up until now, this week 
     * @param averageWeeklyFuel from which a daily average will be calculated
     */
    final void updateDailyChange(int averageWeeklyFuel) {
        // Can be called from the preferences listener before onCreateView has set the view.
        if (dailyAverageView != null) {
            // -1 means unknown for either value. 0 is excluded to avoid dividing by zero. Example:
            // a total of 3500 against an average of 5000 gives -30%.
            if (averageWeeklyFuel != -1 && averageWeeklyFuel != 0 && weekFuelTotal != -1) {
                float perc = (float) (weekFuelTotal - averageWeeklyFuel) / averageWeeklyFuel * 100;
                dailyAverageView.setChange(perc, R.string.activity_daily_average_prev_week);
            } else {
                //if total is not there, set the label to default; this is because we can set this with only the current week's fuel amount as the average data is not available
                dailyAverageView.setPercentLabel(R.string.activity_daily_average_prev_week);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The cursors are gone, so the cached series must not feed updateGoalsHit.
        clearSeries();
    }

    private String formatNumber(int number) {
        String modified;

        // Numbers below this resource threshold are shown without grouping separators.
        int shouldFormat = getResources().getInteger(R.integer.activity_min_number_to_put_comma);

        if (number >= shouldFormat) {
            modified = NumberFormat.getNumberInstance(Locale.getDefault()).format(number);
        } else {
            modified = Integer.toString(number);
        }
        return modified;
    }

    private void populateHoursWon(Cursor data, int daysFromStart, int daysFromEnd) {
        // populate hours won
        if (hoursWonView != null) {
            // One slot per Time.weekDay, with 0 being Sunday. Stars are summed per day in UTC.
            int[] counts = new int[7];
            if (data != null && data.moveToFirst()) {
                Time time = new Time("UTC");
                // get indexes
                int starIndex = data.getColumnIndex("stars");
                int timestampIndex = data.getColumnIndex("idealized_timestamp");
                // populate counts grouped by day of week
                do {
                    long currentTime = data.getLong(timestampIndex);
                    time.set(currentTime);
                    counts[time.weekDay] += data.getInt(starIndex);
                } while (data.moveToNext());

            }
            String[] text = new String[counts.length];
            for (int i = 0; i < counts.length; i++) {
                text[i] = Integer.toString(counts[i]);
            }

            String unknownString = getString(R.string.unknown);
            // weekDay 0 is sunday, but the week starts on monday, so sunday
            // is the last day of the week.
            //days from end
            switch (daysFromEnd) {
                case 7:
                    text[1] = unknownString;
                case 6:
                    text[2] = unknownString;
                case 5:
                    text[3] = unknownString;
                case 4:
                    text[4] = unknownString;
                case 3:
                    text[5] = unknownString;
                case 2:
                    text[6] = unknownString;
                case 1:
                    text[0] = unknownString;
                default:
                    break;
            }
            //days from start
            switch (daysFromStart) {
                case 7:
                    text[0] = unknownString;
                case 6:
                    text[6] = unknownString;
                case 5:
                    text[5] = unknownString;
                case 4:
                    text[4] = unknownString;
                case 3:
                    text[3] = unknownString;
                case 2:
                    text[2] = unknownString;
                case 1:
                    text[1] = unknownString;
                default:
                    break;
            }

            // set values on hours won
            hoursWonView.setHoursWon(text);
        }
    }

    private void populateSegments(Cursor data) {
        // populate segments
        int[] values = new int[4];
        final Time time = new Time("UTC"); // used to read the hour of each timestamp
        if (data != null && data.moveToFirst()) {
            // get indexes
            int fuelIndex = data.getColumnIndex("fuel");
            int timestampIndex = data.getColumnIndex("idealized_timestamp");
            // get the hour of day for the current time, and add the value to the
            // segment
            do {
                long currentTime = data.getLong(timestampIndex);
                time.set(currentTime);
                // hour / 6 gives 0 to 3, one segment per six-hour block of the UTC day.
                int valueIndex = time.hour / 6;
                values[valueIndex] += data.getInt(fuelIndex);
            } while (data.moveToNext());
            // sum the values
            int valuesSum = values[0] + values[1] + values[2];
            int totalSum = valuesSum + values[3];
            if (totalSum > 0) {
                // adjust last position to make sure all values sum to 100%
                for (int i = 0; i < 3; ++i) {
                    // Example: 335, 335, 330 and 0 out of 1000 round to 34, 34 and 33, leaving -1
                    // for the last segment, which is then clamped to 0.
                    values[i] = Math.round(100.0F * values[i] / totalSum);
                }
                values[3] = 100 - values[0] - values[1] - values[2];
                if (values[3] < 0) {
                    // correct min value
                    values[3] = 0;
                }
            } // else, it will be zero as assigned
            // set values in segment
            segmentView.setFuelValues(values[0], values[1], values[2], values[3]);
        } else {
            // With no rows, four empty segments are shown.
            segmentView.setFuelValues(0, 0, 0, 0);
        }
    }

    private void bindSessions(Cursor data) {
        // destroy session loaders
        getLoaderManager().destroyLoader(LOADER_ID_SESSION_0);
        getLoaderManager().destroyLoader(LOADER_ID_SESSION_1);
        // clear sessions from the view
        weeklySessionsView.clearSessions();
        // get sessions
        sessions = parseSessions(data);
        if (sessions.size() > 0) {
            // set how many total session are
            weeklySessionsView.setTotal(sessions.size());
            // fill data in first session
            getLoaderManager().restartLoader(LOADER_ID_SESSION_0, null, this);
            // check if we need to get more sessions
            if (sessions.size() >= 2) {
                // fill data in second session
                getLoaderManager().restartLoader(LOADER_ID_SESSION_1, null, this);
            }
        }
    }

    private ArrayList<ActivitySession> parseSessions(Cursor data) {
        ArrayList<ActivitySession> sessions = new ArrayList<ActivitySession>();
        if (data != null && data.moveToFirst()) {
            int idIndex = data.getColumnIndex("_id");
            int typeIndex = data.getColumnIndex("session_type_tag");
            int fuelIndex = data.getColumnIndex("fuel");
            int timeIndex = data.getColumnIndex("idealized_timestamp");
            int durationIndex = data.getColumnIndex("duration");
            do {
                // get data
                final String sessionType = data.getString(typeIndex);
                final int id = data.getInt(idIndex);
                final int fuel = data.getInt(fuelIndex);
                // Start times are cut to whole minutes.
                final long startTime = TimeUtils.truncateToMinute(data.getLong(timeIndex));
                final long duration = data.getLong(durationIndex);
                // round the duration up, with a minimum of 60000
                long adjDurationMillis = Math.round((duration / 60f) + 0.5f);
                if (adjDurationMillis < 60000L) {
                    adjDurationMillis = 60000L;
                }
                // add session
                sessions.add(new ActivitySession(id, TextUtils.isEmpty(sessionType) ? getString(R.string.session_type_untagged) : sessionType, fuel,
                        startTime, duration, adjDurationMillis, null, null));
            } while (data.moveToNext());
        }
        return sessions;
    }

    @Override
    public void updateRange(Time minTime, Time maxTime) {
        // The page moves only when the selected week falls outside the new range. The position is
        // counted from this.minTime, the field, not the parameter.
        if (selectedTime.after(maxTime) || minTime.after(copySelectedTime())) {
            Time normalized = normalizeTime(minTime);
            final int position = weeksBetween(this.minTime, normalized);
            headerView.setCurrentPage(position);
        }
    }

    @Override
    public void onBarClicked(long dayMillis) {
        // A tapped day bar opens that day through the host's showDay.
        dateSelector.showDay(dayMillis);
    }

    private void updateSessionFuel(int id, Cursor data) {
        // Uses the same index mapping as onCreateLoader for the two session ids.
        ActivitySession session = sessions.get(id == LOADER_ID_SESSION_0 ? 0 : 1);
        long end = session.startMillis + session.durationMillis;
        session.setSessionData(
                new BucketedCounts(
                        data,
                        "fuel",
                        "idealized_timestamp",
                        session.startMillis,
                        end,
                        end,
                        session.endMillis));
        // Sessions are added as their fuel loads finish, so the view's order follows completion
        // order.
        weeklySessionsView.addSession(session);
    }

    @Override
    public void refresh() {
        // update last day
        maxTime = TimeUtils.todayUtcStart();
        TimeUtils.setAllDay(maxTime);

        int pageCount = weeksBetween(minTime, maxTime);
        pageCount++;

        // The adapter is set again only when the page count changes.
        if (pageCount != pagerAdapter.getCount()) {
            pagerAdapter.setPageCount(pageCount);
            headerView.setPagerAdapter(pagerAdapter, this);
        }
        int foundPosition = weeksBetween(this.minTime, selectedTime);
        headerView.setCurrentPage(foundPosition);
        // Setting the page that is already current may not raise onPageSelected, so it is called
        // directly for page 0.
        if (foundPosition == 0) {
            // force reload of current day
            onPageSelected(0);
        }
    }
}
