/*
 * Feeds a ViewPager with one chart page per week or month, counted backwards from the rightmost
 * page, and fills each page's PickleView from content-provider queries run through the
 * LoaderManager. instantiateItem inflates or reuses a page, stores it in viewsByPosition and
 * restarts loaders whose ids pack a loader type and the page position. onCreateLoader turns that
 * id back into a date range and query. bindCursor looks the page up again by position, buckets the
 * returned rows per day and pushes bar and goal data into the view. destroyItem drops the page's
 * loaders and keeps one view for reuse, and days after cutoffMillis get -1 bars and the goal from
 * GoalChanges.getYesterdayGoal.
 */
package com.jalsalix.fb.activity;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalsalix.fb.R;
import com.jalsalix.fb.activity.view.PickleView;
import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.data.BucketedCounts;
import com.jalsalix.fuel.data.FuelContract;
import com.jalsalix.fuel.data.GoalChanges;

import galralio.Logger;
import galralio.TimeUtils;

import java.util.Arrays;

/**
 * Pager adapter that inflates a Pickle View per page and loads its fuel and
 * goal data through loaders. Recycles one removed page view.
 */
public class PickleViewPagerAdapter extends PagerAdapter implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = PickleViewPagerAdapter.class.getSimpleName();
    /**
     * Month days that get an axis label; bindCursor stores each at index day-1, so the label 7
     * sits under the seventh bar.
     */
    private static final int STEP_DAYS[] = {1, 7, 14, 21, 28};

    /**
     * Live page views keyed by adapter position; bindCursor finds a page only through this map, so
     * a missing entry means the page is gone.
     */
    private final SparseArray<View> viewsByPosition;
    private final Context context;
    private final LayoutInflater inflater;
    private final LoaderManager loaderManager;
    /**
     * Set only on freshly inflated views; a reused pendingView keeps whatever listener it got when
     * it was first inflated.
     */
    private PickleView.OnBarClickListener clickListener;

    // By default this is set to week mode (1 = week, 2 = month, 3 = statistics)
    private int mode = 1;

    // Removed page view kept for reuse by the next instantiated page
    private View pendingView = null;

    // Pages start on the far right and count to the left
    private int pageCount;

    // Values for days after this time are blanked out
    private long cutoffMillis = 0;

    /**
     * Week and statistics bars take these labels index by index, one per day.
     */
    private String[] dayLabels = null;

    public PickleViewPagerAdapter(Context context, LoaderManager loaderManager, int pageCount, int offscreenCount, int mode) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.loaderManager = loaderManager;
        this.mode = mode;

        // The capacity is only a starting size; the SparseArray grows if more pages are live.
        this.viewsByPosition = new SparseArray<View>(offscreenCount + 1);

        this.pageCount = pageCount;

        this.dayLabels = context.getResources().getStringArray(R.array.activity_label_week);
    }

    public void setClickListener(PickleView.OnBarClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setCutoffMillis(long cutoffMillis) {
        this.cutoffMillis = cutoffMillis;
    }

    /**
     * Turns a pager position into how many weeks or months back the page lies: with 10 pages,
     * position 9 gives 0, the current period, and position 0 gives 9.
     */
    public int mirrorPosition(int position) {
        return getCount() - position - 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Returns null when the page is not live or its layout has no pickle_view.
     */
    PickleView findPickleView(int position) {
        View view = viewsByPosition.get(position);

        if (view != null) {
            PickleView pickleView = (PickleView)view.findViewById(R.id.pickle_view);
            if (pickleView != null)
                return pickleView;
        }
        return null;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        View pickleWeekView = null;

        // Create the Pickle View...
        if (pendingView != null) {
            // The reused view skips inflation and listener setup; destroyItem has already reset
            // its PickleView.
            pickleWeekView = pendingView;
            pendingView = null;
        } else {
            switch( mode ) {
            case 1: // week
                pickleWeekView = inflater.inflate(R.layout.activity_pickle_week_fragment, container, false);
                break;
            case 2: // month
                pickleWeekView = inflater.inflate(R.layout.activity_pickle_month_fragment, container, false);
                break;
            case 3: // statistics
                pickleWeekView = inflater.inflate(R.layout.activity_pickle_statistics_fragment, container, false);
                break;
            }

            if (clickListener != null && pickleWeekView != null) {
                PickleView pickleView = (PickleView)pickleWeekView.findViewById(R.id.pickle_view);
                if (pickleView != null) {
                    pickleView.setPickleClickListener(clickListener);
                }
            }
        }
        pickleWeekView.setVisibility(View.VISIBLE);

        // Connect Loader Manager to query week/month data
        if (mode == 2) {
            // Month pages need one loader only, because its query returns the goal and fuel
            // columns together.
            int loaderId = packLoaderId(16777216, position);
            // restartLoader drops any loader already running under this id and starts a new query
            // for the page.
            loaderManager.restartLoader(loaderId, null, this);
        }
        else if (mode == 1 || mode == 3) {
            // Week and statistics pages run two loaders per position: type 16777216 for daily fuel
            // and 33554432 for goals, told apart later by unpackLoaderType.
            int loaderId = packLoaderId(16777216, position);
            loaderManager.restartLoader(loaderId, null, this);

            // Loader used to load Goal Data
            loaderId = packLoaderId(33554432, position);
            loaderManager.restartLoader(loaderId, null, this);
        }

        container.addView(pickleWeekView);
        // Results are bound only to positions stored here; anything arriving for an unstored
        // position is dropped in bindCursor.
        viewsByPosition.put(position, pickleWeekView);
        return pickleWeekView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Remove from Container
        container.removeView((View)object);
        viewsByPosition.delete(position);

        // Remove Loaders
        if (mode == 2) {
            // The ids destroyed here match the ones instantiateItem started for the same mode and
            // position.
            loaderManager.destroyLoader(packLoaderId(16777216, position));
        }
        else if (mode == 1 || mode == 3) {
            loaderManager.destroyLoader(packLoaderId(16777216, position));
            loaderManager.destroyLoader(packLoaderId(33554432, position));
        }

        // Only one removed view is kept and later ones are dropped; its PickleView is reset so the
        // previous page's data does not show on the page that reuses it.
        if (pendingView == null) {
            pendingView = (View)object;
            ((PickleView)pendingView.findViewById(R.id.pickle_view)).reset();
        }
    }

    @Override
    public int getItemPosition(Object o) {
        // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged, so
        // all pages are destroyed and instantiated again, which reruns their loaders with the new
        // count or cutoff.
        return POSITION_NONE;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Position and type both come back from the loader id, so no Bundle arguments are needed.
        int position = unpackPosition(loaderId);
        int loaderType = unpackLoaderType(loaderId);

        if( mode == 2 ) {
            if (loaderType == 16777216) {
                // Start of the month mirrorPosition(position) months back; the query runs from the
                // day before it to one day past the time TimeUtils.endOfMonth gives.
                Time startTime = TimeUtils.utcMonthsAgo( mirrorPosition(position) );
                Time endTime = new Time(startTime);
                TimeUtils.endOfMonth( endTime );

                // Pad the range by a day on each side of the month.
                startTime.monthDay += -1;
                // normalize(true) rolls an out-of-range monthDay into the neighbouring month, so
                // day 0 becomes the last day of the month before.
                startTime.normalize(true);

                endTime.monthDay += 1;
                endTime.normalize(true);

                // Both bounds are inclusive, and type is matched against 0.
                String queryArgs[] = {Long.toString(startTime.toMillis(false)),
                        Long.toString(endTime.toMillis(false)), Integer.toString(0)};
                String sortOrder = "idealized_timestamp ASC";

                return new CursorLoader(context, ActivityContract.ACTIVITIES_URI,
                                        new String[] {
                                            "idealized_timestamp",
                                            "goal",
                                            "fuel"
                                        },
                                        "idealized_timestamp >= ? AND idealized_timestamp <= ? AND type = ?",
                                        queryArgs, sortOrder);
            }
        }
        else if (mode == 1 || mode == 3) {
            // Start of the week mirrorPosition(position) weeks back; the goal branch below moves
            // this same object back a day.
            Time time = TimeUtils.utcWeeksAgo(mirrorPosition(position));

            if (loaderType == 16777216) {
                // Fuel comes from an aggregate week URI built from the week start's date with a
                // bucket size of 86400000 ms, one day, so no selection is given.
                Uri weekUri = FuelContract.aggregateWeekIdUri(time.year, time.month, time.monthDay, 86400000L);
                return new CursorLoader(context, weekUri, new String[] {
                                                    "idealized_timestamp",
                                                    "fuel"}, null, null,
                                                    "idealized_timestamp ASC");
            }
            else if (loaderType == 33554432) {
                // Despite its name, startTime becomes the upper bound at end of week plus a day,
                // while time is moved back a day to become the lower bound.
                Time startTime = new Time(time);
                TimeUtils.endOfWeek(startTime);

                // Pad the range by a day on each side of the week (9 days).
                startTime.monthDay++;
                startTime.normalize(true);

                time.monthDay--;
                time.normalize(true);

                String queryArgs[] = {Long.toString(time.toMillis(false)),
                        Long.toString(startTime.toMillis(false)), Integer.toString(0)};
                String sortOrder = "idealized_timestamp ASC";

                return new CursorLoader(context, ActivityContract.ACTIVITIES_URI,
                                        new String[] {
                                            "idealized_timestamp",
                                            "goal"
                                        },
                                        "idealized_timestamp >= ? AND idealized_timestamp <= ? AND type = ? ",
                                        queryArgs, sortOrder);
            }
        }
        // Any loader type that the current mode does not handle gets null.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        bindCursor(loader, cursor);
    }

    public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
        // The loader id must have been built by packLoaderId for position and type to come back
        // out.
        int position = unpackPosition(loader.getId());
        int loaderType = unpackLoaderType(loader.getId());

        View view = this.viewsByPosition.get(position);
        if (view == null) {
            // We can use this indication to not update the UI
            Logger.warn(TAG, "Received data for a view no longer live. Position: " + Integer.toString(position));
            // Destroying the loader stops further results for a page that has been removed.
            this.loaderManager.destroyLoader(loader.getId());
        } else {
            PickleView pickleView = (PickleView)(view.findViewById(R.id.pickle_view));
            if (pickleView != null) {
                // Read once per result and passed to every goal setter below as todayGoal.
                int todayGoal = GoalChanges.getYesterdayGoal(this.context.getContentResolver());

                if (mode == 2) {
                    if (loaderType == 16777216) {
                        Time startTime = TimeUtils.utcMonthsAgo( mirrorPosition(position) );

                        Time endTime = new Time(startTime);
                        TimeUtils.endOfMonth( endTime );
                        endTime.monthDay += 1;
                        endTime.normalize(true);

                        // Pad the range by a day on each side of the month.
                        startTime.monthDay += -1;
                        startTime.normalize(true);

                        long startMillis = startTime.toMillis(true);
                        long endMillis = endTime.toMillis(true);

                        // Step Label
                        SparseArray<String> weeks = new SparseArray<String>();
                        // Maps indexes 0, 6, 13, 20 and 27 to the labels 1, 7, 14, 21 and 28.
                        for( int stepDay : STEP_DAYS ) {
                            weeks.put(stepDay - 1, Integer.toString(stepDay));
                        }

                        // Fill in goal data
                        if (cursor != null && cursor.moveToFirst() ) {
                            // One cursor feeds two bucketings, first by goal and then by fuel,
                            // both over the padded month with one-day buckets.
                            BucketedCounts plotters = new BucketedCounts(
                                    cursor,
                                    "goal",
                                    "idealized_timestamp",
                                    startMillis, endMillis, endMillis, 86400000L);

                            // Fill goals for the padded range, then use the current goal after the cutoff
                            GoalStats.fillGoals(context.getContentResolver(), plotters.counts, plotters.bucketStarts[0]);
                            // Runs after fillGoals so that its values win for days after
                            // cutoffMillis.
                            fillFutureGoals(plotters.counts, plotters.bucketStarts);

                            // Element 0 and the last element are the padding days and go in
                            // separately; the slice from 1 to length-1 is the month itself.
                            pickleView.setSecondaryGoalData(plotters.counts[0], todayGoal,
                                    Arrays.copyOfRange(plotters.counts, 1, plotters.counts.length-1),
                                    plotters.counts[plotters.counts.length-1] );


                            plotters = new BucketedCounts(
                                    cursor,
                                    "fuel",
                                    "idealized_timestamp",
                                    startMillis, endMillis, endMillis, 86400000L);

                            // Blank in values for all dates after the cutoff
                            blankFutureValues(plotters.counts, plotters.bucketStarts);

                            // Bars leave out both padding days; both slices end at
                            // counts.length-1, so bars and timestamps stay the same length.
                            pickleView.setSecondaryBarData(Arrays.copyOfRange(plotters.counts, 1, plotters.counts.length-1),
                                                           Arrays.copyOfRange(plotters.bucketStarts, 1, plotters.counts.length-1),
                                                           weeks);
                        } else {
                            // Days in this month plus the padding day on each side.
                            int daysInMonth = TimeUtils.utcMonthsAgo(mirrorPosition(position)).getActualMaximum(Time.MONTH_DAY) + 2;
                            // Without rows the page still gets one zeroed day per stamp; a 30-day
                            // month gives 32 stamps starting at the day before the month.
                            long[] dateStamps = buildTimestamps(daysInMonth, startMillis);

                            int[] dummyGoals = new int[dateStamps.length];
                            // Goals are still filled, so the goal line shows even with no activity
                            // rows.
                            GoalStats.fillGoals(context.getContentResolver(), dummyGoals, dateStamps[0]);
                            fillFutureGoals(dummyGoals, dateStamps);

                            pickleView.setSecondaryGoalData( dummyGoals[0], todayGoal,
                                    Arrays.copyOfRange(dummyGoals, 1, dummyGoals.length - 1), dummyGoals[dummyGoals.length-1] );

                            int dummyLoaderData[] = new int[dateStamps.length];
                            // Days up to the cutoff keep bars of 0, and days after it become -1.
                            blankFutureValues(dummyLoaderData, dateStamps);

                            pickleView.setSecondaryBarData(Arrays.copyOfRange(dummyLoaderData, 1, dummyLoaderData.length-1),
                                                           Arrays.copyOfRange(dateStamps, 1, dateStamps.length-1),
                                                           weeks);
                        }
                    }
                } else if (mode == 1 || mode == 3) {
                    // Start of the week
                    Time startTime = TimeUtils.utcWeeksAgo(mirrorPosition(position));

                    // End of the week
                    Time endTime = new Time(startTime);
                    TimeUtils.endOfWeek( endTime );

                    if (loaderType == 16777216) {
                        SparseArray<String> weeks = new SparseArray<String>();
                        // One label per bar, in the order the day labels are given.
                        for( int index=0; index<dayLabels.length; index++ ) {
                            weeks.put(index, dayLabels[index]);
                        }

                        long startMillis = startTime.toMillis(true);
                        if (cursor != null && cursor.moveToFirst() ) {
                            long endMillis = endTime.toMillis(true);
                            BucketedCounts plotters = new BucketedCounts(cursor,
                                    "fuel",
                                    "idealized_timestamp",
                                    startMillis, endMillis, endMillis, 86400000L);

                            // Blank in values for all dates after the cutoff
                            blankFutureValues(plotters.counts, plotters.bucketStarts);

                            pickleView.setBarData(plotters.counts, plotters.bucketStarts, weeks);
                        } else {
                            // With no rows, seven zero days from the week start, blanked after the
                            // cutoff.
                            int dummyLoaderData[] = new int[7];
                            long dateStamps[] = buildTimestamps( dummyLoaderData.length, startMillis );
                            blankFutureValues(dummyLoaderData, dateStamps);

                            pickleView.setBarData(dummyLoaderData, dateStamps, weeks);
                        }
                    } else if (loaderType == 33554432) {
                        // Pad the range by a day on each side of the week
                        startTime.monthDay += -1;
                        startTime.normalize(true);

                        long startMillis = startTime.toMillis(true);

                        endTime.monthDay += 1;
                        endTime.normalize(true);

                        long endMillis = endTime.toMillis(true);

                        if (cursor != null && cursor.moveToFirst() ) {
                            // Unlike the fuel bars, the goal data keeps its padding days, passing
                            // the first and last elements separately from the seven in between.
                            BucketedCounts plotters = new BucketedCounts(
                                    cursor,
                                    "goal",
                                    "idealized_timestamp",
                                    startMillis, endMillis, endMillis, 86400000L);

                            // Fill goals for the padded range, then use the current goal after the cutoff
                            GoalStats.fillGoals(context.getContentResolver(), plotters.counts, plotters.bucketStarts[0]);
                            fillFutureGoals(plotters.counts, plotters.bucketStarts);

                            pickleView.setGoalData( plotters.counts[0], todayGoal,
                                    Arrays.copyOfRange(plotters.counts, 1, plotters.counts.length - 1), plotters.counts[plotters.counts.length-1] );
                        } else {
                            // 9 days of goal data: the week plus a day on each side
                            long[] dateMillis = buildTimestamps( 9, startMillis );

                            int[] dummyLoaderData = new int[9];
                            // The same fillGoals then fillFutureGoals order as with rows, so days
                            // after the cutoff take the getYesterdayGoal value.
                            GoalStats.fillGoals(context.getContentResolver(), dummyLoaderData, dateMillis[0]);
                            fillFutureGoals(dummyLoaderData, dateMillis);

                            pickleView.setGoalData(dummyLoaderData[0], todayGoal,
                                    Arrays.copyOfRange(dummyLoaderData, 1, dummyLoaderData.length - 1), dummyLoaderData[dummyLoaderData.length-1] );
                        }
                    }
                }
            } else {
                Logger.warn(TAG, "Could not find Pickle View");
            }
        }
    }

    /**
     * Walks back from the last bucket and stops at the first timestamp not after cutoffMillis, so
     * timestamps must ascend; with stamps for days 0 to 6 and the cutoff inside day 3, indexes 6,
     * 5 and 4 become -1.
     */
    private void blankFutureValues(int data[], long timestamps[]) {
        // Blank in values for all dates after the cutoff date
        for( int index=data.length-1; index>=0 && timestamps[index] > cutoffMillis; index--) {
            data[index] = -1;
        }
    }

    /**
     * The same backward walk as blankFutureValues, but it writes the goal from
     * GoalChanges.getYesterdayGoal instead of -1.
     */
    private void fillFutureGoals(int data[], long timestamps[]) {
        int fillGoal = GoalChanges.getYesterdayGoal(this.context.getContentResolver());

        // Fill all values after the cutoff date
        for( int index=data.length-1; index>=0 && timestamps[index] > cutoffMillis; index--) {
            data[index] = fillGoal;
        }
    }

    /**
     * One stamp per day from startMillis; size 3 gives start, start+86400000 and start+172800000.
     */
    private long[] buildTimestamps(int size, long startMillis) {
        long dateStamps[] = new long[size];
        for( int index=0; index<dateStamps.length; index++ )
            dateStamps[index] = startMillis + (86400000L * index);

        return dateStamps;
    }

    /**
     * Empty, since the adapter keeps no field that refers to a cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    // Loader id: type in the high byte, page position in the low 24 bits
    int packLoaderId(int loaderType, int position) {
        // Type 33554432 (0x02000000) with position 5 gives 0x02000005; positions must fit in 24
        // bits, because higher bits are masked off and would share an id with a lower position.
        return (loaderType & 0xFF000000) | (position & 0x00FFFFFF);
    }

    int unpackPosition(int loaderId) {
        // For 0x02000005 this gives 5.
        return loaderId & 0x00FFFFFF;
    }

    int unpackLoaderType(int loaderId) {
        // Gives back the same constant passed to packLoaderId, since both type constants have bits
        // only in the high byte.
        return loaderId & 0xFF000000;
    }
}
