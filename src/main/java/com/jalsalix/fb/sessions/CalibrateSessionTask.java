/*
 * Writes a user's intensity calibration back to storage. It updates the session row with the
 * chosen intensity and fuel and marks it dirty. It then spreads the modified fuel over one
 * activity sample per minute of the session and bulk-inserts them, tagging each sample with the
 * all-day activity id for the day its minute falls on. Afterwards it requests a calibration sync
 * over the session's day range and, when a band is known, connects the sync service to it. Every
 * input is a fragment field, so it must run only after the loaders and the seekbar listener have
 * set them.
 */
package com.jalsalix.fb.sessions;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;

import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.data.FuelContract;
import com.jalsalix.fuel.device.BandConnection;
import com.jalsalix.fuel.sync.SessionSyncAdapter;

import galralio.Logger;
import galralio.TimeUtils;

import java.util.ArrayList;

/**
 * Posted to the fragment's main-looper handler from the save click, so every content resolver call
 * below runs on the main thread.
 */
class CalibrateSessionTask implements Runnable
{
    final SessionIntensityFragment fragment;

        CalibrateSessionTask(SessionIntensityFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public void run()
        {
            Activity activity = fragment.getActivity();
            // Nothing happens once the fragment has lost its activity, since the content resolver
            // and the sync request both need one.
            if (activity != null)
            {
                ContentResolver contentResolver = activity.getContentResolver();
                // A session id of 0 means there is no row to update; the id comes from the
                // fragment arguments.
                if (contentResolver != null && fragment.sessionId != 0)
                {
                    // Update calibrated session
                    Logger.debug(SessionIntensityFragment.TAG, "Calibrate total activity values with additional fuel for id = " + fragment.sessionId);
                    ContentValues sessionValues = new ContentValues();
                    sessionValues.put("calibrated", fragment.calibrated);
                    sessionValues.put("session_intensity", fragment.intensity);
                    sessionValues.put("original_fuel", fragment.originalFuel);
                    sessionValues.put("fuel", fragment.modifiedFuel);
                    sessionValues.put("session_type_tag", fragment.sessionTypeTag);
                    sessionValues.put("dirty", true);

                    contentResolver.update(ActivityContract.getActivityUri(fragment.sessionId), sessionValues, null, null);

                    // Insert calibrated minute fuel into activity samples
                    Logger.debug(SessionIntensityFragment.TAG, "Inserting activity samples with calibrated fuel per minute");
                    ArrayList<ContentValues> samples = new ArrayList<ContentValues>();
                    long startMinute = TimeUtils.truncateToMinute(fragment.idealizedTimestamp);
                    // Rounds the duration up to whole minutes using float division: 150000 ms
                    // gives 2.5, so 3 samples, while 0 ms gives no samples at all.
                    int minutes = (int)Math.ceil(fragment.duration / 60000F);
                    int fuelPerMinute;
                    // Guards the division; with zero minutes no samples are built and the
                    // remainder equals the whole modifiedFuel.
                    if (minutes > 0)
                    {
                        // modifiedFuel / minutes is integer division, so fuelPerMinute is the floor.
                        // Example: 100 fuel over 3 minutes gives fuelPerMinute = 33 and remainder = 1,
                        // so minutes receive 34, 33 and 33, totalling 100.
                        fuelPerMinute = (int)Math.ceil(fragment.modifiedFuel / minutes);
                    } else
                    {
                        fuelPerMinute = 0;
                    }
                    // The part of modifiedFuel the even split leaves out, handed to the earliest
                    // minutes one point each by the loop below.
                    int remainder = fragment.modifiedFuel - (fuelPerMinute * minutes);
                    for (int minute = 0; minute < minutes; minute++)
                    {
                        // Samples are spaced exactly one minute apart, starting from the session
                        // start truncated to its minute.
                        long sampleTime = startMinute + (minute * 60000);

                        // Determine all day id that corresponds to the activity sample timestamp
                        int activityId;
                        // When two day ids were loaded, minutes at or after secondDayStart go to
                        // the second day's activity, and all others go to the first. At least one
                        // id must exist, which onClick checks before posting this task.
                        if (fragment.activityIds.size() > 1 && sampleTime >= fragment.secondDayStart)
                        {
                            activityId = ((Integer)fragment.activityIds.get(1)).intValue();
                        } else
                        {
                            activityId = ((Integer)fragment.activityIds.get(0)).intValue();
                        }

                        ContentValues values = new ContentValues();
                        values.put("activity_id", activityId);
                        values.put("idealized_timestamp", sampleTime);
                        values.put("calories", 0);
                        values.put("steps", 0);
                        values.put("stars", 0);
                        values.put("distance", 0);
                        // Only fuel varies per sample; the other metrics are written as zero so
                        // each sample carries the calibrated fuel alone.
                        values.put("resolution", 1440);

                        // Distribute remaining fuel by filling minutes from starting minute
                        int fuel = 0;
                        if (minute < remainder) {
                            fuel = fuelPerMinute + 1;
                            Logger.debug(SessionIntensityFragment.TAG, "Add additional fuel point to minute sample for remainder fuel " + fuel);
                        } else {
                            fuel = fuelPerMinute;
                        }
                        values.put("fuel", fuel);
                        samples.add(values);
                        Logger.debug(SessionIntensityFragment.TAG, "Added fuel per minute = " + fuel + " for idealized timestamp = " + sampleTime + " for all day activity id = " + activityId);
                    }

                    // Insert into content resolver
                    ContentValues sampleValues[] = samples.toArray(new ContentValues[samples.size()]);
                    // The bulk insert is skipped when the session rounds to zero minutes.
                    if (sampleValues.length > 0)
                    {
                        int inserted = contentResolver.bulkInsert(FuelContract.activitySamplesUri, sampleValues);
                        Logger.debug(SessionIntensityFragment.TAG, "Inserted " + inserted + " activity samples");
                    } else
                    {
                        Logger.debug(SessionIntensityFragment.TAG, "No activity samples to insert");
                    }

                    // Request immediate sync to upload intensity to MSP and download new fuel totals
                    Logger.debug(SessionIntensityFragment.TAG, "Request immediate sync to upload intensity to MSP platform and  download updated fuel totals for " + fragment.idealizedTimestamp);
                    // The sync range runs from the start day's midnight to the end day's midnight,
                    // both computed from the session row in handleCursor.
                    SessionSyncAdapter.requestCalibrationSync(activity, fragment.firstDayStart, fragment.secondDayStart);

                    // Sync calibrated samples to band
                    if (fragment.connectedDevices != null && fragment.connectedDevices.size() > 0)
                    {
                        Logger.debug(SessionIntensityFragment.TAG, "Trigger bi-di sync calibrated samples to band");
                        // Only the first key of the map is used, and HashMap iteration order
                        // decides which band that is when several are connected.
                        BandConnection connection = fragment.connectedDevices.keySet().iterator().next();
                        fragment.syncService.connect(connection);
                    }
                }
            }
        }
}
