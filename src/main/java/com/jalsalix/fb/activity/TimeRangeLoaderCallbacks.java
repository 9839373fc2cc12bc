/*
 * Creates and handles the fragment's three loaders: -20 reads the newest device sync time, -21 the
 * newest activity sample time and -22 the newest device sample time, each as a single row.
 * deliverCursor parses the row's value, hands it to updateSyncMillis and then marks that loader
 * done. The fragment thus learns both the latest timestamp and when all three queries have
 * answered.
 */
package com.jalsalix.fb.activity;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import com.jalsalix.fuel.data.DeviceSampleTable;
import com.jalsalix.fuel.data.DeviceTable;
import com.jalsalix.fuel.data.FuelContract;

/*
 * Loads the latest sync and sample
 * times for the fragment.
 */
class TimeRangeLoaderCallbacks
        implements LoaderManager.LoaderCallbacks<Cursor> {
    final TimeRangeFragment fragment;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        deliverCursor(loader, data);
    }


    TimeRangeLoaderCallbacks(TimeRangeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any other id returns null, and deliverCursor ignores such loaders.
        CursorLoader loader = null;
        if (id == -20) {
            // The LIMIT is carried in the sort order string, so the provider returns only the
            // newest row.
            loader = new CursorLoader(this.fragment.getActivity(),
                    DeviceTable.devicesUri,
                    new String[]{"last_sync_idealized_millis"},
                    null,
                    null,
                    "last_sync_idealized_millis DESC LIMIT 1");
        } else if (id == -21) {
            loader = new CursorLoader(this.fragment.getActivity(),
                    FuelContract.activitySamplesUri,
                    new String[]{"idealized_timestamp"},
                    null,
                    null,
                    "idealized_timestamp DESC LIMIT 1");
        } else if (id == -22) {
            loader = new CursorLoader(this.fragment.getActivity(),
                    DeviceSampleTable.deviceSamplesUri,
                    new String[]{"idealized_timestamp"},
                    null,
                    null,
                    "idealized_timestamp DESC LIMIT 1");
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        /* No state. Nothing to do. */
    }

    public void deliverCursor(Loader<Cursor> loader, Cursor data) {
        long samplesMillis;
        if (loader.getId() == -20) {
            long lastSyncIdealizedMillis;
            if (data != null) {
                if (data.moveToFirst()) {
                    // The column is read as a string and parsed; a non-numeric value throws
                    // NumberFormatException.
                    lastSyncIdealizedMillis = Long.parseLong(data.getString(data.getColumnIndex("last_sync_idealized_millis")));
                    this.fragment.updateSyncMillis(lastSyncIdealizedMillis);
                }
            }
            // Marked done even for a null or empty cursor, so a missing device or sample never
            // holds back onDataLoaded.
            this.fragment.markLoaderDone(0);
        } else if (loader.getId() == -21) {
            if (data != null) {
                if (data.moveToFirst()) {
                    // All three queries feed the same syncMillis, so the largest of the three
                    // times wins.
                    samplesMillis = Long.parseLong(data.getString(data.getColumnIndex("idealized_timestamp")));
                    this.fragment.updateSyncMillis(samplesMillis);
                }
            }
            this.fragment.markLoaderDone(1);
        } else if (loader.getId() == -22) {
            if (data != null) {
                if (data.moveToFirst()) {
                    samplesMillis = Long.parseLong(data.getString(data.getColumnIndex("idealized_timestamp")));
                    this.fragment.updateSyncMillis(samplesMillis);
                }
            }
            this.fragment.markLoaderDone(2);
        }
    }
}
