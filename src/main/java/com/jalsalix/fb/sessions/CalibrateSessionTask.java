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
 * Posted from onClick. It updates the session row, spreads the modified fuel over per-minute
 * samples, requests a calibration sync and, if a band is connected, syncs the band.
 */
class CalibrateSessionTask implements Runnable
{
    final SessionIntensityFragment fragment;

        CalibrateSessionTask(SessionIntensityFragment sessionintensityfragment)
        {
            fragment = sessionintensityfragment;
        }

        @Override
        public void run()
        {
            Activity activity = fragment.getActivity();
            if (activity != null)
            {
                ContentResolver contentResolver = activity.getContentResolver();
                // A sessionId of 0 means no session to update, so nothing is written.
                if (contentResolver != null && fragment.sessionId != 0)
                {
                    // Update calibrated session
                    Logger.debug(SessionIntensityFragment.TAG, (new StringBuilder()).append("Calibrate total activity values with additional fuel for id = ").append(fragment.sessionId).toString());
                    ContentValues contentvalues = new ContentValues();
                    contentvalues.put("calibrated", Boolean.valueOf(fragment.calibrated));
                    contentvalues.put("session_intensity", fragment.intensity);
                    contentvalues.put("original_fuel", Integer.valueOf(fragment.originalFuel));
                    contentvalues.put("fuel", Integer.valueOf(fragment.modifiedFuel));
                    contentvalues.put("session_type_tag", fragment.sessionTypeTag);
                    // Marks the row as changed so the sync uploads it.
                    contentvalues.put("dirty", Boolean.valueOf(true));

                    contentResolver.update(ActivityContract.getActivityUri(fragment.sessionId), contentvalues, null, null);

                    // Insert calibrated minute fuel into activity samples
                    Logger.debug(SessionIntensityFragment.TAG, "Inserting activity samples with calibrated fuel per minute");
                    ArrayList arraylist = new ArrayList();
                    long l = TimeUtils.truncateToMinute(fragment.idealizedTimestamp);
                    // Session minutes, rounded up. Example: 150000 ms gives 3.
                    int i = (int)Math.ceil(fragment.duration / 60000F);
                    int j;
                    if (i > 0)
                    {
                        // modifiedFuel / i is integer division, so j is the floor. Example: 100
                        // fuel over 3 minutes gives j = 33 and k = 1, so minutes receive 34, 33
                        // and 33, totalling 100.
                        j = (int)Math.ceil(fragment.modifiedFuel / i);
                    } else
                    {
                        j = 0;
                    }
                    int k = fragment.modifiedFuel - (j * i);
                    for (int i1 = 0; i1 < i; i1++)
                    {
                        long l1 = l + (i1 * 60000);

                        // Determine all day id that corresponds to the activity sample timestamp
                        int j2;
                        // Minutes at or after the second day's midnight go to the second day
                        // activity, but only when two were loaded. This needs activityIds to be
                        // non-empty, which onClick checks.
                        if (fragment.activityIds.size() > 1 && l1 >= fragment.secondDayStart)
                        {
                            j2 = ((Integer)fragment.activityIds.get(1)).intValue();
                        } else
                        {
                            j2 = ((Integer)fragment.activityIds.get(0)).intValue();
                        }

                        ContentValues values = new ContentValues();
                        values.put("activity_id", Integer.valueOf(j2));
                        values.put("idealized_timestamp", Long.valueOf(l1));
                        values.put("calories", Integer.valueOf(0));
                        values.put("steps", Integer.valueOf(0));
                        values.put("stars", Integer.valueOf(0));
                        values.put("distance", Integer.valueOf(0));
                        values.put("resolution", Integer.valueOf(1440));

                        // Distribute remaining fuel by filling minutes from starting minute
                        int k1 = 0;
                        if (i1 < k) {
                            k1 = j + 1;
                            Logger.debug(SessionIntensityFragment.TAG, (new StringBuilder()).append("Add additional fuel point to minute sample for remainder fuel ").append(k1).toString());
                        } else {
                            k1 = j;
                        }
                        values.put("fuel", Integer.valueOf(k1));
                        arraylist.add(values);
                        Logger.debug(SessionIntensityFragment.TAG, (new StringBuilder()).append("Added fuel per minute = ")
                                .append(k1)
                                .append(" for idealized timestamp = ")
                                .append(l1)
                                .append(" for all day activity id = ")
                                .append(j2).toString());
                    }

                    // Insert into content resolver
                    ContentValues acontentvalues[] = (ContentValues[])arraylist.toArray(new ContentValues[arraylist.size()]);
                    if (acontentvalues.length > 0)
                    {
                        j = contentResolver.bulkInsert(FuelContract.activitySamplesUri, acontentvalues);
                        Logger.debug(SessionIntensityFragment.TAG, (new StringBuilder()).append("Inserted ").append(j).append(" activity samples").toString());
                    } else
                    {
                        Logger.debug(SessionIntensityFragment.TAG, "No activity samples to insert");
                    }

                    // Request immediate sync to upload intensity to MSP and download new fuel totals
                    Logger.debug(SessionIntensityFragment.TAG, (new StringBuilder()).append("Request immediate sync to upload intensity to MSP platform and  download updated fuel totals for ")
                            .append(fragment.idealizedTimestamp).toString());
                    // Covers both days the session may span.
                    SessionSyncAdapter.requestCalibrationSync(activity, fragment.firstDayStart, fragment.secondDayStart);

                    // Sync calibrated samples to band
                    if (fragment.connectedDevices != null && fragment.connectedDevices.size() > 0)
                    {
                        Logger.debug(SessionIntensityFragment.TAG, "Trigger bi-di sync calibrated samples to band");
                        // Only the first connected band is synced.
                        BandConnection connection = (BandConnection)fragment.connectedDevices.keySet().iterator().next();
                        fragment.syncService.connect(connection);
                    }
                }
            }
        }
}
