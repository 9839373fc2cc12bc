/*
 * Pages through a run of days in a ViewPager, one day per page, with the last position being
 * today. instantiateItem inflates or reuses a page, stores it in viewsByPosition and starts a
 * loader whose id is the page position. onCreateLoader turns that id into a day and queries its
 * aggregate fuel, and onLoadFinished hands the cursor to bindCursor, which finds the page by
 * loader id and fills its SeriesView and no-data text. destroyItem undoes those steps and keeps
 * the removed view for the next page, and the class also fades pages as they slide.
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
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalsalix.fb.R;
import com.jalsalix.fb.ui.SeriesView;
import com.jalsalix.fuel.data.BucketedCounts;
import com.jalsalix.fuel.data.FuelContract;

import galralio.Logger;
import galralio.TimeUtils;

/**
 * Serves up a stateful
 * view pager.
 */
public class CurvePagerAdapter
        extends PagerAdapter
        implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.PageTransformer {
    private static final String logTag = CurvePagerAdapter.class.getSimpleName();
    private final Context context;
    private final LayoutInflater inflater;
    private final LoaderManager loaderManager;
    /**
     * Live pages keyed by position, which is also the loader id; bindCursor treats a missing entry
     * as a result for a page that was already destroyed.
     */
    private final SparseArray<View> viewsByPosition;
    /**
     * Number of pages; position count - 1 is today, so changing it through setCount shifts which
     * day every position shows.
     */
    private int count;
    /**
     * Cut-off for the no-data text: only empty days whose start is at or before this time show it.
     */
    private long initialDateMillis;
    /**
     * At most one removed page, kept by destroyItem so the next instantiateItem can reuse it
     * instead of inflating a new one.
     */
    private View pendingView = null;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        bindCursor(loader, data);
    }

    public CurvePagerAdapter(Context context, LoaderManager manager, int count, int activeDays) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        loaderManager = manager;
        // Initial capacity only; the array grows if more positions are stored.
        viewsByPosition = new SparseArray(activeDays + 1);
        this.count = count;
    }

    public void setInitialDateMillis(long millis) {
        this.initialDateMillis = millis;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
    }

    @Override
    public boolean isViewFromObject(View view, Object item) {
        return view == item;
    }

    @Override
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager treat every page as gone on notifyDataSetChanged, so
        // all pages are rebuilt and reloaded, for example after setCount.
        return POSITION_NONE;
    }

    /**
     * Caches the view and issues a data-
     * load request.
     */
    @Override
    public Object instantiateItem(ViewGroup viewGroup, int i) {
        View v;
        if (pendingView != null) {
            v = pendingView;
            // Cleared so the same view is never added at two positions.
            pendingView = null;
        } else {
            v = inflater.inflate(R.layout.activity_curve_fragment, viewGroup, false);
        }
        viewGroup.addView(v);
        viewsByPosition.put(i, v);
        // initLoader reuses an existing loader with this id rather than starting a new query;
        // destroyItem destroys it, so a page that comes back gets a fresh load.
        loaderManager.initLoader(i, null, this);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int i, Object obj) {
        viewGroup.removeView((View) obj);
        // The chart data is cleared before the view is kept for reuse, so a recycled page never
        // shows the previous day while its new load runs.
        SeriesView curve = ((SeriesView) ((View) obj).findViewById(R.id.series_view));
        if (curve != null) {
            curve.setData(null, 0);
        }
        viewsByPosition.delete(i);
        this.loaderManager.destroyLoader(i);
        // Only one removed view is kept; while one is already pending, later ones are dropped.
        if (pendingView == null) {
            pendingView = (View) obj;
        }
    }

    @Override
    public void finishUpdate(ViewGroup viewGroup) {
        Logger.debug(logTag, "finishUpdate");
        super.finishUpdate(viewGroup);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Maps position to day: with count 7, id 6 is today (daysAgo 0) and id 0 is six days back.
        int daysAgo = getCount() - 1 - id;
        Time day = TimeUtils.todayUtcStart();
        // Going below the first of the month is allowed; normalize rolls the date back into the
        // previous month or year.
        day.monthDay -= daysAgo;
        day.normalize(true);
        // 1800000 ms is 30 minutes; bindCursor passes the same value to BucketedCounts.
        Uri uri = FuelContract.aggregateDateIdUri(day.year, day.month, day.monthDay, 1800000L);
        return new CursorLoader(context,
                uri,
                new String[]{
                        "idealized_timestamp",
                        "fuel"
                },
                null,
                null,
                null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Assigns the cursor data to the pages.
     */
    public void bindCursor(Loader<Cursor> loader, Cursor data) {
        int i = loader.getId();
        View v = viewsByPosition.get(i);
        // A load can finish after its page was destroyed; its loader is then dropped instead of
        // being bound to a view that is gone.
        if (v == null) {
            Logger.warn(logTag, "Received data for a view no longer live. Position: " +
                    Integer.toString(i));
            loaderManager.destroyLoader(i);
            return;
        }
        SeriesView curve = ((SeriesView) v.findViewById(R.id.series_view));
        if (curve != null) {
            curve.setDrawTicks(true);
            // Only the last page, today, is set to animate.
            curve.configureAnimation(getCount() - 1 == i, 2000, 0);
            int daysAgo = getCount() - 1 - i;
            Time start = TimeUtils.todayUtcStart();
            start.monthDay -= daysAgo;
            start.normalize(false);
            long startMillis = start.toMillis(true);
            // start is moved to the end of the same day only after its start millis are read, so
            // one Time object serves both bounds.
            TimeUtils.setToEndOfDay(start);
            long endWallTime = start.toMillis(true);
            long endMillis;
            // For today the data end is the current time rather than the end of the day, while
            // endWallTime still gives the full day span.
            if (daysAgo == 0) {
                endMillis = TimeUtils.nowUtc().toMillis(false);
            } else {
                endMillis = endWallTime;
            }
            BucketedCounts buckets = new BucketedCounts(
                    data, 
                    "fuel",
                    "idealized_timestamp", 
                    startMillis, 
                    endWallTime,
                    endMillis, 
                    1800000L);
            // The goal is the latest one recorded at or before the day's start; queryGoal returns
            // -1 when none is found.
            curve.setData(buckets, GoalStats.queryGoal(this.context.getContentResolver(), startMillis));
            // The no-data text shows only for an empty day at or before initialDateMillis.
            if (buckets.counts == null || buckets.counts.length == 0) {
                if (start.toMillis(false) <= this.initialDateMillis) {
                    v.findViewById(R.id.text_view_no_data).setVisibility(View.VISIBLE);
                } else {
                    v.findViewById(R.id.text_view_no_data).setVisibility(View.GONE);
                }
            } else {
                v.findViewById(R.id.text_view_no_data).setVisibility(View.GONE);
            }
        } else {
            Logger.warn(logTag, "Could not find series view");
        }
    }

    @Override
    public void transformPage(View view, float position) {
        // Alpha falls linearly with distance from the centre: position 0 is opaque, 0.5 is half
        // transparent and ±1 is fully transparent.
        view.setAlpha(1f - Math.abs(position));
    }
}
