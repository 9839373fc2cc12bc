/*
 * Checks DeviceConnection's band commands end to end against a simulated band brought up inside
 * Robolectric. setUp starts the device manager service, registers the service factories, discovers
 * for 100 ms of looper time and connects to the first device found. Each test then queues commands
 * and calls idle so the main looper runs them. Successes go into got in completion order and reads
 * go into the sorted map read, so the assertions compare whole lists and maps.
 */
package galralio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalsalix.fuel.device.BandState;
import com.jalsalix.fuel.device.DeviceTotals;
import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.fuel.device.SyncCounters;
import com.jalsalix.nikerf.NikeDeviceManager;
import com.jalsalix.nikerf.data.Session;
import com.jalsalix.nikerf.data.SessionNotification;
import com.jalsalix.nikerf.galralio2kit.ServiceFactoryRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SimulatedBand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tasks behind BandConnection, each building its band command through the nikerf services and
 * reaching the band stand-in over the GATT link.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionTest {

    private SimulatedBand band;
    /**
     * Callbacks are posted to this main-looper handler, so they run only when the test idles the
     * looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds every completion in order, with a Session result reduced to its sessionActive flag.
     */
    private final List<Object> got = new ArrayList<>();
    /**
     * TreeMap keeps its keys sorted, which makes its toString stable for the string comparison
     * below.
     */
    private final Map<String, Object> read = new TreeMap<>();
    private final SuccessCallback<Object> ok = data -> got.add(data instanceof Session ? ((Session) data).sessionActive : data);
    /**
     * A failure adds the marker "error", so its position in got shows which call failed.
     */
    private final ErrorCallback failed = error -> got.add("error");

    private SuccessCallback read(String name) {
        return data -> read.put(name, data);
    }
    private DeviceConnection connection;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] int32(int value) {
        // Encodes four bytes little-endian, the layout the goal entries in band.settings are
        // compared against; for example, 3000 becomes B8 0B 00 00.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    @Before
    public void connectTheBand() {
        Context app = RuntimeEnvironment.getApplication();
        band = SimulatedBand.bringUp(app);
        NikeDeviceManager manager = Robolectric.setupService(NikeDeviceManager.class);
        ServiceFactoryRegistrar.registerServices(manager);
        manager.startDiscovery();
        // Discovery runs on the main looper, so letting 100 ms pass gives it time to find the band
        // before getDevices is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Takes the first discovered device, which here is the one simulated band.
        connection = new DeviceConnection(app, manager.getDevices().get(0), manager, main);
        connection.connect();
        // Runs the queued connection work so that every test starts connected.
        idle();
    }

    @Test
    public void settingsAreWrittenToTheBandAndReadBack() {
        connection.setStepsDisplay(true, (SuccessCallback) ok, failed, main);
        connection.set24HourClock(true, (SuccessCallback) ok, failed, main);
        connection.setOrientation(0, (SuccessCallback) ok, failed, main);
        connection.setTempGoal(2500, (SuccessCallback) ok, failed, main);
        connection.setSteps(1234, (SuccessCallback) ok, failed, main);
        connection.setCalories(56, (SuccessCallback) ok, failed, main);
        connection.setFuel(789, (SuccessCallback) ok, failed, main);
        connection.setLifetimeFuel(98765, (SuccessCallback) ok, failed, main);
        connection.setGoal(3000, (SuccessCallback) ok, failed, main);
        connection.setMoveReminders(9, 17, (SuccessCallback) ok, failed, main);
        // Runs all ten queued writes; each successful write adds null to got.
        idle();
        connection.readStepsDisplay(read("steps shown"), failed, main);
        connection.read24HourClock(read("24-hour clock"), failed, main);
        connection.readOrientation(read("orientation"), failed, main);
        connection.getTempGoal(read("temporary goal"), failed, main);
        connection.readLifetimeFuel(read("lifetime fuel"), failed, main);
        connection.getSerialNumber(read("serial"), failed, main);
        connection.readBatteryPercent(read("battery"), failed, main);
        connection.readActivityTotals(read("totals"), failed, main);
        connection.readMoveReminders(read("reminders"), failed, main);
        idle();

        DeviceTotals totals = (DeviceTotals) read.remove("totals");
        BandState reminders = (BandState) read.remove("reminders");
        // Ten nulls, one per write, show that every write succeeded and no error marker was added.
        assertEquals(Arrays.asList(null, null, null, null, null, null, null, null, null, null), got);
        // The reminder values 9 and 17 written above come back as stateCode and count, with active
        // set to true.
        assertEquals(Arrays.asList(true, 9, 17), Arrays.asList(reminders.active, reminders.stateCode, reminders.count));
        // Battery 80 is not written anywhere in this test, so it comes from the simulated band's
        // own state.
        assertEquals("{24-hour clock=true, battery=80, lifetime fuel=98765, orientation=0, serial=" + SimulatedBand.SERIAL
                + ", steps shown=true, temporary goal=2500}", read.toString());
        // The totals carry the fuel, calories and steps that setFuel, setCalories and setSteps
        // wrote.
        assertEquals(Arrays.asList(789, 56, 1234), Arrays.asList(totals.fuel, totals.calories, totals.steps));
        assertArrayEquals(new byte[] {1}, band.settings.get(56));
        // with a temporary goal set, the new goal goes to every day of the week
        for (int day = 40; day <= 46; day++) {
            assertArrayEquals(int32(3000), band.settings.get(day));
        }
    }

    @Test
    public void theClockIsWrittenWithThePhonesOffsetsAndReadBackTheSameWay() {
        SyncCounters clock = new SyncCounters();
        clock.lifetimeFuel = 1400000000000L;
        clock.steps = 7200; // two hours east of GMT
        clock.calories = 60;

        connection.writeDeviceClock(clock, (SuccessCallback) ok, failed, main);
        connection.readDeviceTime((SuccessCallback) ok, failed, main);
        idle();

        // Index 1 holds the read result, because the write's result was added first.
        SyncCounters back = (SyncCounters) got.get(1);
        assertEquals(Arrays.asList(clock.lifetimeFuel, 7200, 60), Arrays.asList(back.lifetimeFuel, back.steps, back.calories));
        // 16:53:20 UTC is 19:53:20 on the band, two hours east and an hour of DST
        assertEquals(clock.lifetimeFuel + 3 * 3600000, band.localTime());
    }

    @Test
    public void aSessionRunsFromStartToStopAndItsUpdatesReachTheListenerUntilRemoved() {
        SuccessCallback<SessionNotification> updates = notification -> got.add(notification.steps);

        // A second start while a session is already running fails, which produces the "error"
        // entry.
        connection.startSession((SuccessCallback) ok, failed, main);
        connection.startSession((SuccessCallback) ok, failed, main);
        connection.addSessionListener(updates, main);
        idle();
        // While the listener is attached it gets one update of 1200 steps, which is 10 × 120.
        band.walk(10, 120);
        idle();
        // After removal, the next walk adds nothing to got.
        connection.removeSessionListener(updates);
        band.walk(1, 120);
        idle();
        connection.stopSession((SuccessCallback) ok, failed, main);
        // Both stop and getSession reduce to false, because the session is no longer active.
        connection.getSession((SuccessCallback) ok, failed, main);
        idle();

        assertEquals(Arrays.asList(true, "error", 1200, false, false), got);
    }
}
