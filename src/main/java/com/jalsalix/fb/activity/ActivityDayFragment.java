/*
 * Shows one day of activity per page in a pager held by the header, ordered oldest first, so the
 * last page is today. Selecting a page sets selectedTime from the page position, updates the
 * header's date text and weekday average, clears any goal state, and then starts or restarts three
 * cursor loaders for that day: the daily summary, per-minute fuel, and the latest goal. The fuel
 * and goal loaders finish independently. Each stores its result in fuelData or goalValue and calls
 * updateGoalHit, which acts only once both values are present and then clears them. The preference
 * listener is registered in onResume and removed in onPause.
 */
package com.jalsalix.fb.activity;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalsalix.fb.R;
import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.data.BucketedCounts;
import com.jalsalix.fuel.data.FuelContract;
import com.jalsalix.profile.data.ProfileStore;

import galralio.Logger;
import galralio.TimeUtils;

import java.text.NumberFormat;
import java.util.Locale;

public class ActivityDayFragment extends TimeRangeFragment implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener {

  private static final String TAG = CurvePagerAdapter.class.getSimpleName();
  private static final int SummaryLoader = -1;
  private static final int FuelLoader = -2;
  private static final int GoalLoader = -3;
  /**
   * Column order matters: onLoadFinished reads fuel, calories, steps and stars by index 1 to 4, so
   * idealized_timestamp must stay at index 0.
   */
  private static final String[] summaryProjection = {
      "idealized_timestamp",
      "fuel",
      "calories",
      "steps",
      "stars"
  };
  private ActivityHeader header = null;
  private CurvePagerAdapter pagerAdapter;
  /**
   * fuelData and goalValue are filled by different loaders in either order. updateGoalHit needs
   * fuelData to be non-null and goalValue to be above zero, and it resets both after use.
   */
  private BucketedCounts fuelData = null;
  private int goalValue = 0;
  private ActivitySegmentView segmentView;

  SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new PreferenceChangeListener(this);

  /**
   * Stores the date as epoch millis under the initial_date argument key; toMillis(true) ignores
   * the daylight-saving flag when converting.
   */
  public static ActivityDayFragment newInstance(Time initialDate) {
    ActivityDayFragment instance = new ActivityDayFragment();
    Bundle args = new Bundle();
    args.putLong("initial_date", initialDate.toMillis(true));
    instance.setArguments(args);
    return instance;
  }

  @Override
  protected void setSelectedTime(Time time) {
    // Moves the given Time to the end of its day in place instead of storing the raw instant.
    TimeUtils.setToEndOfDay(time);
  }

  @Override
  protected Time normalizeTime(Time time) {
    // Copies the Time before truncating it, so the caller's instance is left unchanged.
    Time normalizedTime = new Time(time);
    TimeUtils.truncateToDay(normalizedTime);
    return normalizedTime;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    initTimes(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.activity_day_fragment, container, false);

    if (view == null) {
      return null;
    }

    // The +1 counts both end days, e.g. a 6-day difference between minTime and maxTime gives 7
    // pages.
    final int days = daysBetween(minTime, maxTime) + 1;

    header = (ActivityHeader) view.findViewById(R.id.activity_header);
    pagerAdapter = new CurvePagerAdapter(getActivity(), getLoaderManager(), days, 2);
    header.setOffscreenPageLimit(2);
    header.setPagerAdapter(pagerAdapter, this);

    segmentView = (ActivitySegmentView) view.findViewById(R.id.activity_segment_view);
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshing on every resume lets the page count catch up with the current day before the
    // listener is attached.
    refresh();
    ProfileStore.registerPrefsListener(getActivity(), preferenceListener);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pairs with the registration in onResume, so the listener is only attached while the fragment
    // is resumed.
    ProfileStore.unregisterPrefsListener(getActivity(), preferenceListener);
  }

  @Override
  public void onPageScrolled(int i, float v, int i2) {
    // unused
  }

  @Override
  public void onPageSelected(int i) {
    // Pages run oldest to newest, so position i is (count - 1 - i) days ago. For example, with 7
    // pages, page 4 is 2 days ago and page 6 is today.
    selectedTime = TimeUtils.utcDaysAgo(pagerAdapter.getCount() - 1 - i);

    if (header != null) {
      String fullDate = selectedTime.format(getResources().getString(R.string.activity_header_date_format_weekday_month_monthday));
      header.setDateText(fullDate + "");

      String shortDate = selectedTime.format(getResources().getString(R.string.date_format_short_day));
      header.setCurrentDay(shortDate);

      showWeekdayAverage();
    }

    // Put segment view into a default state.
    segmentView.showUnknown();

    // Clears the previous page's fuel and goal, so updateGoalHit cannot combine a new page's fuel
    // with an old page's goal.
    resetGoalState();

    // When the base class reports data as loaded, the three loaders are restarted with this
    // position; otherwise the base class's startLoaders is used.
    if (isDataLoaded()) {
      restartLoaders(i);
    } else {
      startLoaders();
    }

  }

  /**
   * restartLoader drops any earlier loader with the same ID, so each call replaces the previous
   * day's query. onCreateLoader reads the position back from these args.
   */
  private void restartLoaders(int i) {
    Bundle args = new Bundle();
    args.putInt("position", i);
    getLoaderManager().restartLoader(SummaryLoader, args, this);
    getLoaderManager().restartLoader(GoalLoader, args, this);
    getLoaderManager().restartLoader(FuelLoader, args, this);
  }

  @Override
  public void onSyncTimeChanged(long newTime) {
    pagerAdapter.setInitialDateMillis(newTime);
  }

  @Override
  public void onPageScrollStateChanged(int i) {
    // Unused
  }

  @Override
  public void onDataLoaded() {
    // Reloads for whichever page the header currently shows.
    restartLoaders(header.getCurrentPage());
  }

  final void showWeekdayAverage() {
    // Time.weekDay runs from 0 for Sunday to 6 for Saturday, and each day reads its own lifetime
    // average from ProfileStore.
    switch (selectedTime.weekDay) {
      case Time.SUNDAY:
        showFuelAverage(ProfileStore.getLifetimeAvgSundayFuel(getActivity()));
        break;
      case Time.MONDAY:
        showFuelAverage(ProfileStore.getLifetimeAvgMondayFuel(getActivity()));
        break;
      case Time.TUESDAY:
        showFuelAverage(ProfileStore.getLifetimeAvgTuesdayFuel(getActivity()));
        break;
      case Time.WEDNESDAY:
        showFuelAverage(ProfileStore.getLifetimeAvgWednesdayFuel(getActivity()));
        break;
      case Time.THURSDAY:
        showFuelAverage(ProfileStore.getLifetimeAvgThursdayFuel(getActivity()));
        break;
      case Time.FRIDAY:
        showFuelAverage(ProfileStore.getLifetimeAvgFridayFuel(getActivity()));
        break;
      case Time.SATURDAY:
        showFuelAverage(ProfileStore.getLifetimeAvgSaturdayFuel(getActivity()));
        break;
    }
  }

  private void showFuelAverage(int avgFuel) {
    String avgStr;
    // An average of -1 is shown as the unknown string instead of a number.
    if (avgFuel == -1) {
      avgStr = getString(R.string.unknown);
    } else {
      avgStr = formatNumber(avgFuel);
    }
    header.setFuelAverageDayView(avgStr + "");
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {

    Loader<Cursor> loader = null;
    // Without a position argument the index defaults to -1, and no loader is created.
    int index = args.getInt("position", -1);
    if (index < 0) {
      return loader;
    }

    // Uses the same position-to-day mapping as onPageSelected.
    Time date = TimeUtils.utcDaysAgo(pagerAdapter.getCount() - 1 - index);
    if (id == SummaryLoader) {
      // Retrieve the summary feed for the selected date
      loader = new CursorLoader(getActivity(),
          FuelContract.aggregateDateIdUri(date.year, date.month, date.monthDay, 86400000L),
          summaryProjection,
          null,
          null,
          null);

    } else if (id == FuelLoader) {
      // Retrieve the detailed feed for the selected date
      loader = new CursorLoader(getActivity(),
          FuelContract.aggregateDateIdUri(date.year, date.month, date.monthDay, 60000L),
          new String[]{
              "idealized_timestamp",
              "fuel"
          },
          null,
          null,
          null);
    } else if (id == GoalLoader) {
      final String[] projection = new String[]{
          "goal"
      };

      // Matches type 0 activities at or before the page date's start millis. Sorting by descending
      // timestamp with LIMIT 1 keeps only the latest matching goal.
      String where = "idealized_timestamp <= ? AND type = ? ";

      Time endTime = new Time(date);
      TimeUtils.setToEndOfDay(endTime);
      String[] args2 = new String[]{Long.toString(date.toMillis(true)),
          Integer.toString(0)};

      // The LIMIT clause is carried in the sort string because CursorLoader takes no separate
      // limit argument.
      final String sort = "idealized_timestamp DESC LIMIT 1";
      loader = new CursorLoader(getActivity(), ActivityContract.ACTIVITIES_URI, projection, where, args2, sort);
    }
    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    if (loader.getId() == SummaryLoader) {

      if (header != null) {
        // The day is taken from the header's current page, not from the loader's arguments.
        int index = header.getCurrentPage();

        final long todayMillis = TimeUtils.utcDaysAgo((pagerAdapter.getCount() - 1) - index).toMillis(false);
        // Stats are filled in only when the page day lies between the latest-data time and the
        // sync time; any other day shows unknown.
        if (todayMillis >= getLatestDataMillis() && todayMillis <= getSyncMillis()) {
          // A day inside the range with no row shows the empty state rather than unknown.
          if (cursor.moveToFirst()) {

            // Make numbers look pretty by adding separators
            String fuel = formatNumber(cursor.getInt(1));
            String calories = formatNumber(cursor.getInt(2));
            String steps = formatNumber(cursor.getInt(3));
            String stars = formatNumber(cursor.getInt(4));

            header.setFuelScore(fuel);
            header.setStats(calories, steps, stars);
          } else {
            header.showEmpty();
          }
        } else {
          // No data available yet
          header.showUnknown();
        }
      } else {
        Logger.warn(TAG, "Could not find summary views");
      }

      // Collect the fuel counts for graph
    } else if (loader.getId() == FuelLoader) {
      collectHourlyFuel(cursor);

      int index = header.getCurrentPage();
      Time todayStart = TimeUtils.utcDaysAgo((pagerAdapter.getCount() - 1) - index);
      Time todayEnd = new Time(todayStart);
      TimeUtils.setToEndOfDay(todayEnd);
      long todayStartMillis = todayStart.toMillis(true);
      long todayEndMillis = todayEnd.toMillis(true);
      // Buckets the cursor in one-minute (60000 ms) slots from the start to the end of the page
      // day; updateGoalHit walks these counts in order.
      fuelData = new BucketedCounts(cursor, "fuel",
          "idealized_timestamp",
          todayStartMillis,
          todayEndMillis,
          todayEndMillis,
          60000L);

      // If the goal has not arrived yet, this call does nothing, and the goal loader calls
      // updateGoalHit again when it finishes.
      updateGoalHit();

    } else if (loader.getId() == GoalLoader) {
      // An empty goal result leaves goalValue at 0, which keeps updateGoalHit inactive.
      if (cursor != null && cursor.moveToFirst()) {
        goalValue = cursor.getInt(cursor.getColumnIndex("goal"));
        updateGoalHit();
      }
    }
  }

  /**
   * Extract the fuel values from the specified cursor, bucket by hour and feed the results to the {@link #segmentView}.
   *
   * @param cursor Containing per-minute fuel values for a single day
   */
  private void collectHourlyFuel(Cursor cursor) {
    if (cursor == null || !cursor.moveToFirst()) {
      // No data to load into the view
      return;
    }

    int fuelIndex = cursor.getColumnIndex("fuel");
    int timestampIndex = cursor.getColumnIndex("idealized_timestamp");

    // Timestamps are read in UTC, and the hour (0 to 23) picks the bin. For example, a row at
    // 13:45 UTC adds its fuel to hourlyFuel[13].
    int hourlyFuel[] = new int[24];
    Time time = new Time(Time.TIMEZONE_UTC);
    do {

      // Collect values into bins for each hour
      time.set(cursor.getLong(timestampIndex));
      int fuel = cursor.getInt(fuelIndex);
      hourlyFuel[time.hour] += fuel;
    } while (cursor.moveToNext());

    updateSegments(hourlyFuel);
  }

  private void updateGoalHit() {
    // Acts only after both loaders have delivered; a goal of 0 or less counts as not set.
    if (fuelData != null && goalValue > 0) {

      int index = header.getCurrentPage();

      final long pageMillis = TimeUtils.utcDaysAgo((pagerAdapter.getCount() - 1) - index).toMillis(false);

      // Pages later than the sync time get no goal display at all.
      if (pageMillis > getSyncMillis()) {
        return;
      }

      String goalTime = getResources().getString(R.string.unknown);
      int sum = 0;
      Time time = new Time(Time.TIMEZONE_UTC);
      // Adds up the minute buckets in time order until the running sum reaches the goal; the start
      // of that bucket becomes the goal-hit time.
      for (int i = 0; i < fuelData.counts.length; i++) {
        sum += fuelData.counts[i];

        if (sum >= goalValue) {
          time.set(fuelData.bucketStarts[i]);
          // Integer division rounds down to the quarter hour, e.g. minute 37 becomes 37 / 15 = 2,
          // then 2 × 15 = 30.
          time.minute = (time.minute / 15) * 15;
          goalTime = time.format(getString(R.string.activity_day_feed_time_format));
          break;
        }
      }

      if (header != null) {
        // If the goal was never reached, progress is shown as a fraction, e.g. 300 of 500 gives
        // 0.6; otherwise the hit time is shown.
        if (sum < goalValue) {
          header.setGoalHit((float) sum / (float) goalValue);
        } else {
          header.setGoalHit(goalTime);
        }
      }
      // Clearing after each display means the next update needs fresh data from both loaders.
      resetGoalState();
    }
  }

  private void resetGoalState() {
    fuelData = null;
    goalValue = 0;
  }

  private String formatNumber(int number) {
    // Locale separators are applied only at or above a threshold taken from resources; smaller
    // numbers use plain Integer.toString.
    if (number >= getResources().getInteger(R.integer.activity_min_number_to_put_comma)) {
      return NumberFormat.getNumberInstance(Locale.getDefault()).format(number);
    } else {
      return Integer.toString(number);
    }
  }

  private void updateSegments(int[] hourlyFuel) {
    // i / 6 maps hours 0–5, 6–11, 12–17 and 18–23 to segments 0–3, e.g. hour 14 goes to segment 2.
    int segmentSum[] = new int[4];
    int highestFuel = 0;
    int highestFuelHour = 0;

    // Reduce 24 hours of data into four segments
    for (int i = 0; i < 24; i++) {
      segmentSum[i / 6] += hourlyFuel[i];
      // The strict > keeps the earliest hour when two hours tie for the peak.
      if (hourlyFuel[i] > highestFuel) {
        highestFuel = hourlyFuel[i];
        highestFuelHour = i;
      }
    }

    segmentView.setFuelValues(segmentSum[0], segmentSum[1], segmentSum[2], segmentSum[3]);

    // Note that peak values may be zero.
    if (highestFuel > 0) {
      segmentView.setPeakHour(highestFuelHour, highestFuel);
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Unused
  }

  @Override
  public void updateRange(Time min, Time max) {
    super.updateRange(min, max);

    // Set position of header indicator
    if (header != null) {
      // The page index is the day offset from minTime, which matches the oldest-first page order.
      int page = daysBetween(minTime, selectedTime);
      header.setCurrentPage(page);
    }
  }

  @Override
  public void refresh() {
    // maxTime is set to today, so a day that passes while the fragment is paused adds a page.
    maxTime = TimeUtils.todayUtcStart();
    TimeUtils.setAllDay(maxTime);

    // Reset adapter contents if needed
    int days = daysBetween(minTime, maxTime) + 1;
    // The adapter is resized and reattached to the header only when the day count has changed.
    if (days != pagerAdapter.getCount()) {
      pagerAdapter.setCount(days);
      header.setPagerAdapter(pagerAdapter, this);
    }

    // Show the right page
    int page = daysBetween(minTime, selectedTime);
    header.setCurrentPage(page);

    if (page == 0) {
      onPageSelected(0); // Update text and load data
    }
  }

}
