/*
 * Tests the home and Today screens against the app's local services, with a band set up before
 * each test. The first test walks a simulated band past a goal of 1000 and watches the home fuel
 * count and the supergoal panel, which hides the action bar until it is closed. The second test
 * brings up no band. It stores three minute samples through the provider and checks the star drawn
 * on Today, then the active and intense minute counts on the statistics screen, both before and
 * after recreation. Both tests advance time with settleUntil, which bounds each wait at 300 steps.
 */
package galralio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.widget.TextView;

import com.jalsalix.fb.MainActivity;
import com.jalsalix.fb.R;
import com.jalsalix.fb.activity.StatisticsActivity;
import com.jalsalix.fb.ui.RollingNumbersView;
import com.jalsalix.fuel.data.DeviceSampleTable;
import com.jalsalix.fuel.data.GoalChanges;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import standin.LocalServices;
import standin.SimulatedBand;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TodayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private long device;

    @Before
    public void signedInWithABandAndAGoalOf1000() throws Exception {
        // bandSetUp returns the device row id, which the sample rows use as their device_id.
        device = LocalServices.bandSetUp(app);
    }

    private void goal(int goal) {
        ContentValues today = new ContentValues();
        // The goal change is keyed by today's date as an int, so it applies to the current day.
        today.put("date", TimeUtils.toDateInt(TimeUtils.todayAllDay()));
        today.put("new_goal", goal);
        app.getContentResolver().insert(GoalChanges.CONTENT_URI, today);
    }

    /** Steps the phone's time by 100 ms (the band's air) until done holds, at most 30 s of it. */
    private static void settleUntil(Callable<Boolean> done) throws Exception {
        // Runs at most 300 rounds of 100 ms; each round delivers pending service starts before
        // advancing time.
        for (int i = 0; i < 300 && !done.call(); i++) {
            LocalServices.deliverStarts();
            LocalServices.settle(100);
        }
        // Fails if the condition still does not hold after the last round.
        assertTrue(done.call());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theHomeShowsTheBandsFuelAndGoalAndTheSupergoalOnceTheGoalIsPassed() throws Exception {
        // The app's clock checks compare the band with System.currentTimeMillis, which Robolectric leaves real.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        goal(1000);
        SimulatedBand band = SimulatedBand.bringUp(app);
        LocalServices.start();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RollingNumbersView fuel = home.findViewById(R.id.textViewFuel);
        // The home shows 0 fuel once it has read the band.
        settleUntil(() -> fuel.getValue() == 0);
        assertEquals("1000", text(home, R.id.textViewGoal));

        // After this walk the home is expected to show 1750 fuel, above the 1000 goal, which is
        // what brings up the supergoal panel.
        band.walk(70, 100);
        settleUntil(() -> home.findViewById(R.id.superGoalType) != null);

        assertEquals(1750, fuel.getValue());
        assertEquals(app.getString(R.string.super_goal_water), text(home, R.id.superGoalType));
        // While the supergoal panel shows, the action bar stays hidden; closing the panel shows it
        // again.
        assertFalse(home.getSupportActionBar().isShowing());
        home.findViewById(R.id.superGoalClose).performClick();
        settleUntil(() -> home.findViewById(R.id.superGoalType) == null);
        assertTrue(home.getSupportActionBar().isShowing());
    }

    @Test
    public void withNoBandInRangeTodayShowsTheProvidersDayAndATapOpensItsStatistics() throws Exception {
        // A fixed clock keeps the sample timestamps below at known distances from now.
        SystemClock.setCurrentTimeMillis(1400000000000L);
        goal(1000);
        // three minutes: one active with a star, one intense, one below both
        int[] fuel = {15, 25, 5};
        ContentValues[] minutes = new ContentValues[fuel.length];
        for (int i = 0; i < fuel.length; i++) {
            minutes[i] = new ContentValues();
            minutes[i].put("device_id", device);
            // Places the samples 600000, 1200000 and 1800000 ms (10, 20 and 30 minutes) before the
            // fixed clock.
            minutes[i].put("gmt_timestamp", 1400000000000L - 600000L * (i + 1));
            minutes[i].put("fuel", fuel[i]);
            minutes[i].put("calories", 1);
            minutes[i].put("steps", 50);
            // Only the first sample carries a star, so litStars should find exactly one.
            minutes[i].put("stars", i == 0 ? 1 : 0);
            minutes[i].put("source", 0);
            minutes[i].put("envelope_offset", 0);
            minutes[i].put("timezone_offset", 0);
            minutes[i].put("dst_offset", 0);
        }
        // The samples are inserted before the services start, so the loaders find them on their
        // first load.
        app.getContentResolver().bulkInsert(DeviceSampleTable.deviceSamplesUri, minutes);
        LocalServices.start();
        TodayActivity today = Robolectric.buildActivity(TodayActivity.class).setup().get();

        // The loaders wait for the sync service to stop scanning (10 s) and go idle.
        settleUntil(() -> litStars(today) == 1);

        // The tap starts StatisticsActivity. Robolectric records the intent, and the test builds
        // the activity from it.
        today.findViewById(R.id.today_layout).performClick();
        ActivityController<StatisticsActivity> controller = Robolectric.buildActivity(StatisticsActivity.class,
                shadowOf(today).getNextStartedActivity()).setup();
        // The statistics fill asynchronously, and an empty intense value means they have not
        // loaded yet.
        settleUntil(() -> text(controller.get(), R.id.statistics_intense_minutes_value).length() > 0);
        assertEquals("1", text(controller.get(), R.id.statistics_active_minutes_value));
        assertEquals("1", text(controller.get(), R.id.statistics_intense_minutes_value));

        // turned, the screen reads its loaders' minutes again
        controller.recreate();
        settleUntil(() -> text(controller.get(), R.id.statistics_intense_minutes_value).length() > 0);
        assertEquals("1", text(controller.get(), R.id.statistics_active_minutes_value));
        assertEquals("1", text(controller.get(), R.id.statistics_intense_minutes_value));
    }

    /** The stars MeaslesView draws lit: 3 dp across, against 2 dp unlit. */
    private static int litStars(Activity activity) {
        Canvas canvas = new Canvas();
        activity.findViewById(R.id.measlesViewHours).draw(canvas);
        // Robolectric's legacy canvas shadow records each drawn circle, which the loop reads back.
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        int lit = 0;
        for (int i = 0; i < drawn.getCirclePaintHistoryCount(); i++) {
            // Compares each radius in pixels against 3 dp times the display density; for example,
            // with density 2 a lit circle has radius 6.
            lit += drawn.getDrawnCircle(i).radius == 3 * activity.getResources().getDisplayMetrics().density ? 1 : 0;
        }
        return lit;
    }
}
