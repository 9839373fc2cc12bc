/*
 * Checks the device service that connects to a band. It is bound directly, with a listener whose
 * callbacks append words to events. It scans for a token, then authenticates and stores the band
 * it finds, and reports the band lost when it drops; a band with another token is ignored until
 * the scan ends. The static bandNearby brings up the simulated band and binds the device manager,
 * and DeviceSyncServiceTest uses it too.
 */
package com.jalsalix.fuel.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.jalsalix.fuel.data.DeviceTable;
import com.jalsalix.nikerf.NikeDeviceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LocalServices;
import standin.SimulatedBand;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private SimulatedBand band;
    /**
     * Callbacks are appended in the order they arrive, so the assertions compare whole sequences,
     * not just counts.
     */
    private final List<String> events = new ArrayList<>();
    private DeviceService service;
    private DeviceBinder binder;

    private final DeviceListener listener = new DeviceListener() {
        public void onScanStarted() { events.add("scan started"); }
        public void onDeviceFound(BandConnection device) { events.add("found"); }
        public void onDeviceUpdate(BandConnection device, long deviceId) { events.add("stored as " + deviceId); }
        public void onDeviceLost(BandConnection device) { events.add("lost"); }
        public void onScanStopped() { events.add("scan stopped"); }
    };

    /** The band is up, and the app binds the device manager that scans for it. */
    static SimulatedBand bandNearby() {
        Application app = RuntimeEnvironment.getApplication();
        SimulatedBand band = SimulatedBand.bringUp(app);
        // bindTheService calls this before creating DeviceService, so the band and the manager are
        // already up when the service starts.
        LocalServices.bind(app, NikeDeviceManager.class);
        return band;
    }

    @Before
    public void bindTheService() {
        band = bandNearby();
        service = Robolectric.setupService(DeviceService.class);
        binder = (DeviceBinder) service.onBind(new Intent(app, DeviceService.class));
        // The listener gets a main-looper handler, so its events are delivered on the main looper
        // thread.
        binder.addListener(listener, new Handler(Looper.getMainLooper()));
    }

    @Test
    public void theBandIsConnectedAuthenticatedAndStoredUntilItGoesAway() {
        binder.startScan(SimulatedBand.TOKEN);
        LocalServices.settle(2000);

        assertTrue(band.authenticated);
        long id = DeviceTable.getDeviceIdBySerial(app, SimulatedBand.SERIAL);
        // The stored event comes after scan stopped and carries the same row id that the serial
        // lookup returns.
        assertEquals(Arrays.asList("scan started", "found", "scan stopped", "stored as " + id), events);
        try (Cursor row = DeviceTable.queryDevice(app.getContentResolver(), id, new String[] {"firmware_version"})) {
            row.moveToFirst();
            assertEquals("FW2", row.getString(0));
        }

        band.drop();
        LocalServices.settle(2000);
        binder.getConnectedDevices(devices -> events.add(devices.size() + " connected"), null,
                new Handler(Looper.getMainLooper()));
        LocalServices.settle(2000);

        // subList(4, ...) skips the four events of the connect phase, leaving lost and the
        // zero-device count from getConnectedDevices.
        assertEquals(Arrays.asList("lost", "0 connected"), events.subList(4, events.size()));
    }

    @Test
    public void aBandWithAnotherTokenIsLeftAloneUntilTheScanTimesOut() {
        // A token other than SimulatedBand.TOKEN, the one the simulated band carries.
        binder.startScan(new byte[] {9, 9, 9, 9});
        LocalServices.settle(2000);
        // Ten seconds of main-looper time let the scan's timeout run; only then is scan stopped
        // expected, with no found event before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        LocalServices.settle(2000);

        assertEquals(Arrays.asList("scan started", "scan stopped"), events);
        // No row is stored for the band, so the serial lookup gives -1.
        assertEquals(-1, DeviceTable.getDeviceIdBySerial(app, SimulatedBand.SERIAL));
    }
}
