/*
 * Fills the activity and fuel providers with ten days of data at a fixed clock, then checks what
 * the day, week and month tabs of ActivityActivity show. setUp inserts the rows, builds the
 * activity and settles the main looper. Each test switches tabs with showTab, which settles again
 * before views are read. Bar taps go through tapBar, which finds the chart page currently shown
 * and sends a tap at the centre of one bar.
 */
package com.jalsalix.fb.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.jalsalix.fb.R;
import com.jalsalix.fb.activity.view.PickleView;
import com.jalsalix.fb.sessions.SessionsActivity;
import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.data.DeviceTable;
import com.jalsalix.fuel.data.FuelContract;
import com.jalsalix.fuel.data.GoalChanges;
import com.jalsalix.profile.data.ProfileStore;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ActivityActivityTest {

    private static final long DAY = 86400000L;
    /** Wednesday 2026-12-16, 00:00 UTC. */
    private static final long TODAY = 1797379200000L;

    private Activity activity;
    private TabHost tabs;

    /**
     * A profile from October, a band synced now and the ten days up to today, each with one
     * minute of 100 fuel for each day back (today 100, yesterday 200, ...) and a daily goal of 500.
     */
    @Before
    public void setUp() throws Exception {
        // Sets the clock to 16:00 UTC on the fixed day. That day is then today, and both the
        // band's sync time and the samples at 08:00 lie in the past.
        SystemClock.setCurrentTimeMillis(TODAY + 16 * 3600000L);
        // The loaders run as the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        ProfileStore.updateProfile(context, new JSONObject().put("discoveryToken", "00112233")
                .put("firstDailyGoalDate", "2026-10-01T00:00:00Z"));
        ContentValues band = new ContentValues();
        band.put("serial_number", "S1");
        band.put("last_sync_idealized_millis", TODAY + 16 * 3600000L);
        resolver.insert(DeviceTable.devicesUri, band);
        ContentValues goal = new ContentValues();
        goal.put("date", 20261001);
        goal.put("new_goal", 500);
        resolver.insert(GoalChanges.CONTENT_URI, goal);
        // back 0 is today. Each daily row's id is read back so that its single sample row can
        // point to it through activity_id.
        for (int back = 0; back < 10; back++) {
            long day = TODAY - back * DAY;
            ContentValues daily = new ContentValues();
            daily.put("msp_uuid", "day" + back);
            daily.put("type", 0);
            daily.put("idealized_timestamp", day);
            daily.put("fuel", 100 * (back + 1));
            daily.put("steps", 1000 * (back + 1));
            daily.put("goal", 500);
            long id = ContentUris.parseId(resolver.insert(ActivityContract.ACTIVITIES_URI, daily));
            ContentValues minute = new ContentValues();
            minute.put("activity_id", id);
            minute.put("idealized_timestamp", day + 8 * 3600000L);
            minute.put("fuel", 100 * (back + 1));
            minute.put("calories", 10 * (back + 1));
            minute.put("steps", 1000 * (back + 1));
            minute.put("stars", back);
            minute.put("distance", 0.0);
            minute.put("resolution", 1440);
            resolver.bulkInsert(FuelContract.activitySamplesUri, new ContentValues[] {minute});
        }
        // Three sessions, all within the current month for the month tab's session summary: two
        // tagged running, seven and eight days back, and one with a null tag eight days back.
        ActivityContract.insertActivity(resolver, "s1", 1, 150, 20, 300, 0, 1, TODAY - 7 * DAY, 0, 0, 1800000L, "running");
        ActivityContract.insertActivity(resolver, "s2", 1, 250, 20, 300, 0, 1, TODAY - 8 * DAY, 0, 0, 1800000L, "running");
        ActivityContract.insertActivity(resolver, "s3", 1, 50, 20, 300, 0, 1, TODAY - 8 * DAY, 0, 0, 600000L, null);

        activity = Robolectric.buildActivity(ActivityActivity.class).setup().get();
        tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        settle();
    }

    /**
     * Idles the main looper five times, giving work that earlier results post, such as a load
     * started after another finishes, several passes to run.
     */
    private void settle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The tab's content, after showing it as a tap on its label does. */
    private View showTab(int index, int contentId) {
        tabs.setCurrentTab(index);
        settle();
        return activity.findViewById(contentId);
    }

    private static String text(View tab, int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    /** Taps the bar at the given index of the count across the tab's visible bar chart. */
    private void tapBar(View tab, int index, int count) {
        ViewPager pager = (ViewPager) tab.findViewById(R.id.activity_graph_pager);
        PickleView bars = ((PickleViewPagerAdapter) pager.getAdapter()).findPickleView(pager.getCurrentItem());
        // Aims at the centre of the bar: with a width of 700 and 7 bars, index 0 gives x = 50.
        float x = (index + 0.5f) * bars.getWidth() / count;
        long now = SystemClock.uptimeMillis();
        bars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        bars.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
        // Lets tasks delayed by up to 400 ms after the up event run before the settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        settle();
    }

    @Test
    public void eachTabShowsTheFiguresOfItsRange() {
        View day = activity.findViewById(R.id.tab_day);
        assertEquals("Wednesday, December 16", text(day, R.id.text_view_date));
        assertEquals("100", text(day, R.id.text_view_fuel));
        assertEquals("1000", text(day, R.id.text_view_steps));
        // Today's 100 fuel against the goal of 500 is 20%.
        assertEquals("20%", text(day, R.id.text_view_goal_hit));

        View week = showTab(1, R.id.tab_week);
        assertEquals("Dec 14-20", text(week, R.id.text_view_date));
        // The week runs from Monday: Monday 300 + Tuesday 200 + today 100 = 600.
        assertEquals("600", text(week, R.id.text_view_fuel));
        // Monday's sample was seeded with 2 stars (back = 2), the figure shown here. Thursday is
        // still ahead and has no data.
        assertEquals("2", text(week, R.id.text_view_hours_won_monday));
        assertEquals("--", text(week, R.id.text_view_hours_won_thursday));

        View month = showTab(2, R.id.tab_month);
        assertEquals("December 2026", text(month, R.id.text_view_date));
        // The ten seeded days sum to 100 + 200 + ... + 1000 = 5500. Six of them (500 to 1000)
        // reach the goal of 500, which is 60%.
        assertEquals("5500", text(month, R.id.text_view_fuel));
        assertEquals("60%", text(month, R.id.text_view_goal_hit));
        // Mondays total 1300 over two days while the single Thursday has 700. Thursday leads only
        // per day: an average of 650 for Mondays against 700.
        assertEquals("Thursdays", text(month, R.id.text_view_most_active_day));
    }

    @Test
    public void aTappedBarOpensItsDayOrItsWeek() {
        // Bar 0 of the week is Monday, two days back, with 300 fuel. The tap is expected to switch
        // to the day tab (0) on that day.
        tapBar(showTab(1, R.id.tab_week), 0, 7);

        assertEquals(0, tabs.getCurrentTab());
        View day = activity.findViewById(R.id.tab_day);
        assertEquals("Monday, December 14", text(day, R.id.text_view_date));
        assertEquals("300", text(day, R.id.text_view_fuel));

        // Bar 8 of 31 is the month's ninth day, seven days back. Its Monday-to-Sunday week covers
        // nine to three days back, 1000 + 900 + ... + 400 = 4900, and the tap is expected to open
        // the week tab (1).
        tapBar(showTab(2, R.id.tab_month), 8, 31);

        assertEquals(1, tabs.getCurrentTab());
        View week = activity.findViewById(R.id.tab_week);
        assertEquals("Dec 07-13", text(week, R.id.text_view_date));
        assertEquals("4900", text(week, R.id.text_view_fuel));
    }

    @Test
    public void aMonthWithoutDataShowsItsEmptyState() {
        View month = showTab(2, R.id.tab_month);
        ViewPager pager = (ViewPager) month.findViewById(R.id.activity_graph_pager);
        // One page back from the current month is the previous month, which has no seeded rows.
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        settle();

        assertEquals("November 2026", text(month, R.id.text_view_date));
        assertEquals("--", text(month, R.id.text_view_fuel));
        assertEquals("--", text(month, R.id.text_view_steps));
        assertEquals("--", text(month, R.id.text_view_most_active_day));
        // With no sessions, the month's session summary is hidden rather than showing a zero
        // count.
        assertEquals(View.GONE, month.findViewById(R.id.activity_month_sessions).getVisibility());
    }

    @Test
    public void theMonthsSessionsAreCountedByTagAndOpenTheirHistory() {
        View sessions = showTab(2, R.id.tab_month).findViewById(R.id.activity_month_sessions);
        assertEquals("3 sessions", text(sessions, R.id.month_session_count_text));
        // Child 3 of the container is the summary for the null tag given to s3.
        View untagged = ((android.view.ViewGroup) sessions.findViewById(R.id.month_session_container)).getChildAt(3);
        assertEquals("1 times", text(untagged, R.id.session_summary_count_text));

        untagged.performClick();

        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(SessionsActivity.class.getName(), history.getComponent().getClassName());
        // The untagged session's null tag is passed on as a missing SESSION_TYPE_TAG extra.
        assertEquals(null, history.getStringExtra("SESSION_TYPE_TAG"));
        assertEquals(11, history.getIntExtra("SESSION_HISTORY_MONTH", -1));
    }
}
