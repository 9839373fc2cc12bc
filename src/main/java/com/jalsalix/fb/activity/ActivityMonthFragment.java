/*
 * Shows one month per pager page, with a header of totals and averages, a weekday Fuel breakdown,
 * a session-type list and a daily-average comparison. The page count is the month span from
 * minTime to maxTime; onPageSelected turns a page into the start of its month through
 * pagerAdapter.mirrorPosition and TimeUtils.utcMonthsAgo, clears the views and (re)starts two
 * loaders with that page as the position. onCreateLoader queries the activities content URI for
 * the month's daily rows (type 0) and its session rows (type 1), and handleLoadResult binds the
 * totals and weekday breakdown or the session list. refresh, run on resume, extends the page count
 * up to today and returns to selectedTime's page.
 */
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
import com.jalsalix.fuel.data.BucketedCounts;
import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.profile.data.ProfileStore;

import galralio.TimeUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An {@link TimeRangeFragment} that allows the user to select a month and therefore
 * view aggregated data about that month.
 * 
 */
public class ActivityMonthFragment extends TimeRangeFragment
        implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener,
        PickleView.OnBarClickListener {

    /** Argument for initialization */
    static final String ARG_INITIAL_DATE = "initial_date";

    /**
     * Holds the page count; its mirrorPosition turns a page index into the month offset passed to
     * TimeUtils.utcMonthsAgo.
     */
    private PickleViewPagerAdapter pagerAdapter;

    /**
     * Host activity, set in onAttach; bar clicks ask it to show the clicked week.
     */
    private DateSelector dateSelector = null;

    /** View for general monthly data */
    private ActivityPickleHeader header = null;

    /** View for fuel breakdown by day of the week */
    private ActivityMonthFuelBreakdown fuelBreakdownView;

    /** View for monthly session breakdown and list */
    private ActivityMonthlySessions monthlySessionsView;

    /** These must be distinct small values */
    private static final int LOADER_TOTALS = -1;

    /**
     * Loader ids that onCreateLoader and handleLoadResult use to tell the two queries apart.
     */
    private static final int LOADER_SESSIONS = -2;

    /** The daily average for the current month */
    private ActivityDailyAverage dailyAverageView;

    /** Total Fuel of the selected month, -1 if unknown */
    private int lastDayFuel = -1;

    /**
     * Public no-argument constructor so the framework can recreate the fragment from its
     * arguments.
     */
    public ActivityMonthFragment() {
    };

    /**
     * Create a new instance with the provided initial date.
     * 
     * @param initDate
     * @return A new Fragment.
     */
    public static ActivityMonthFragment newInstance(Time initDate) {
        // The initial date is stored as millis taken with toMillis(true), under ARG_INITIAL_DATE.
        ActivityMonthFragment fragment = new ActivityMonthFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_INITIAL_DATE, initDate.toMillis(true));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Both loaders are CursorLoaders, so the raw result is cast to Cursor.
        handleLoadResult(loader, (Cursor) data);
    }

    @Override
    protected void setSelectedTime(Time time) {
        // Moves the given Time to the end of its month in place; no field is assigned here.
        TimeUtils.endOfMonth(time);
    }

    @Override
    protected Time normalizeTime(Time time) {
        // Works on a copy, so the caller's Time is not changed.
        Time temp = new Time(time);
        TimeUtils.startOfMonth(temp);
        return temp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate so the time fields exist before onCreateView reads minTime.
        initTimes(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Counts both end months, so a difference of 2 months gives 3 pages.
        int numPages;
        View rootView = inflater.inflate(R.layout.activity_month_fragment, container, false);
        if (null == rootView) {
            return null;
        }

        // Get the number of months between the first and last
        //
        numPages = monthsBetween(minTime, maxTime) + 1;

        /*
         * Setup pickle header
         */
        header = (ActivityPickleHeader)rootView.findViewById(R.id.activity_header);

        // The click listener routes bar clicks on the pickle pages to onBarClicked.
        pagerAdapter = new PickleViewPagerAdapter(getActivity(), getLoaderManager(), numPages, 2, 2);
        pagerAdapter.setClickListener(this);
        header.setOffscreenPageLimit(2);
        // Passing this as the page listener is what delivers onPageSelected calls.
        header.setPagerAdapter(pagerAdapter, this);

        fuelBreakdownView = (ActivityMonthFuelBreakdown)rootView
                .findViewById(R.id.activity_fuel_breakdown);

        /*
         * The session list
         */
        monthlySessionsView = (ActivityMonthlySessions)rootView
                .findViewById(R.id.activity_month_sessions);

        /*
         * Daily average
         */
        dailyAverageView = (ActivityDailyAverage)rootView.findViewById(R.id.activity_daily_average);

        return rootView;
    }

    /**
     * Implemented by the host; SessionTypeClickHandler calls it with the session tag (null for
     * untagged) and the selected month and year.
     */
    public interface SessionHistoryRequestListener {
        public void onSessionHistoryRequested(String tag, int month, int year);
    }

    /**
     * Package-private so SessionTypeClickHandler can call it through the owner fragment.
     */
    SessionHistoryRequestListener historyRequestListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checked at attach time so a host missing either interface fails at once rather than on
        // the first click.
        if (!(activity instanceof SessionHistoryRequestListener)) {
            throw new ClassCastException(activity + " must implement SessionHistoryRequestListener");
        }

        historyRequestListener = (SessionHistoryRequestListener)activity;

        if (!(activity instanceof DateSelector)) {
            throw new ClassCastException(activity + " must implement ActivityDateSelector");
        }

        dateSelector = (DateSelector)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        historyRequestListener = null;
        dateSelector = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // refresh runs first so the page count covers the current month. The preference listener
        // registered here is removed in onPause.
        refresh();
        showMonthAverage(ProfileStore.getLifetimeAvgMonthlyFuel(getActivity()));
        ProfileStore.registerPrefsListener(getActivity(), preferenceListener);
    }

    /** Show the given int value as the monthly average */
    void showMonthAverage(int avg) {
        // -1 stands for an unknown average and is shown with the "unknown" string; any other value
        // is formatted and inserted into the month placeholder.
        String avgString;
        if (avg == -1) {
            avgString = getString(R.string.unknown);
        } else {
            avgString = formatNumber(avg);
        }
        avgString = String.format(getResources().getString(R.string.activity_fuel_average_month_placeholder), avgString);
        header.setAverage(avgString);
    }
    @Override
    public void onPause() {
        super.onPause();
        ProfileStore.unregisterPrefsListener(getActivity(), preferenceListener);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // empty
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    /**
     * When the currently visible page changes, we need to update the date
     * reference and restart the activity loader.
     */
    @Override
    public void onPageSelected(int position) {
        // The start of the page's month.
        //
        Time newSelectedTime = TimeUtils.utcMonthsAgo(pagerAdapter.mirrorPosition(position));
        if (Time.compare(newSelectedTime, selectedTime) != 0
                || getLoaderManager().getLoader(LOADER_TOTALS) == null) {

            // New month - set the new date and clear data.
            selectedTime = newSelectedTime;

            // Reset so updateDailyAverage cannot compare against the previous month's total while
            // the new data loads.
            lastDayFuel = -1; // nothing selected

            // Views are cleared before loading so numbers from the previous month are not shown
            // for the new one.
            fuelBreakdownView.showUnknown();
            monthlySessionsView.clearSessions();
            dailyAverageView.showUnknown(R.string.activity_daily_average_prev_month);
            header.showEmpty();

            header.setDateText(selectedTime.format(getString(R.string.activity_header_date_month_format)));

            // Once the base data is loaded the loaders restart with this page's position; before
            // that startLoaders is used.
            if (isDataLoaded()) {
                restartLoaders(position);
            } else {
                startLoaders();
            }
        }
    }

    @Override
    public void onSyncTimeChanged(long timestamp) {
        // The latest sync time becomes the adapter's cutoff.
        pagerAdapter.setCutoffMillis(timestamp);
    }

    @Override
    public void onDataLoaded() {
        // Reloads the month of whatever page the header currently shows.
        restartLoaders(header.getCurrentPage());
    }

    private void restartLoaders(int position) {

        // The page goes in the Bundle because onCreateLoader derives the month from it;
        // restartLoader drops the old loader so the new month's query replaces it.
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        getLoaderManager().restartLoader(LOADER_TOTALS, bundle, this);
        getLoaderManager().restartLoader(LOADER_SESSIONS, bundle, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A Bundle without a position gives -1 and no loader.
        int position = args.getInt("position", -1);
        if (position < 0) {
            return null;
        }
        // day is the start of the page's month; endOfMonth is a copy moved to the month's end, and
        // the two bound both queries.
        Time day = TimeUtils.utcMonthsAgo(pagerAdapter.mirrorPosition(position));
        Time endOfMonth = new Time(day);
        TimeUtils.endOfMonth(endOfMonth);

        Loader<Cursor> loader = null;
        if (id == LOADER_TOTALS) {

            final String[] projection = new String[] {
                    "idealized_timestamp", "fuel", "calories",
                    "steps", "stars", "goal"
            };
            // Daily rows (type 0) whose idealized_timestamp lies in the month, in ascending time
            // order.
            final String selection = "idealized_timestamp BETWEEN ? AND ? AND type = ? ";
            final String[] selectionArgs = new String[] {
                    Long.toString(day.toMillis(true)),
                    Long.toString(endOfMonth.toMillis(true)),
                    Integer.toString(0)
            };
            loader = new CursorLoader(getActivity(), ActivityContract.ACTIVITIES_URI, projection,
                    selection, selectionArgs, "idealized_timestamp ASC");

        } else if (id == LOADER_SESSIONS) {

            long startTime = day.toMillis(false);
            long endTime = endOfMonth.toMillis(false);

            final String[] projection = new String[] {
                    "session_type_tag", "fuel"
            };
            // Keeps undeleted sessions (type 1) in the month, excluding the "sleeping" tag but
            // keeping untagged rows with a NULL tag; the highest Fuel comes first.
            final String selection = "deleted = 0 AND "
                    + "(session_type_tag IS NULL OR "
                    + "session_type_tag != ?) AND "
                    + "idealized_timestamp BETWEEN ? AND ? AND "
                    + "type = ? ";
           final String[] selectionArgs = new String[] {
                    "sleeping", String.valueOf(startTime), String.valueOf(endTime),
                    Integer.toString(1)
            };
            loader = new CursorLoader(getActivity(), ActivityContract.ACTIVITIES_URI, projection,
                    selection, selectionArgs, "fuel DESC");
        }

        return loader;
    }

    /** Binds the results of the totals and sessions loaders. */
    public void handleLoadResult(Loader<Cursor> loader, Cursor data) {
        // c starts at the start of the current page's month; when that lies before the latest data
        // time, c moves forward by the days between them and is truncated to the day, and that day
        // count is passed on as the leading partial days.
        if (loader.getId() == LOADER_TOTALS) {
            Time c = TimeUtils.utcMonthsAgo(pagerAdapter.mirrorPosition(header.getCurrentPage()));
            Time now = TimeUtils.timeFromMillis(getLatestDataMillis());

            int between = 0;
            if (c.before(now)) {
                between = daysBetween(c, now);
                c.monthDay += between;
                TimeUtils.truncateToDay(c);
            }

            // Despite its name this is the end of the month. When the last sync is earlier, it
            // moves back by the days after the sync and then to the end of that day, and that
            // count is passed on as the trailing partial days.
            Time endOfWeek = new Time(c);
            TimeUtils.endOfMonth(endOfWeek);
            int partialWeekDays = 0;
            long lastSyncTime = getSyncMillis();

            if (lastSyncTime < endOfWeek.toMillis(true)) {
                partialWeekDays = daysBetween(TimeUtils.timeFromMillis(lastSyncTime),
                        endOfWeek);
                endOfWeek.monthDay -= partialWeekDays;
                TimeUtils.setToEndOfDay(endOfWeek);
            }
            // The real length of c's month, e.g. 28 or 29 for February.
            int daysInMonth = c.getActualMaximum(Time.MONTH_DAY);

            bindDaySummary(data, between, partialWeekDays, c.toMillis(true), endOfWeek.toMillis(true),
                    daysInMonth);
            bindWeekdayBreakdown(data);
        } else if (loader.getId() == LOADER_SESSIONS) {
            bindSessionBreakdown(data);
        }
    }

    /**
     * Needs a non-empty cursor and startTime <= endTime; it then builds one BucketedCounts per
     * column with one-day (86,400,000 ms) buckets over that range. Fuel is shown as a total;
     * calories, steps and stars are shown as daily averages.
     */
    private void bindDaySummary(Cursor cursor, int leadingPartialDays,
            int trailingPartialDays, long startTime, long endTime, int daysInMonth) {

        String stepsStr;
        String calsStr;
        String starsStr;

        if (cursor != null
                && cursor.moveToFirst()
                && startTime <= endTime) {

            // Load the totals from cursor.
            final BucketedCounts totalFuel = new BucketedCounts(cursor,
                    "fuel", "idealized_timestamp", startTime, endTime,
                    endTime, 86400000L);
            header.setFuel(formatNumber(totalFuel.getTotal()));

            final BucketedCounts totalCals = new BucketedCounts(cursor,
                    "calories", "idealized_timestamp", startTime, endTime,
                    endTime, 86400000L);
            int avg = totalCals.getAverage(86400000L);
            calsStr = formatNumber(avg);

            final BucketedCounts totalSteps = new BucketedCounts(cursor, "steps",
                    "idealized_timestamp", startTime, endTime, endTime, 86400000L);
            avg = totalSteps.getAverage(86400000L);
            stepsStr = formatNumber(avg);

            final BucketedCounts totalStars = new BucketedCounts(cursor, "stars",
                    "idealized_timestamp", startTime, endTime,
                    endTime, 86400000L);
            avg = totalStars.getAverage(86400000L);
            starsStr = formatNumber(avg);

            final BucketedCounts totalGoals = new BucketedCounts(cursor,
                    "goal",
                    "idealized_timestamp",
                    startTime,
                    endTime, endTime, 86400000L);

            // Get the latest goal values and calculate the month's rating.
            //
            GoalStats.fillGoals(getActivity().getContentResolver(), totalGoals.counts,
                    totalGoals.bucketStarts[0]);
            // A negative ratio means no goal information, shown as null in the header.
            float ratio = GoalStats.goalRatio(totalFuel, totalGoals);
            if (ratio < 0) {
                header.setGoalsHit(null);
            } else {
                header.setGoalsHit(ratio);
            }

            /*
             * Show daily average and %
             */
            String dailyAvg = formatNumber(totalFuel.getAverage(86400000L));
            // The same daily Fuel average goes to the view; lastDayFuel then holds the total that
            // updateDailyAverage compares against.
            dailyAverageView.setDailyAverage(dailyAvg);
            int avgInt = ProfileStore.getLifetimeAvgMonthlyFuel(getActivity());

            lastDayFuel = totalFuel.getTotal();
            // Scales the lifetime monthly average by the share of the month that is not trailing.
            // Example: 30 days with 10 trailing gives 20/30, so an average of 3000 becomes 2000. A
            // fraction of 0 (all days trailing) uses the unscaled average.
            float fraction = (float)(daysInMonth - trailingPartialDays) / daysInMonth;
            if (fraction > 0) {
                updateDailyAverage((int)(avgInt * fraction));
            } else {
                updateDailyAverage(avgInt);
            }
        } else // no total info
        {
            // With no rows, if some days of the month lie in range the month shows zeros; if
            // leading plus trailing days cover the whole month (e.g. 31 trailing days in a 31-day
            // month), everything shows as unknown instead.
            if ((leadingPartialDays + trailingPartialDays) < daysInMonth) {
                starsStr = "0";
                header.setGoalsHit(0f);
                dailyAverageView.setDailyAverage("0");
                int avgInt = ProfileStore.getLifetimeAvgMonthlyFuel(getActivity());
                lastDayFuel = 0;
                updateDailyAverage(avgInt);
                header.setFuel("0");
                stepsStr = calsStr = "0";
            } else {
                starsStr = getString(R.string.unknown);
                header.setGoalsHit(getString(R.string.unknown));
                stepsStr = calsStr = starsStr;
            }
        }

        // Applied on every path, with zeros, "unknown" or the formatted averages.
        header.setStats(calsStr, stepsStr, starsStr);
    }

    /**
     * Averages Fuel per weekday over all rows, then marks the highest and lowest weekday. With no
     * rows nothing changes, and the view keeps the unknown state set in onPageSelected.
     */
    private void bindWeekdayBreakdown(Cursor data) {

        if (fuelBreakdownView == null)
            return;

        int[] weekdayCounts = new int[7];
        int[] weekdayTotals = new int[weekdayCounts.length];

        if (data != null && data.moveToFirst()) {

            final int fuelColIdx = data.getColumnIndexOrThrow("fuel");
            final int idealizedCol = data.getColumnIndexOrThrow("idealized_timestamp");
            Time idealized = new Time("UTC");
            do {
                idealized.set(data.getLong(idealizedCol));
                final int fuel = data.getInt(fuelColIdx);

                // Bucket by weekday, Monday first.
                final int d = idealized.weekDay == 0 ? 6 : idealized.weekDay - 1;
                weekdayCounts[d]++;
                weekdayTotals[d] += fuel;
            } while (data.moveToNext());

            float[] weekdayAverages = new float[weekdayCounts.length];
            int greatest = 0;
            int least = 0;

            // Find the weekdays with the highest and lowest average Fuel
            for (int i = 0; i < weekdayCounts.length; i++) {
                // Integer division before storing, so totals of 7 over 2 days give 3. On equal
                // averages the earlier weekday stays greatest or least.
                weekdayAverages[i] = weekdayCounts[i] > 0 ? weekdayTotals[i] / weekdayCounts[i] : 0;
                if (i == 0) {
                    least = greatest = 0;
                } else {
                    if (weekdayAverages[i] > weekdayAverages[greatest]) {
                        greatest = i;
                    } else if (weekdayAverages[i] < weekdayAverages[least]) {
                        least = i;
                    }
                }
            }

            // The shares passed to the view are each average over the sum of all seven; e.g. one
            // weekday at 300, another at 100 and the rest at 0 give a sum of 400 and shares of
            // 0.75 and 0.
            int totalFuel = 0;
            for (float average : weekdayAverages) {
                totalFuel += (int)average;
            }

            if (totalFuel == 0) {
                fuelBreakdownView.showUnknown();
            } else {
                int[] iAverages = new int[weekdayAverages.length];

                for (int i = 0; i < iAverages.length; i++) {
                    iAverages[i] = (int)weekdayAverages[i];
                }

                fuelBreakdownView.setBreakdown(greatest, (float)weekdayAverages[greatest]
                        / totalFuel, least,
                        (float)weekdayAverages[least] / totalFuel, iAverages);

            }
        }
    }

    /**
     * Update the view with the given average number, comparing vs. the
     * Fuel total of the selected month.
     * 
     * @param dailyAvg -1 if unknown
     */
    final void updateDailyAverage(int dailyAvg) {
        // Shows the percentage change of lastDayFuel against dailyAvg; e.g. 2500 against 2000
        // gives (500 / 2000) * 100 = 25. When the average is -1 or 0 (a 0 would divide by zero) or
        // the total is unknown, only the label is set.
        if (dailyAverageView != null) {
            if (dailyAvg != -1 && dailyAvg != 0 && lastDayFuel != -1) {
                final float rate = ((float)(lastDayFuel - dailyAvg)) / dailyAvg * 100f;
                dailyAverageView.setChange(rate, R.string.activity_daily_average_prev_month);
            } else {
                dailyAverageView.setPercentLabel(R.string.activity_daily_average_prev_month);
            }
        }
    }

    /**
     * Below the resource threshold the plain digits are returned; at or above it the default
     * locale's grouping is used, e.g. 12345 becomes "12,345" in a US locale.
     */
    private String formatNumber(int number) {
        if (number >= getResources().getInteger(R.integer.activity_min_number_to_put_comma)) {
            return NumberFormat.getNumberInstance(Locale.getDefault()).format(number);
        }

        return Integer.toString(number);
    }

    /** Handler for clicks on the session list. */
    private final ActivityMonthlySessions.OnSessionSelectedListener sessionsListener = new SessionTypeClickHandler(this);

    /**
     * Groups the rows by session tag, summing Fuel and counting sessions per tag; a null or empty
     * tag is grouped under the untagged label. Each row searches the list linearly for its tag. An
     * empty result hides the view; otherwise, with more than one type, the list is sorted by
     * SessionCountComparator before binding.
     */
    private void bindSessionBreakdown(Cursor data) {
        List<MonthSession> sessions = null;
        if (data != null && data.moveToFirst()) {
            sessions = new ArrayList<MonthSession>();
            final int typeCol = data.getColumnIndex("session_type_tag");
            final int fuelCol = data.getColumnIndex("fuel");
            final String unnamedSession = getString(R.string.session_type_untagged);
            do {
                String tag = data.getString(typeCol);
                if (TextUtils.isEmpty(tag))
                    tag = unnamedSession;

                if (!TextUtils.isEmpty(tag)) {
                    int fuel = data.getInt(fuelCol);

                    boolean found;

                    found = false;
                    MonthSession sess = null;
                    for (MonthSession s : sessions) {
                        if (s.type.equals(tag)) {
                            found = true;
                            sess = s;
                            break;
                        }
                    }

                    if (found) {
                        sess.fuel += fuel;
                        sess.count += 1;
                    } else {
                        sessions.add(new MonthSession(tag, 1, fuel));
                    }
                }
            } while (data.moveToNext());
        }

        // Session info
        if (sessions == null || sessions.size() <= 0) {
            monthlySessionsView.setVisibility(View.GONE);
        } else {
            if (sessions.size() > 1) {
                Collections.sort(sessions, new SessionCountComparator(this));
            }
            monthlySessionsView.setListener(sessionsListener);
            monthlySessionsView.set(sessions);
            monthlySessionsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Nothing is released here; the views keep their last bound values.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * The page is computed from minTime's month start against this.minTime, so the incoming
     * maxTime only takes part in the range test.
     */
    @Override
    public void updateRange(Time minTime, Time maxTime) {
        // Only move the page when the selected time lies outside the given
        // range, else do nothing.
        if (selectedTime.after(maxTime) || minTime.after(copySelectedTime())) {
            Time tempTime = normalizeTime(minTime);

            int between = monthsBetween(this.minTime, tempTime);
            header.setCurrentPage(between);
        }
    }

    @Override
    public void onBarClicked(long millis) {
        // The clicked bar's millis go to the host's showWeek.
        dateSelector.showWeek(millis);
    }

    /**
     * Kept in a final field so onResume and onPause register and unregister the same instance.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new MonthlyAverageListener(
            this);

    @Override
    public void refresh() {
        // maxTime is moved to today's start, so a new calendar month adds one page; the adapter is
        // reset only when the count actually changes.
        maxTime = TimeUtils.todayUtcStart();
        TimeUtils.setAllDay(maxTime);

        int newPageCount = monthsBetween(minTime, maxTime) + 1;
        if (newPageCount != pagerAdapter.getCount()) {
            pagerAdapter.setPageCount(newPageCount);
            header.setPagerAdapter(pagerAdapter, this);
        }

        int selectedPage;
        // The page index is the number of months from minTime to selectedTime.
        selectedPage = monthsBetween(minTime, selectedTime);
        header.setCurrentPage(selectedPage);

        // Page 0 may not report a page change, so handle it directly
        if (selectedPage == 0) {
            // onPageSelected itself still skips the reload when the month is unchanged and the
            // totals loader exists.
            onPageSelected(0);
        }
    }
}
