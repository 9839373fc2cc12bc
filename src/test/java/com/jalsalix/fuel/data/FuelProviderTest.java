/*
 * Exercises the fuel content provider through a Robolectric content resolver. Devices are stored
 * and found by serial, and device samples are turned into upload payloads according to their sync
 * status. Activities, activity samples, goal changes and sync statistics are looked up, and a wipe
 * call clears the tables. Each test registers the provider afresh in setUp and builds its rows
 * through insertDevice and insertSample, which write through the resolver.
 */
package com.jalsalix.fuel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.jalsalix.fuel.device.AuthResult;

import galralio.DeviceSamplePayloadBuilder;
import galralio.SummaryJsonWriter;
import galralio.SyncPayload;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FuelProviderTest {

    /**
     * A whole minute in milliseconds (1400000040000 / 60000 = 23333334), so T0, T0 + 60000 and T0
     * + 120000 are three consecutive minute starts.
     */
    private static final long T0 = 1400000040000L;

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // The provider must be registered under this authority before the resolver is used, or the
        // URIs in these tests would reach no provider.
        Robolectric.setupContentProvider(FuelProvider.class, "com.jalsalix.fuel");
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    /**
     * Creates the row through DeviceTable with only a serial and a model, then fills uuid, type
     * and din by an update on the row's URI. The type containing GALRALIO is what the
     * maxUpdateDate queries below match with their LIKE pattern, and the din becomes "din-" plus
     * the serial.
     */
    private long insertDevice(String serial) {
        AuthResult info = new AuthResult();
        info.serialNumber = serial;
        info.model = "FBSE";
        long id = DeviceTable.insertDevice(context, info);
        ContentValues values = new ContentValues();
        values.put("uuid", "uuid-" + serial);
        values.put("type", "GALRALIO2");
        values.put("din", "din-" + serial);
        resolver.update(DeviceTable.deviceUri(id), values, null, null);
        return id;
    }

    /**
     * Inserts one minute sample, then sets its sync_status in a second step, an update matched on
     * device and timestamp. The status passed here is what the row ends up holding.
     */
    private void insertSample(long deviceId, long gmt, int syncStatus) {
        ContentValues cv = new ContentValues();
        cv.put("device_id", deviceId);
        cv.put("gmt_timestamp", gmt);
        cv.put("fuel", 5);
        cv.put("calories", 2);
        cv.put("steps", 30);
        cv.put("stars", 0);
        cv.put("source", 0);
        cv.put("envelope_offset", 0);
        cv.put("timezone_offset", 0);
        cv.put("dst_offset", 0);
        resolver.bulkInsert(DeviceSampleTable.deviceSamplesUri, new ContentValues[] { cv });
        ContentValues status = new ContentValues();
        status.put("sync_status", syncStatus);
        resolver.update(DeviceSampleTable.deviceSamplesUri, status, "device_id = ? AND gmt_timestamp = ?",
                new String[] { Long.toString(deviceId), Long.toString(gmt) });
    }

    @Test
    public void devicesAreStoredAndLookedUpBySerial() {
        // With no device stored this query yields no rows; after two GALRALIO2 devices it yields
        // two.
        try (Cursor none = resolver.query(DeviceTable.maxUpdateDateUri(), null, null, new String[] { "%GALRALIO%" }, null)) {
            assertEquals(0, none.getCount());
        }
        long first = insertDevice("S1");
        insertDevice("S2");

        assertEquals(first, DeviceTable.getDeviceIdBySerial(context, "S1"));
        // A serial that was never stored gives -1 rather than an id.
        assertEquals(-1, DeviceTable.getDeviceIdBySerial(context, "S3"));
        assertEquals("din-S1", DeviceTable.getDinBySerial(resolver, "S1"));
        assertEquals(2, DeviceTable.countDevices(context));
        try (Cursor latest = resolver.query(DeviceTable.maxUpdateDateUri(), null, null, new String[] { "%GALRALIO%" }, null)) {
            assertEquals(2, latest.getCount());
        }
    }

    @Test
    public void unsyncedSamplesOfOneDeviceBecomeAnUploadPayload() throws Exception {
        long band = insertDevice("S1");
        long other = insertDevice("S2");
        // The band gets an unsynced sample (status 0) at T0 + 120000 and one with status 3 a
        // minute earlier, and the other device gets one of its own, so the test can show which
        // samples are chosen.
        insertSample(band, T0 + 120000, 0);
        insertSample(band, T0 + 60000, 3);
        insertSample(other, T0, 1);
        DeviceTable.updateLastSyncSuccess(context, band, -1);

        // The earliest sample time counts the band's samples whatever their status: the status-3
        // sample at T0 + 60000 wins over the unsynced one at T0 + 120000.
        assertEquals(T0 + 60000, DeviceSampleTable.getEarliestSampleTime(resolver, band));
        List<SyncPayload> payloads = DeviceSamplePayloadBuilder.buildPayloads(
                DeviceSampleTable.queryUnsyncedSamples(context, band), DeviceTable.querySyncedDevices(context));

        // Only the status-0 sample goes in: one payload, with one series starting at T0 + 120000
        // and holding one value, and none for the other device.
        assertEquals(1, payloads.size());
        JSONObject json = SummaryJsonWriter.toJson(payloads.get(0));
        JSONObject stream = json.getJSONArray("detail").getJSONObject(0).getJSONArray("dataSeries").getJSONObject(0);
        assertEquals(T0 + 120000, stream.getLong("startTime"));
        assertEquals(1, stream.getJSONArray("value").length());
        // The device config repeats what insertDevice wrote for S1: uuid-S1, serial S1 and type
        // GALRALIO2.
        JSONObject component = json.getJSONObject("summary").getJSONArray("deviceConfig").getJSONObject(0)
                .getJSONObject("component");
        assertEquals("uuid-S1", component.getString("id"));
        assertEquals("S1", component.getString("serial"));
        assertEquals("GALRALIO2", component.getString("type"));
    }

    @Test
    public void activitiesAndSamplesAreLookedUp() {
        Uri activity = ActivityContract.insertActivity(resolver, "band-1", 1, 50, 20, 300, 0, 1,
                T0, 0, 0, 600000, "running");
        ContentValues uuid = new ContentValues();
        uuid.put("msp_uuid", "msp-1");
        resolver.update(activity, uuid, null, null);
        // The activity is found again by the msp_uuid set on it, while an unknown uuid gives -1.
        assertEquals(ActivityContract.getActivityIdFromUri(activity), ActivityContract.getActivityIdByUuid(resolver, "msp-1"));
        assertEquals(-1, ActivityContract.getActivityIdByUuid(resolver, "msp-2"));

        ContentValues sample = new ContentValues();
        sample.put("activity_id", ActivityContract.getActivityIdFromUri(activity));
        sample.put("idealized_timestamp", T0);
        sample.put("fuel", 5);
        sample.put("calories", 2);
        sample.put("steps", 30);
        sample.put("stars", 0);
        sample.put("distance", 0.0);
        sample.put("resolution", 1440);
        // bulkInsert reports one row stored, and that row's idealized timestamp T0 becomes the
        // earliest activity sample time.
        assertEquals(1, resolver.bulkInsert(FuelContract.activitySamplesUri, new ContentValues[] { sample }));
        assertEquals(T0, FuelContract.getEarliestSampleTime(resolver));
    }

    @Test
    public void goalChangesAndSyncStatsAreLookedUp() {
        GoalChanges.recordGoalChange(resolver, 3000);
        GoalChanges.recordGoalChange(resolver, 3500);
        // Of the two goal changes recorded, the later one, 3500, is today's goal.
        assertEquals(3500, GoalChanges.getTodayGoal(resolver));

        Uri sync = SyncStatsContract.insertSyncStat(resolver, "ann@example.com", 2);
        SyncStatsContract.updateSyncStat(resolver, sync, System.currentTimeMillis(), 1);
        // The stat updated with 1 as its last argument is found by the lookup ending in 1 with a
        // positive start time, while the lookup ending in 2 finds none and gives 0.
        assertTrue(SyncStatsContract.getLastSyncStartTime(resolver, "ann@example.com", 2, 1) > 0);
        assertEquals(0, SyncStatsContract.getLastSyncStartTime(resolver, "ann@example.com", 2, 2));
    }

    @Test
    public void wipeEmptiesTheTablesAndReseedsSessionTypes() {
        insertDevice("S1");
        GoalChanges.recordGoalChange(resolver, 3000);

        // The wipe runs through ContentResolver.call with the provider's method name, not through
        // delete.
        resolver.call(FuelUris.baseUri, "com.jalsalix.fuel.method.wipe", null, null);

        assertEquals(0, DeviceTable.countDevices(context));
        // With the goal changes wiped, the goal lookup falls back to -1.
        assertEquals(-1, GoalChanges.getTodayGoal(resolver));
        try (Cursor types = resolver.query(SessionType.SESSION_TYPES_URI, SessionType.PROJECTION, null, null, null)) {
            // The wipe reseeds the session types, 107 rows, rather than leaving that table empty.
            assertEquals(107, types.getCount());
        }
    }
}
