/*
 * Tests the service that syncs a known band. Started in the foreground, it reports status states
 * to a listener, stores the band's minute samples, marks the device synced, and sets the band's
 * clock and goal. With no band set up, it asks for setup and stays disconnected. A third test
 * feeds one batch of session data straight to a SyncSession, showing which entries become stored
 * samples and how a session's stop sets its duration. Each test fixes the system clock first and
 * brings up the band and DeviceService through DeviceServiceTest.bandNearby.
 */
package com.jalsalix.fuel.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;

import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.data.DeviceSampleTable;
import com.jalsalix.fuel.data.DeviceTable;
import com.jalsalix.fuel.data.GoalChanges;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LocalServices;
import standin.SimulatedBand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceSyncServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SimulatedBand band;
    /**
     * Only each status's state is kept, so the assertions compare the sequence of states.
     */
    private final List<Integer> states = new ArrayList<>();
    private DeviceSyncService sync;

    private final SyncListener listener = new SyncListener() {
        public void onDailyActivityTotals(DeviceSyncService.DailyActivityTotals totals) { }
        public void onSyncStatus(DeviceSyncService.SyncStatus status) { states.add(status.state); }
    };

    @Before
    public void bandAndDeviceServiceAtHand() {
        // Fixed before the band comes up, so the expected sample times below can be written
        // against t0.
        SystemClock.setCurrentTimeMillis(1400000000000L);
        band = DeviceServiceTest.bandNearby();
        LocalServices.bind(app, DeviceService.class);
    }

    /**
     * The listener is added before the start command, so states from the very start of the sync
     * are collected.
     */
    private void startInTheForeground() {
        sync = Robolectric.setupService(DeviceSyncService.class);
        ((SyncServiceBinder) sync.onBind(null)).addListener(listener, new Handler(Looper.getMainLooper()));
        sync.onStartCommand(new Intent("com.jalsalix.fuel.device.action.FOREGROUND"), 0, 1);
        LocalServices.settle(2000);
    }

    @Test
    public void inTheForegroundTheKnownBandsSamplesAreStoredAndItsClockAndGoalSet() throws Exception {
        // bandSetUp gives the id of the device row the sync is expected to write to.
        long id = LocalServices.bandSetUp(app);
        GoalChanges.recordGoalChange(app.getContentResolver(), 3000);
        long t0 = 1400000000000L;
        band.walk(70, 100); // from 16:53 on; the band's clock runs 70 minutes ahead with it

        startInTheForeground();

        // connecting, syncing (started, then progress after each of the two envelopes), synced
        assertEquals(Arrays.asList(1, 2, 2, 2, 3), states);
        // Ordered by gmt_timestamp, so moveToFirst lands on the earliest of the 70 samples.
        try (Cursor samples = app.getContentResolver().query(DeviceSampleTable.samplesUri(id),
                new String[] {"fuel", "steps", "gmt_timestamp"}, null, null, "gmt_timestamp")) {
            assertEquals(70, samples.getCount());
            samples.moveToFirst();
            // The earliest sample has 25 fuel and 100 steps and sits at t0 - 20000, twenty seconds
            // before the fixed clock.
            assertEquals(Arrays.asList(25, 100, t0 - 20000), Arrays.asList(samples.getInt(0), samples.getInt(1), samples.getLong(2)));
        }
        try (Cursor row = DeviceTable.queryDevice(app.getContentResolver(), id, new String[] {"last_sync_status"})) {
            row.moveToFirst();
            // last_sync_status 1 is the stored mark of this successful sync.
            assertEquals(1, row.getInt(0));
        }
        Time now = new Time();
        now.setToNow();
        // The band's local time must match UTC now plus gmtoff seconds (times 1000 for
        // milliseconds) to within one second, meaning the sync set the band's clock to local time.
        assertEquals(now.toMillis(false) + now.gmtoff * 1000, band.localTime(), 1000);
        // Setting 40 carries the 3000 goal recorded before the sync started.
        assertEquals(3000, band.intSetting(40));
    }

    @Test
    public void withoutABandSetUpItAsksForSetupAndStops() {
        // No bandSetUp here, so the service knows no band.
        startInTheForeground();

        // The last broadcast sent is checked, not the only one.
        assertEquals("com.jalsalix.fuel.broadcast.NEEDS_SETUP",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        assertEquals(DeviceSyncService.DISCONNECTED, sync.state);
    }

    @Test
    public void aBatchStoresItsSamplesButNotTheEmptyOnesAndASessionUpToItsStop() {
        sync = Robolectric.setupService(DeviceSyncService.class);
        // A device row from an empty AuthResult is enough to give the samples a device id.
        long id = DeviceTable.insertDevice(app, new AuthResult());
        long t0 = 1400000000000L;
        SessionData batch = new SessionData(4);
        // Entries 0 and 1 are of type 1, and entry 3, of type 3, carries 40 fuel, 900 steps and
        // the name band-uuid. The session asserted below lasts 600000 ms, the gap from entry 3 at
        // t0 to entry 2 at t0 + 600000.
        batch.types = new int[] {1, 1, 4, 3};
        batch.timestamps = new long[] {t0, t0 + 60000, t0 + 600000, t0};
        batch.starts = new int[] {5, 0, 0, 40}; // fuel
        batch.ids = new int[] {30, 0, 0, 900}; // steps
        batch.names = new String[] {null, null, null, "band-uuid"};
        batch.enabled = true;

        new DeviceSyncService.SyncSession(null, id, sync, sync.workHandler).onSessionData(batch);

        try (Cursor samples = app.getContentResolver().query(DeviceSampleTable.samplesUri(id),
                new String[] {"fuel", "steps", "gmt_timestamp"}, null, null, null)) {
            // Entry 1 has zero fuel and zero steps and is not stored, so only entry 0 remains: 5
            // fuel and 30 steps at t0.
            assertEquals(1, samples.getCount());
            samples.moveToFirst();
            assertEquals(Arrays.asList(5, 30, t0), Arrays.asList(samples.getInt(0), samples.getInt(1), samples.getLong(2)));
        }
        try (Cursor sessions = app.getContentResolver().query(ActivityContract.ACTIVITIES_URI,
                new String[] {"fuel", "duration", "band_uuid"}, null, null, null)) {
            sessions.moveToFirst();
            assertEquals(Arrays.asList(40, 600000L, "band-uuid"),
                    Arrays.asList(sessions.getInt(0), sessions.getLong(1), sessions.getString(2)));
        }
    }
}
