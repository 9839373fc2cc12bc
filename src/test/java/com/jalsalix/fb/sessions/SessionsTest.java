/*
 * Runs the sessions screens end to end under Robolectric, with a local API server, a simulated
 * band and the app's services, all started in setUp. Screens are chained as on a phone. open
 * builds an activity and lets the services settle. next takes the intent the front activity
 * started, stops that activity, destroys it only if it is finishing, and opens the next, so front
 * holds the controller of the foreground screen. Tests seed sessions through ActivityContract and
 * fuel through the server. They then check provider rows and the server's session JSON after
 * running the matching sync adapter.
 */
package com.jalsalix.fb.sessions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalsalix.fb.MainActivity;
import com.jalsalix.fb.R;
import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.sync.FuelSyncAdapter;
import com.jalsalix.fuel.sync.SessionSyncAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.ApiServer;
import standin.LocalApi;
import standin.LocalServices;
import standin.SimulatedBand;

@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private ApiServer server;
    private String token;
    private SimulatedBand band;
    /**
     * The controller of the activity in the foreground. next stops it before opening another, and
     * the delete test destroys it.
     */
    private ActivityController<? extends Activity> front;

    /** A signed-in user whose band is set up and nearby. */
    @Before
    public void setUp() throws Exception {
        // Sets Robolectric's clock from the wall clock, so the session starts that tests derive
        // from System.currentTimeMillis lie a few hours before the time the app reads.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        server = LocalApi.start();
        token = LocalApi.signIn(server, app, "{\"email\":\"ann@example.com\",\"upmId\":\"u1\"}");
        LocalServices.bandSetUp(app);
        band = SimulatedBand.bringUp(app);
        LocalServices.start();
    }

    @After
    public void tearDown() {
        LocalApi.stop(server);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        front = controller;
        // Gives the services time to answer the new screen before the caller reads it or taps it.
        LocalServices.settle(500);
        return controller.get();
    }

    /** The activity that from started comes to the front, and the one there stops, as on a phone. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once if the tap started any other screen, because open builds the given type
        // whatever the intent names.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        front.pause().stop();
        // Only a finishing activity is destroyed. One left on the back stack stays stopped, as
        // Android leaves it.
        if (front.get().isFinishing()) {
            front.destroy();
        }
        return open(type, intent);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the sync adapter of the authority that the app's change asked for, as the system would. */
    private void sync(String authority) throws Exception {
        // Only "com.jalsalix.fuel" selects FuelSyncAdapter; every other authority gets
        // SessionSyncAdapter. The result's error flag is asserted, so a failed sync fails the test
        // right here.
        assertFalse(LocalApi.sync(authority.equals("com.jalsalix.fuel") ? new FuelSyncAdapter(app, false)
                : new SessionSyncAdapter(app, false), authority, new Bundle()).hasError());
    }

    /** Taps the row of the tag list that shows this name. */
    private static void pickTag(Activity activity, String name) {
        ListView tags = activity.findViewById(R.id.listView);
        for (int i = 0; i < tags.getAdapter().getCount(); i++) {
            // Every row with the name is clicked, not just the first. With no match nothing is
            // clicked, and only later assertions fail.
            if (name.equals(((ContentValues) tags.getAdapter().getItem(i)).getAsString("custom_name"))) {
                tags.performItemClick(null, i, i);
            }
        }
    }

    private JSONObject serverSession() throws Exception {
        // The tests that call this store a single session, so the first entry of the list is
        // taken.
        return LocalApi.get(server, token, "v1.0/me/sport/sessions/updated?date=0").getJSONArray("sessions")
                .getJSONObject(0).getJSONObject("activity");
    }

    private static long millis(String utc) {
        Time time = new Time(Time.TIMEZONE_UTC);
        // Parses an RFC 3339 time given in UTC to epoch milliseconds.
        time.parse3339(utc);
        return time.toMillis(false);
    }

    @Test
    public void aSessionStartedFromTheDrawerRunsOnTheBandStopsAndOpensSyncedInItsDetail() {
        front = Robolectric.buildActivity(MainActivity.class).setup();
        ((ListView) front.get().findViewById(R.id.drawer_list)).performItemClick(null, 3, 3);
        BaseSessionsActivity sessions = next(front.get(), BaseSessionsActivity.class);
        LocalServices.deliverStarts();
        // Delivers the services' pending starts and lets them reach the band before it walks.
        LocalServices.settle(3000);
        band.walk(20, 80);

        sessions.findViewById(R.id.session_start_button).performClick();
        LocalServices.settle(500);
        sessions.findViewById(R.id.session_start_button).performClick(); // the start screen's
        SessionCountdownActivity countdown = next(sessions, SessionCountdownActivity.class);
        // After 7.5 s of settling, the band must already report the session as active.
        LocalServices.settle(7500);
        assertTrue(band.sessionActive);
        SessionProgressActivity progress = next(countdown, SessionProgressActivity.class);
        band.walk(10, 120);
        LocalServices.settle(500);
        assertEquals(300, progress.fuelCounter.getValue());
        assertEquals("29", text(progress, R.id.insession_intensity)); // fuel a minute: 300 in the 10 minutes and the seconds before
        assertTrue(text(progress, R.id.insession_chronometer).startsWith("10:"));

        progress.findViewById(R.id.insession_lock).performClick();
        progress.findViewById(R.id.insession_stop).performClick();
        LocalServices.settle(500);
        // With the lock on, Stop leaves the band's session running.
        assertTrue(band.sessionActive);
        SeekBar slider = progress.findViewById(R.id.insession_seekbar);
        slider.setProgress(100);
        // setProgress alone does not call onStopTrackingTouch, so the test calls it as a released
        // drag would. With the slider at 100 the lock lifts, and the next Stop ends the session.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        progress.findViewById(R.id.insession_stop).performClick();
        LocalServices.settle(2000);

        assertFalse(band.sessionActive);
        SessionsActivity detail = next(progress, SessionsActivity.class);
        // The detail shows the band's 300 fuel and the 10-minute duration written out in words.
        assertEquals("300", text(detail, R.id.session_total));
        assertEquals("0 hours 10 minutes", text(detail, R.id.session_duration_label));
    }

    @Test
    public void aTagAndAnIntensityChosenForASessionReachTheProviderAndTheServer() throws Exception {
        // Three hours ago, cut to the whole hour: at 14:37 this gives 11:00. The ten fuel values
        // uploaded next cover the session's 600000 ms, which is ten minutes.
        long start = (System.currentTimeMillis() - 3 * 3600000L) / 3600000L * 3600000L;
        LocalApi.uploadFuel(app, token, start, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10);
        // Syncs the uploaded fuel into the provider before the session is inserted and edited.
        sync("com.jalsalix.fuel");
        Uri session = ActivityContract.insertActivity(resolver, "session-1", 1, 100, 30, 900, 0, 0, start, 0, 0,
                600000, null);
        SessionsActivity detail = open(SessionsActivity.class,
                SessionsActivity.intentForSession(app, ContentUris.parseId(session), null));

        // Opens the edit from the banner. Each step settles so that the next view or dialog is
        // present.
        detail.findViewById(R.id.session_banner_button).performClick();
        LocalServices.settle(500);
        detail.findViewById(R.id.session_edit_session_type_group).performClick();
        LocalServices.settle(500);
        pickTag(detail, "Cycling");
        LocalServices.settle(500);
        detail.findViewById(R.id.session_edit_intensity_group).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalServices.settle(1000);
        SeekBar intensity = detail.findViewById(R.id.intensity_seekbar);
        intensity.setProgress(100);
        // As on the progress screen, the release is called by hand after setProgress; the slider
        // at 100 is read back as "high".
        shadowOf(intensity).getOnSeekBarChangeListener().onStopTrackingTouch(intensity);
        detail.findViewById(R.id.action_title_view).performClick();
        LocalServices.settle(500);
        // The edit is saved by the title tap, and this sync sends the changed session to the
        // server.
        sync("com.jalsalix.fuel.session");

        try (Cursor row = resolver.query(session, new String[] {"session_type_tag", "session_intensity", "fuel",
                "original_fuel"}, null, null, null)) {
            row.moveToFirst();
            // original_fuel keeps the inserted 100 while fuel becomes 430 under Cycling at high
            // intensity. The server receives the same name, intensity and fuel.
            assertEquals(Arrays.asList("Cycling", "high", 430, 100),
                    Arrays.asList(row.getString(0), row.getString(1), row.getInt(2), row.getInt(3)));
        }
        JSONObject onServer = serverSession();
        assertEquals(Arrays.asList("Cycling", "high", 430), Arrays.asList(onServer.getString("sessionName"),
                onServer.getString("sessionIntensity"), onServer.getInt("totalFuel")));
    }

    @Test
    public void aSessionTaggedOnTheBandOrInItsEditKeepsItsTypeAndItsTypesIntensity() throws Exception {
        // Rounded down to the minute only. No fuel is uploaded, since this test checks the tag
        // alone.
        long start = (System.currentTimeMillis() - 3 * 3600000L) / 60000L * 60000L;
        Uri session = ActivityContract.insertActivity(resolver, "session-1", 1, 100, 30, 900, 0, 0, start, 0, 0,
                600000, "Cycling"); // as the band sync stores a session started as Cycling
        SessionsActivity edit = open(SessionsActivity.class,
                SessionsActivity.intentForSessions(app, new long[] {ContentUris.parseId(session)}));
        assertEquals("Cycling", text(edit, R.id.session_edit_session_type));
        // A session that already has a type shows the intensity row as soon as it opens.
        assertTrue(edit.findViewById(R.id.session_edit_intensity_group).isShown());

        edit.findViewById(R.id.session_edit_session_type_group).performClick();
        LocalServices.settle(500);
        ((TextView) edit.findViewById(R.id.session_tag_edit)).setText("Danc"); // the list shows the tags that match
        LocalServices.settle(500);
        pickTag(edit, "Dancing");
        LocalServices.settle(500);
        ArrayList<View> save = new ArrayList<>(); // the edit's save action, whose view has no id
        edit.getWindow().getDecorView().findViewsWithText(save, app.getString(R.string.save), View.FIND_VIEWS_WITH_TEXT);
        ((View) save.get(0).getParent()).performClick();
        // Waits for the row's tag to read Dancing, polling rather than reading once after the
        // click.
        LocalApi.idleUntil(() -> {
            try (Cursor row = resolver.query(session, new String[] {"session_type_tag"}, null, null, null)) {
                return row.moveToFirst() && "Dancing".equals(row.getString(0));
            }
        });
    }

    @Test
    public void theHistoryListsATagsSessionsByMonthNewestFirst() {
        // Three running sessions: fuel 200 in the earlier month, then 150 and 90 on consecutive
        // days of the next.
        ActivityContract.insertActivity(resolver, "s1", 1, 200, 20, 900, 0, 0, millis("2026-11-20T10:00:00Z"), 0, 0,
                1200000, "running");
        ActivityContract.insertActivity(resolver, "s2", 1, 150, 20, 900, 0, 0, millis("2026-12-03T10:00:00Z"), 0, 0,
                1800000, "running");
        ActivityContract.insertActivity(resolver, "s3", 1, 90, 20, 900, 0, 0, millis("2026-12-04T10:00:00Z"), 0, 0,
                600000, "running");
        BaseSessionsActivity sessions = open(BaseSessionsActivity.class, null);

        ((ListView) sessions.findViewById(R.id.sessions_list)).getChildAt(1).performClick(); // the tag's row
        SessionsActivity history = next(sessions, SessionsActivity.class);

        // The month list is the content fragment's root view.
        ListView months = (ListView) history.getFragmentManager().findFragmentById(R.id.content).getView();
        List<Object> rows = new ArrayList<>();
        // Position 0 is skipped. Header rows carry SECTION_HEADER_TEXT and session rows give their
        // fuel, so the expectation reads the newest month first and, within it, 90 before 150, the
        // later session first.
        for (int i = 1; i < months.getAdapter().getCount(); i++) {
            ContentValues row = (ContentValues) months.getAdapter().getItem(i);
            rows.add(row.containsKey("SECTION_HEADER_TEXT") ? row.getAsString("SECTION_HEADER_TEXT") : row.getAsInteger("fuel"));
        }
        assertEquals(Arrays.asList("December", 90, 150, "November", 200), rows);
    }

    @Test
    public void aSessionDeletedFromTheListIsGoneEvenWhenTheScreenIsLeftFirst() {
        Uri session = ActivityContract.insertActivity(resolver, "s1", 1, 200, 20, 900, 0, 0,
                System.currentTimeMillis() - 3600000L, 0, 0, 1200000, null);
        BaseSessionsActivity sessions = open(BaseSessionsActivity.class, null);
        List<Runnable> background = new ArrayList<>();
        // AsyncTasks are queued here instead of being run, so the delete's background work is
        // still pending when the screen is destroyed.
        ShadowPausedAsyncTask.overrideExecutor((Executor) background::add);

        ((CheckBox) sessions.findViewById(R.id.sessions_checkbox)).setChecked(true);
        SessionListFragment list = (SessionListFragment) sessions.getFragmentManager().findFragmentById(R.id.main_content);
        // The delete is chosen by calling the action-mode callback with a fake menu item, not by
        // tapping the action bar.
        new SessionListActionCallback(list).onActionItemClicked(list.actionMode,
                new RoboMenuItem(R.id.session_list_menu_context_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalServices.settle(500);
        // The screen is paused, stopped and destroyed before the queued tasks run, and the delete
        // must still land.
        front.pause().stop().destroy();
        background.forEach(Runnable::run);
        LocalServices.settle(500);

        try (Cursor row = resolver.query(session, new String[] {"deleted"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The row stays, with deleted set to 1, rather than being removed.
            assertEquals(1, row.getInt(0));
        }
    }

    @Test
    public void aNewEndTimeGivesTheSessionTheDurationAndFuelOfItsMinutes() throws Exception {
        // An hour-aligned start with ten fuel values of 5 from it, and a session of fuel 50 over
        // 600000 ms.
        long start = (System.currentTimeMillis() - 3 * 3600000L) / 3600000L * 3600000L;
        LocalApi.uploadFuel(app, token, start, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5);
        sync("com.jalsalix.fuel");
        Uri session = ActivityContract.insertActivity(resolver, "session-1", 1, 50, 30, 900, 0, 0, start, 0, 0,
                600000, null);
        SessionsActivity edit = open(SessionsActivity.class,
                SessionsActivity.intentForSessions(app, new long[] {ContentUris.parseId(session)}));

        edit.findViewById(R.id.session_edit_duration_group).performClick();
        LocalServices.settle(500);
        edit.findViewById(R.id.session_edit_end_group).performClick();
        LocalServices.settle(500);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        Time end = new Time(Time.TIMEZONE_UTC);
        // The end is start + 240000 ms, four minutes on. Since start is on the hour, it reaches
        // the picker as the UTC hour and minute 04.
        end.set(start + 240000);
        picker.updateTime(end.hour, end.minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalServices.settle(500);
        edit.findViewById(R.id.action_title_view).performClick();
        // Waits until the saved duration is the 240000 ms between the start and the new end.
        LocalApi.idleUntil(() -> {
            try (Cursor row = resolver.query(session, new String[] {"duration"}, null, null, null)) {
                return row.moveToFirst() && row.getLong(0) == 240000;
            }
        });

        // 4 × 5 = 20 from the uploaded values.
        try (Cursor row = resolver.query(session, new String[] {"fuel"}, null, null, null)) {
            row.moveToFirst();
            assertEquals(20, row.getInt(0)); // the four minutes from its start, not the one at its end
        }
    }
}
