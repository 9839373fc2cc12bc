/*
 * Shows a statistics panel for today and the current week; tapping the root layout hands off to
 * FinishClickListener. Four cursor loaders started in onCreate feed it. Loader 0 reads today's
 * per-minute fuel to produce active and intense minutes and comparisons with the weekday and
 * community averages. Loader 1 reads the week's daily fuel to produce the daily average and
 * fuelData, and loader 2 reads the week's type 0 goals into goalData. Loader 3 reads the latest
 * device sync time as the graph cutoff. Both loaders 1 and 2 call updateGoalsHit, which shows a
 * count only once both fuelData and goalData are set.
 */
package com.jalsalix.fb.activity;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;
import com.jalsalix.fb.ui.BlurHelper;
import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.data.BucketedCounts;
import com.jalsalix.fuel.data.DeviceTable;
import com.jalsalix.fuel.data.FuelContract;
import com.jalsalix.profile.data.ProfileStore;

import galralio.Logger;
import galralio.TimeUtils;

import java.text.NumberFormat;
import java.util.Locale;

public class StatisticsActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

  private static final String TAG = StatisticsActivity.class.getSimpleName();

  /**
   * Both counts are reset and recounted each time loader 0 delivers.
   */
  private int activeCount = 0;
  private int intenseCount = 0;
  private TextView activeMinutesText;
  private TextView intenseMinutesText;
  private ImageView ringMeter;
  private ImageView compareWeekdayArrow;
  private TextView rightNowText;
  private TextView compareWeekdayText;
  private TextView goalsHitText;
  private TextView dailyAverageText;
  private ImageView communityArrow;
  private TextView communityAverageText;
  private TextView communityDetailsText;
  private ViewPager graphPager;
  private PickleViewPagerAdapter graphAdapter;
  /**
   * goalData and fuelData come from loaders 2 and 1, which finish in any order; onLoaderReset
   * clears them.
   */
  private BucketedCounts goalData;
  private BucketedCounts fuelData;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.statistics_activity);

    ((RelativeLayout) findViewById(R.id.statistics_layout)).setOnClickListener(new FinishClickListener(this));

    activeMinutesText = (TextView) findViewById(R.id.statistics_active_minutes_value);
    intenseMinutesText = (TextView) findViewById(R.id.statistics_intense_minutes_value);

    TextView statisticsStreak = (TextView) findViewById(R.id.statistics_streak);

    // A current streak of 3 or more shows the count; anything lower shows the no-streak message at
    // a smaller text size.
    if (ProfileStore.getCurrentStreak(this) >= 3) {
      statisticsStreak.setText(getString(R.string.statistics_streak, ProfileStore.getCurrentStreak(this)));
    } else {
      statisticsStreak.setText(getString(R.string.statistics_no_streak));
      // smaller text size for the no-streak message
      statisticsStreak.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.statistics_no_streak_text_size));
    }

    ringMeter = (ImageView) findViewById(R.id.statistics_ring_meter);

    compareWeekdayArrow = (ImageView) findViewById(R.id.compare_avg_weekday_arrow);
    compareWeekdayText = (TextView) findViewById(R.id.statistics_compare_avg_weekday);

    rightNowText = (TextView) findViewById(R.id.statistics_right_now_you);

    communityArrow = (ImageView) findViewById(R.id.compare_community_arrow);
    communityAverageText = (TextView) findViewById(R.id.community_average_fuel);
    communityDetailsText = (TextView) findViewById(R.id.community_details);

    goalsHitText = (TextView) findViewById(R.id.statistics_goals_hit);
    dailyAverageText = (TextView) findViewById(R.id.statistics_daily_average);

    graphAdapter = new PickleViewPagerAdapter(this, getLoaderManager(), 1, 0, 3);
    graphPager = (ViewPager) findViewById(R.id.activity_graph_pager);
    graphPager.setAdapter(graphAdapter);

    // Loader IDs 0 to 3 select the branches in onCreateLoader and onLoadFinished; initLoader
    // reuses a loader that already exists under the same ID.
    getLoaderManager().initLoader(0, null, this);
    getLoaderManager().initLoader(1, null, this);
    getLoaderManager().initLoader(2, null, this);
    getLoaderManager().initLoader(3, null, this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The ring meter image is replaced only when the blur helper returns a drawable; a null result
    // keeps the image set by the layout.
    BlurHelper blurHelper = BlurHelper.getInstance(getApplicationContext());
    BitmapDrawable blurredDrawable = blurHelper.blur();
    if (blurredDrawable != null) {
      ringMeter.setImageDrawable(blurredDrawable);
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(final int i, Bundle bundle) {
    final Time today = TimeUtils.todayUtcStart();
    final Time now = TimeUtils.endOfToday();
    CursorLoader cursorLoader = null;

    if (i == 0) {

      // Per-minute (60000 ms) fuel samples from the start of today to the end of today.
      cursorLoader = new CursorLoader(this,
          FuelContract.aggregateSampleUri(today.toMillis(true),
              now.toMillis(true),
              60000L),
          new String[]{
              "fuel",
              "idealized_timestamp"
          },
          null,
          null,
          null);

    } else if (i == 1) {

      // utcWeeksAgo(0) serves as the current week's start for loaders 1 and 2.
      Time weekStart = TimeUtils.utcWeeksAgo(0);


      // Daily (86400000 ms) fuel for that week, in ascending timestamp order so rows run oldest
      // first.
      cursorLoader = new CursorLoader(this,
          FuelContract.aggregateWeekIdUri(weekStart.year,
              weekStart.month,
              weekStart.monthDay,
              86400000L),
          new String[]{
              "idealized_timestamp",
              "fuel",
          },
          null,
          null,
          "idealized_timestamp ASC");

    } else if (i == 2) {

      Time nowTime = TimeUtils.utcWeeksAgo(0);

      final String[] projection = new String[]{
          "idealized_timestamp",
          "goal"
      };

      // Type 0 activities whose timestamp falls between the week start and the week end,
      // inclusive.
      String where = "idealized_timestamp BETWEEN ? AND ? AND type = ? ";

      Time endTime = new Time(nowTime);
      TimeUtils.endOfWeek(endTime);

      String[] args = new String[]{Long.toString(nowTime.toMillis(true)),
          Long.toString(endTime.toMillis(true)),
          Integer.toString(0)};

      final String sort = "idealized_timestamp ASC";
      cursorLoader = new CursorLoader(this, ActivityContract.ACTIVITIES_URI, projection, where, args, sort);

    } else if (i == 3) {
      // Sorting by sync time descending with LIMIT 1 returns only the most recent sync across all
      // device rows.
      cursorLoader = new CursorLoader(this, DeviceTable.devicesUri,
          new String[]{
              "last_sync_idealized_millis"
          },
          null,
          null,
          "last_sync_idealized_millis DESC LIMIT 1");
    }

    return cursorLoader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    Resources resources = getResources();

    if (loader.getId() == 0) {

      int totalFuel = 0;
      activeCount = 0;
      intenseCount = 0;
      try {
        // moveToNext from the initial position visits every row. The finally block returns the
        // cursor to -1, so another reader that starts with moveToNext sees every row again.
        while (cursor.moveToNext()) {

          int fuel = cursor.getInt(cursor.getColumnIndex("fuel"));
          totalFuel += fuel;
          // minutes with 12 to 21 fuel count as active, from 22 on as intense
          if (fuel >= 12 && fuel < 22) {
            activeCount++;
          } else if (fuel >= 22) {
            intenseCount++;
          }
        }
      } catch (Exception e) {
        // On a cursor error the counts keep whatever was reached before the failure and are still
        // displayed.
        Logger.error(TAG, "Cursor exception " + e);
      } finally {
        cursor.moveToPosition(-1);
      }

      activeMinutesText.setText(Integer.toString(activeCount));
      intenseMinutesText.setText(Integer.toString(intenseCount));

      int dayFuel = 0;
      int dayOfWeek = TimeUtils.todayUtcStart().weekDay;
      String weekDayName = "";
      // The profile_weekdays array is read Monday first: Monday maps to index 0 and Sunday to
      // index 6.
      String[] daysOfWeekArray = resources.getStringArray(R.array.profile_weekdays);

      switch (dayOfWeek) {
        case Time.SUNDAY:
          dayFuel = ProfileStore.getLifetimeAvgSundayFuel(this);
          weekDayName = daysOfWeekArray[6];
          break;
        case Time.MONDAY:
          dayFuel = ProfileStore.getLifetimeAvgMondayFuel(this);
          weekDayName = daysOfWeekArray[0];
          break;
        case Time.TUESDAY:
          dayFuel = ProfileStore.getLifetimeAvgTuesdayFuel(this);
          weekDayName = daysOfWeekArray[1];
          break;
        case Time.WEDNESDAY:
          dayFuel = ProfileStore.getLifetimeAvgWednesdayFuel(this);
          weekDayName = daysOfWeekArray[2];
          break;
        case Time.THURSDAY:
          dayFuel = ProfileStore.getLifetimeAvgThursdayFuel(this);
          weekDayName = daysOfWeekArray[3];
          break;
        case Time.FRIDAY:
          dayFuel = ProfileStore.getLifetimeAvgFridayFuel(this);
          weekDayName = daysOfWeekArray[4];
          break;
        case Time.SATURDAY:
          dayFuel = ProfileStore.getLifetimeAvgSaturdayFuel(this);
          weekDayName = daysOfWeekArray[5];
          break;
      }

      // Compares today's total with the lifetime average for the same weekday, and a tie counts as
      // ahead. For example, 900 against 1000 gives -100, shown as 100 behind with the down arrow.
      int diffFromDayAverage = totalFuel - dayFuel;
      if (diffFromDayAverage >= 0) {
        compareWeekdayArrow.setImageDrawable(resources.getDrawable(R.drawable.statistics_up_arrow));
        compareWeekdayText.setText(String.format(resources.getString(R.string.statistics_your_comparison_ahead), Math.abs(diffFromDayAverage)));
      } else {
        compareWeekdayArrow.setImageDrawable(resources.getDrawable(R.drawable.statistics_down_arrow));
        compareWeekdayText.setText(String.format(resources.getString(R.string.statistics_your_comparison_behind), Math.abs(diffFromDayAverage)));
      }

      rightNowText.setText(String.format(resources.getString(R.string.statistics_right_now_week_day, weekDayName)));

      // Same comparison against the community average, with Math.abs used so the text always shows
      // a positive amount.
      int diffFromCommunityAverage = totalFuel - ProfileStore.getCommunityAverageFuel(this);
      if (diffFromCommunityAverage >= 0) {
        communityArrow.setImageDrawable(resources.getDrawable(R.drawable.statistics_up_arrow));
        communityAverageText.setText(String.format(resources.getString(R.string.statistics_your_comparison_ahead), Math.abs(diffFromCommunityAverage)));
      } else {
        communityArrow.setImageDrawable(resources.getDrawable(R.drawable.statistics_down_arrow));
        communityAverageText.setText(String.format(resources.getString(R.string.statistics_your_comparison_behind), Math.abs(diffFromCommunityAverage)));
      }

      String gender = "";
      // Codes f and m choose a label; any other value leaves it empty, so only the age range
      // follows.
      if (ProfileStore.getGender(this).equals("f")) {
        gender = resources.getString(R.string.statistics_female);
      } else if (ProfileStore.getGender(this).equals("m")) {
        gender = resources.getString(R.string.statistics_male);
      }

      gender += " " + ProfileStore.getCommunityAgeRange(this);
      communityDetailsText.setText(String.format(resources.getString(R.string.statistics_right_now_community, gender)));
    } else if (loader.getId() == 1) {

      // Here todayStart holds the week start from utcWeeksAgo(0), and todayEnd holds the week end.
      Time todayStart = TimeUtils.utcWeeksAgo(0);
      Time todayEnd = new Time(todayStart);
      TimeUtils.endOfWeek(todayEnd);
      final long todayStartMillis = todayStart.toMillis(true);

      try {
        // With no rows, seven zero slots are built from the week start, and slots starting after
        // the end of today are set to -1.
        if (cursor == null || !cursor.moveToFirst()) {

          // No data: build empty values for the week
          int[] fuel = new int[7];
          long[] millis = buildTimestamps(7, todayStartMillis);

          markFutureSlots(fuel, millis); // after computing the timestamps, we can mark unknown slots

        } else {
          // we found data
          long to = todayEnd.toMillis(true);
          // Fuel is first bucketed into six-hour (21600000 ms) slots across the week, then
          // rebucketed into daily (86400000 ms) counts for fuelData.
          BucketedCounts sixHour = new BucketedCounts(cursor, "fuel",
              "idealized_timestamp", todayStartMillis,
              to, to, 21600000L);
          fuelData = new BucketedCounts(sixHour, 86400000L);

          updateGoalsHit();

          Time dayEnd = TimeUtils.endOfToday();
          // This range ends at the end of today rather than the end of the week, so days after
          // today fall outside the buckets that are averaged.
          BucketedCounts averageFuel = new BucketedCounts(cursor, "fuel",
              "idealized_timestamp", todayStartMillis, dayEnd.toMillis(true),
              dayEnd.toMillis(true), 86400000L);
          int dailyAverage = averageFuel.getAverage(86400000L);

          String dailyAverageString = formatNumber(dailyAverage);
          dailyAverageText.setText(String.format(resources.getString(R.string.statistics_daily_avg), dailyAverageString));

        }
      } catch (Exception e) {
        Logger.error(TAG, "Cursor exception " + e);
      } finally {
        if (cursor != null)
          cursor.moveToPosition(-1);
      }

    } else if (loader.getId() == 2) {

      Time todayStart = TimeUtils.utcWeeksAgo(0);
      Time todayEnd = new Time(todayStart);
      TimeUtils.endOfWeek(todayEnd);

      final long todayStartMillis = todayStart.toMillis(true);
      final long todayEndMillis = todayEnd.toMillis(true);

      try {
        // Goals are bucketed per day only when rows exist and the week range is not reversed.
        if (cursor != null && cursor.moveToFirst() && todayStartMillis <= todayEndMillis) {

          goalData = new BucketedCounts(cursor, "goal",
              "idealized_timestamp",
              todayStartMillis,
              todayEndMillis,
              todayEndMillis,
              86400000L);

          GoalStats.fillGoals(getContentResolver(), goalData.counts, goalData.bucketStarts[0]);
          updateGoalsHit();
        }

      } catch (Exception e) {
        Logger.error(TAG, "Cursor exception " + e);
      } finally {
        if (cursor != null)
          cursor.moveToPosition(-1);
      }

    } else if (loader.getId() == 3) {
      if (cursor != null && cursor.moveToFirst()) {
        // The sync time is read as a string and parsed; Long.parseLong throws
        // NumberFormatException on a non-numeric value.
        int lastSyncIndex = cursor.getColumnIndex("last_sync_idealized_millis");
        String lastSyncMillis = cursor.getString(lastSyncIndex);
        long lastSyncTime = Long.parseLong(lastSyncMillis);
        graphAdapter.setCutoffMillis(lastSyncTime);
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // With both cleared, a later updateGoalsHit call shows "-".
    goalData = null;
    fuelData = null;
  }

  private void updateGoalsHit() {
    if (goalData != null && fuelData != null) {
      GoalStats.fillGoals(getContentResolver(), goalData.counts, goalData.bucketStarts[0]);

      int goalsHitInt = GoalStats.countGoalsMet(fuelData, goalData);
      int weekDay = TimeUtils.todayUtcStart().weekDay;
      // Sunday is 0 in Time but falls last in this Monday-first count, so it becomes 7. The
      // denominator is therefore the number of days so far this week, e.g. Wednesday (3).
      if (weekDay == Time.SUNDAY) {
        weekDay = 7;
      }
      // For example, 2 goals met on a Wednesday gives "2/3".
      String goalsHit = String.valueOf(goalsHitInt) + "/" + weekDay;

      goalsHitText.setText(String.format(getResources().getString(R.string.statistics_goals_hit), goalsHit));
    } else {
      goalsHitText.setText(String.format(getResources().getString(R.string.statistics_goals_hit), "-"));
    }
  }

  private long[] buildTimestamps(int numDays, long todayStart) {
    long[] millis = new long[numDays];
    for (int i = 0; i < millis.length; i++) {
      // Slot i starts i whole days after todayStart, e.g. i = 2 gives todayStart + 172800000.
      millis[i] = (86400000L * i) + todayStart;
    }
    return millis;
  }

  private void markFutureSlots(int[] fuel, long[] millis) {
    // Walks backwards from the last slot, marking -1 while the slot starts after the end of today.
    // It stops at the first slot that is not in the future, so earlier slots keep their values.
    int i = fuel.length - 1;
    Time now = TimeUtils.endOfToday();
    while (i >= 0 && millis[i] > now.toMillis(true)) {
      fuel[i--] = -1;
    }
  }

  private String formatNumber(int number) {
    // Locale separators are applied only at or above the resource threshold; below it, plain
    // digits are used.
    if (number >= getResources().getInteger(R.integer.activity_min_number_to_put_comma)) {
      return NumberFormat.getNumberInstance(Locale.getDefault()).format(number);
    } else {
      return Integer.toString(number);
    }
  }
}
