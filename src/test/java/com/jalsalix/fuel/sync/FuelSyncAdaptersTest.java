/*
 * Runs the fuel, low-resolution fuel and session sync adapters against a local API server with a
 * signed-in account, checking what they upload and what they store locally. Band minutes go up as
 * fuel and come back as an activity with minute samples. Days before the hi-res epoch come down as
 * quarter-hour samples, and a local session is created on the server and later deleted there. A
 * calibration sync request carries extras that make the session adapter upload band minutes. setUp
 * starts the server and signs in before each test, tearDown stops it, and one test opens the
 * activity screen to read goal results from its tabs.
 */
package com.jalsalix.fuel.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalsalix.fb.R;
import com.jalsalix.fb.activity.ActivityActivity;
import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.data.DeviceSampleTable;
import com.jalsalix.fuel.data.DeviceTable;
import com.jalsalix.fuel.data.FuelContract;
import com.jalsalix.profile.data.ProfileStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.ApiServer;
import standin.LocalApi;
import standin.Screens;

@RunWith(RobolectricTestRunner.class)
public class FuelSyncAdaptersTest {

    private static final long DAY = 86400000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * The current time cut to a whole minute, less 120 minutes: at 10:05:30 this gives 08:05:00.
     */
    private final long earlier = (System.currentTimeMillis() / 60000 - 120) * 60000;
    private ApiServer server;
    private String token;
    private Account account;

    @Before
    public void setUp() throws Exception {
        // Moves the Robolectric system clock to real time, since the expected times in these tests
        // come from System.currentTimeMillis.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        server = LocalApi.start();
        // The profile given to the server has a daily goal of 10. The returned token serves the
        // direct API reads below, and the account is read only after sign-in.
        token = LocalApi.signIn(server, context, "{\"email\":\"ann@example.com\",\"upmId\":\"u1\",\"dailyGoal\":10}");
        account = ProfileStore.getAccount(context);
    }

    @After
    public void tearDown() {
        LocalApi.stop(server);
    }

    /** A band that has synced, with three minutes of 5 fuel from two hours ago, in UTC+1. */
    private long insertBandWithSamples() {
        ContentValues band = new ContentValues();
        band.put("serial_number", "S1");
        band.put("model", "FBSE");
        band.put("uuid", "uuid-1");
        band.put("last_sync_status", 1);
        long device = ContentUris.parseId(resolver.insert(DeviceTable.devicesUri, band));
        ContentValues[] samples = new ContentValues[3];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = new ContentValues();
            samples[i].put("device_id", device);
            // Samples sit one minute apart: earlier, earlier + 60000 and earlier + 120000.
            samples[i].put("gmt_timestamp", earlier + i * 60000);
            samples[i].put("fuel", 5);
            samples[i].put("calories", 2);
            samples[i].put("steps", 30);
            samples[i].put("stars", 0);
            samples[i].put("source", 0);
            samples[i].put("envelope_offset", 0);
            samples[i].put("timezone_offset", 3600);
            samples[i].put("dst_offset", 0);
        }
        resolver.bulkInsert(DeviceSampleTable.deviceSamplesUri, samples);
        return device;
    }

    /**
     * Adds up one integer column over every row of the URI; an empty result gives 0.
     */
    private int sum(Uri uri, String column) {
        int total = 0;
        try (Cursor cursor = resolver.query(uri, new String[] {column}, null, null, null)) {
            while (cursor.moveToNext()) {
                total += cursor.getInt(0);
            }
        }
        return total;
    }

    @Test
    public void fuelSyncUploadsBandMinutesAndStoresTheDayAndItsMinutesFromTheServer() throws Exception {
        insertBandWithSamples();

        assertFalse(LocalApi.sync(new FuelSyncAdapter(context, false), "com.jalsalix.fuel", new Bundle()).hasError());
        // Three minutes of 5 fuel give the server a lifetime total of 3 × 5 = 15.
        assertEquals(15, LocalApi.get(server, token, "v2.0/me/snapshot")
                .getJSONArray("userTotals").getJSONObject(0).getInt("lifetimeTotalFuel"));
        assertEquals(15, sum(ActivityContract.ACTIVITIES_URI, "fuel"));
        assertEquals(15, sum(FuelContract.activitySamplesUri, "fuel"));
        // Each of the three stored minute samples has resolution 1440, so the sum is 4320.
        assertEquals(3 * 1440, sum(FuelContract.activitySamplesUri, "resolution"));
        // After upload each of the three device samples has sync_status 3, so the sum is 9.
        assertEquals(3 * 3, sum(DeviceSampleTable.deviceSamplesUri, "sync_status"));
    }

    @Test
    public void aDownloadedDayPastItsGoalCountsAsHitOnTheActivityTabs() throws Exception {
        long today = System.currentTimeMillis() / DAY * DAY; // 00:00 UTC: the user's first goal of 10 starts then
        SystemClock.setCurrentTimeMillis(today + 16 * 3600000L); // the clock only moves on: it stays on later
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the loaders run as the main looper idles
        // The profile the server holds for the account is stored locally, bringing the daily goal
        // of 10 with it.
        ProfileStore.updateProfile(context, LocalApi.get(server, token, "v1.0/me/profile"));
        ContentValues band = new ContentValues();
        band.put("serial_number", "S1");
        // The band last synced at 16:00 UTC today, the same time the clock is set to.
        band.put("last_sync_idealized_millis", today + 16 * 3600000L);
        resolver.insert(DeviceTable.devicesUri, band);
        LocalApi.uploadFuel(context, token, today + 8 * 3600000L, 4, 6, 5);

        LocalApi.sync(new FuelSyncAdapter(context, false), "com.jalsalix.fuel", new Bundle());
        // The activity screen is opened only after the sync has stored the downloaded day.
        Activity activity = Robolectric.buildActivity(ActivityActivity.class).setup().get();
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        String[] goalsHit = new String[3];
        // Each of the three tabs is shown in turn and given 100 ms of idle time, so its loader can
        // fill the goal-hit text before it is read.
        for (int tab = 0; tab < 3; tab++) {
            tabs.setCurrentTab(tab);
            Screens.idle(100);
            goalsHit[tab] = ((TextView) tabs.getCurrentView().findViewById(R.id.text_view_goal_hit)).getText().toString();
        }
        // The first tab shows a time of day and the other two show 100%.
        assertArrayEquals(new String[] {"08:00", "100%", "100%"}, goalsHit);
    }

    @Test
    public void lowResSyncStoresQuarterHoursOfTheMonthsBeforeTheHiResEpoch() throws Exception {
        // 08:00 UTC ten days before today; the hi-res epoch set below falls five days later, so
        // this morning lies before it.
        long morning = (System.currentTimeMillis() / DAY - 10) * DAY + 8 * 3600000;
        LocalApi.uploadFuel(context, token, morning, 4, 6);
        ProfileStore.setHiResFuelEpoch(context, morning + 5 * DAY);

        assertFalse(LocalApi.sync(new LowResFuelSyncAdapter(context, false), "com.jalsalix.fuel.lowres", new Bundle())
                .hasError());
        try (Cursor sample = resolver.query(FuelContract.activitySamplesUri,
                new String[] {"idealized_timestamp", "fuel", "resolution"}, null, null, null)) {
            assertTrue(sample.moveToFirst());
            // The one low-res sample starts at that morning, holds 10 fuel and has resolution 96.
            // That is the number of quarter hours in a day (24 × 4), where minute samples use
            // 1440.
            assertEquals(morning, sample.getLong(0));
            assertEquals(10, sample.getInt(1));
            assertEquals(96, sample.getInt(2));
            assertEquals(1, sample.getCount());
        }
    }

    @Test
    public void sessionSyncCreatesThenDeletesTheSessionOnTheServer() throws Exception {
        long device = insertBandWithSamples();
        // The session belongs to the band stored above and starts at earlier; the 50 passed here
        // comes back from the server as totalFuel.
        Uri session = ActivityContract.insertActivity(resolver, "band-1", device, 50, 20, 300, 0, 1,
                earlier, 3600, 0, 600000, "running");

        assertFalse(LocalApi.sync(new SessionSyncAdapter(context, false), "com.jalsalix.fuel.session", new Bundle())
                .hasError());
        JSONArray onServer = LocalApi.get(server, token, "v1.0/me/sport/sessions/updated?date=0").getJSONArray("sessions");
        assertEquals(1, onServer.length());
        JSONObject activity = onServer.getJSONObject(0).getJSONObject("activity");
        assertEquals(50, activity.getInt("totalFuel"));
        try (Cursor local = resolver.query(session, new String[] {"msp_uuid", "dirty"}, null, null, null)) {
            assertTrue(local.moveToFirst());
            // After the create, the local row holds the server's activityId as its msp_uuid, and
            // dirty is cleared to 0.
            assertEquals(activity.getString("activityId"), local.getString(0));
            assertEquals(0, local.getInt(1));
        }

        // Marking the row both deleted and dirty makes the next session sync remove it on the
        // server, leaving no sessions there.
        ContentValues deleted = new ContentValues();
        deleted.put("deleted", 1);
        deleted.put("dirty", 1);
        resolver.update(session, deleted, null, null);
        assertFalse(LocalApi.sync(new SessionSyncAdapter(context, false), "com.jalsalix.fuel.session", new Bundle())
                .hasError());
        assertEquals(0, LocalApi.get(server, token, "v1.0/me/sport/sessions/updated?date=0")
                .getJSONArray("sessions").length());
    }

    @Test
    public void aRequestedCalibrationSyncUploadsTheBandMinutesFirst() throws Exception {
        insertBandWithSamples();
        // The request leaves its extras in the shadow resolver's status for the calibration
        // authority; they are read back and passed to the sync below.
        SessionSyncAdapter.requestCalibrationSync(context, earlier, earlier + DAY);
        Bundle extras = ShadowContentResolver.getStatus(account, "com.jalsalix.fuel.session.calibration").syncExtras;

        LocalApi.sync(new SessionSyncAdapter(context, false), "com.jalsalix.fuel.session.calibration", extras);

        // The 15 fuel of the three band minutes reach the activities table within this one session
        // sync.
        assertEquals(15, sum(ActivityContract.ACTIVITIES_URI, "fuel"));
    }
}
