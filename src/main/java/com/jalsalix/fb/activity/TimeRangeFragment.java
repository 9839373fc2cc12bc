/*
 * Base fragment for screens that browse a time range. minTime comes from the profile's first daily
 * goal, maxTime is today, and selectedTime is restored from saved state or arguments, clamped into
 * that range and normalized by the subclass. It starts three loaders, served by
 * TimeRangeLoaderCallbacks, that report the newest sync and sample times; updateSyncMillis keeps
 * the largest and calls onSyncTimeChanged, and markLoaderDone calls onDataLoaded once all three
 * have reported. initTimes has to run before the state is saved, since onSaveInstanceState reads
 * selectedTime.
 */
package com.jalsalix.fb.activity;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.Time;

import com.jalsalix.fuel.data.FuelContract;
import com.jalsalix.fuel.device.DeviceSyncService;
import com.jalsalix.profile.data.ProfileStore;

import galralio.Logger;
import galralio.TimeUtils;

import java.util.concurrent.TimeUnit;

public abstract class TimeRangeFragment
        extends Fragment {
    private static final String logTag = TimeRangeFragment.class.getSimpleName();
    /**
     * Largest timestamp reported so far; starts at 0 and only grows.
     */
    private long syncMillis;
    private boolean dataLoaded;
    /**
     * One flag per loader, indexed 0 to 2 for ids -20, -21 and -22.
     */
    private boolean[] loaderDone = new boolean[3];
    private final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new TimeRangeLoaderCallbacks(this);
    protected Time minTime;
    protected Time maxTime;
    protected Time selectedTime;

    private Time resolveInitialTime(Bundle savedInstanceState) {
        Time initialTime = null;
        // Saved state takes precedence over fragment arguments, and 0 in either one means no date
        // was stored.
        if (savedInstanceState != null) {
            long millis = savedInstanceState.getLong("initial_date");
            if (millis != 0) {
                initialTime = TimeUtils.timeFromMillis(millis);
            }
        }
        if (initialTime == null) {
            Bundle args = getArguments();
            if (args != null) {
                long millis = args.getLong("initial_date");
                if (millis != 0) {
                    initialTime = TimeUtils.timeFromMillis(millis);
                }
            }
        }
        if (initialTime == null) {
            initialTime = TimeUtils.todayUtcStart();
        }
        if (minTime == null) {
            /* Cannot proceed. */
        } else if (maxTime == null) {
            /* Cannot proceed either. */
        } else if (initialTime == null) {
            initialTime = new Time(maxTime);
        } else if (initialTime.after(maxTime)) {
            // Dates outside the range are clamped: a date after maxTime becomes maxTime, and one
            // before minTime becomes minTime.
            initialTime.set(maxTime);
        } else if (initialTime.before(minTime)) {
            initialTime.set(minTime);
        }
        return normalizeTime(initialTime);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Written with toMillis(true) and read back by resolveInitialTime, so a recreated fragment
        // keeps its selection.
        out.putLong("initial_date", selectedTime.toMillis(true));
    }

    protected void initTimes(Bundle b) {
        minTime = getProfileStartTime();
        maxTime = TimeUtils.todayUtcStart();
        TimeUtils.setAllDay(maxTime);
        selectedTime = resolveInitialTime(b);
    }

    protected Time getProfileStartTime() {
        long millis = ProfileStore.getFirstDailyGoalMillis(getActivity());
        Time t = TimeUtils.timeFromMillis(millis);
        return t;
    }

    protected abstract void setSelectedTime(Time arg1);

    public Time getSelectedTime() {
        return selectedTime;
    }

    public Time copySelectedTime() {
        Time result = null;
        if (selectedTime != null) {
            result = new Time(selectedTime);
            setSelectedTime(result);
        }
        return result;
    }

    public void updateRange(Time min, Time max) {
        if (((minTime == null) || (maxTime == null)) ||
                ((selectedTime.after(max)) || (min.after(copySelectedTime())))) {
            // The selection resets to the normalized new minimum when no range was set yet or when
            // the old selection falls outside min to max.
            selectedTime = normalizeTime(min);
        }
    }

    protected abstract Time normalizeTime(Time arg1);

    protected abstract void onSyncTimeChanged(long arg1);

    protected abstract void onDataLoaded();

    protected abstract void refresh();

    protected static int daysBetween(Time earlier, Time later) {
        // toMillis(true) ignores daylight saving, and the conversion truncates, so 47 hours counts
        // as 1 day.
        long millis = later.toMillis(true) - earlier.toMillis(true);
        return (int) TimeUnit.DAYS.convert(millis, TimeUnit.MILLISECONDS);
    }

    protected static int weeksBetween(Time earlier, Time later) {
        earlier = new Time(earlier);
        TimeUtils.startOfWeek(earlier);
        later = new Time(later);
        TimeUtils.startOfWeek(later);
        // Both ends are first moved to their week start, so the day difference is a whole multiple
        // of 7.
        return daysBetween(earlier, later) / 7;
    }

    protected static int monthsBetween(Time earlier, Time later) {
        int months = 0;
        Time start = new Time(earlier);
        TimeUtils.truncateToDay(start);
        Time end = new Time(later);
        TimeUtils.truncateToDay(end);
        if (start.after(end)) {
            Logger.warn(logTag, "Start date [" + start.format3339(true) + "] is after end date [" + end.format3339(true) + "]");
            months = 0;
        } else if (start.year == end.year) {
            months = end.month - start.month;
        } else {
            // Counts calendar months and ignores days: start month index 10 and end month index 1
            // of the next year give 1 + 2 + 0 = 3.
            months = (end.month + (12 - start.month)) + ((end.year - start.year - 1) * 12);
        }
        return months;
    }

    protected final void startLoaders() {
        // A loader is only created when none exists, so loaders that are already running keep
        // their results instead of being restarted.
        if (getLoaderManager().getLoader(-20) == null) {
            getLoaderManager().restartLoader(-20, null, loaderCallbacks);
        }
        if (getLoaderManager().getLoader(-21) == null) {
            getLoaderManager().restartLoader(-21, null, loaderCallbacks);
        }
        if (getLoaderManager().getLoader(-22) == null) {
            getLoaderManager().restartLoader(-22, null, loaderCallbacks);
        }
    }

    void updateSyncMillis(long millis) {
        // Older or equal times are dropped, so onSyncTimeChanged fires only when the newest time
        // moves forward.
        if (millis > syncMillis) {
            syncMillis = millis;
            onSyncTimeChanged(syncMillis);
        }
    }

    void markLoaderDone(int index) {
        loaderDone[index] = true;
        if ((((loaderDone[0]) && (loaderDone[1])) &&
                (loaderDone[2])) && (!dataLoaded)) {
            dataLoaded = true;
            onDataLoaded();
        }
    }

    protected boolean isDataLoaded() {
        return dataLoaded;
    }

    protected long getSyncMillis() {
        return syncMillis;
    }

    protected long getLatestDataMillis() {
        ContentResolver cr = getActivity().getContentResolver();
        // Takes the time that FuelContract.getEarliestSampleTime reports and truncates it to the
        // start of its day.
        long millis = FuelContract.getEarliestSampleTime(cr);
        Time t = TimeUtils.timeFromMillis(millis);
        TimeUtils.truncateToDay(t);
        return t.toMillis(true);
    }

    public void onDeviceSync(DeviceSyncService.DailyActivityTotals daily) {
        // A sync for any day other than maxTime's day triggers a refresh.
        if (TimeUtils.toDateInt(maxTime) != daily.dayStart) {
            refresh();
        }
    }
}
