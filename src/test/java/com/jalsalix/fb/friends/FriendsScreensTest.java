/*
 * Checks the friends screens against a local API server seeded in setUp. The signed-in user has
 * two accepted friends whose fuel is uploaded for today, yesterday and seven days back, and the
 * social data is synced before any screen opens. The tests cover the leaderboard periods,
 * swipe-to-remove with undo, member search and invites, another user's profile, and contact
 * matching. They wait on list rows through expectRows and read friend status from the friends
 * provider through friendStatus. swipe and choose send the touches and clicks a user would, and
 * choose idles the main looper after each click.
 */
package com.jalsalix.fb.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Screens.idle;
import static standin.Screens.rows;
import static standin.Screens.waitFor;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsalix.fb.R;
import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.social.data.FriendsContract;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;
import standin.LocalApi;
import standin.PhoneProvider;

@RunWith(RobolectricTestRunner.class)
public class FriendsScreensTest {

    private static final long DAY = 86400000L;
    private static final String DEE = "{\"upmId\":\"u4\",\"screenName\":\"deecee\",\"firstName\":\"Dee\","
            + "\"lastName\":\"Cyan\"}"; // public, as a user is who chose no privacy
    private final Context context = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private String annToken;

    @Before
    public void setUp() throws Exception {
        server = LocalApi.start();
        annToken = LocalApi.signIn(server, context, "{\"email\":\"ann@example.com\",\"upmId\":\"u1\",\"firstName\":\"Ann\"}");
        ProfileStore.setUpmId(context, "u1");
        String bob = server.addUser(new JSONObject("{\"upmId\":\"u2\",\"screenName\":\"bob\",\"firstName\":\"Bob\",\"lastName\":\"Ray\"}"))
                .getString("access_token");
        String cy = server.addUser(new JSONObject("{\"upmId\":\"u3\",\"screenName\":\"cyd\",\"firstName\":\"Cy\",\"lastName\":\"Ode\"}"))
                .getString("access_token");
        LocalApi.post(server, annToken, "nsl/friend/invitation/accept", "object={\"User\":{\"id\":\"u2\"}}");
        LocalApi.post(server, annToken, "nsl/friend/invitation/accept", "object={\"User\":{\"id\":\"u3\"}}");
        // Truncates to midnight UTC. For example, 129600000 (a day and a half into the epoch)
        // becomes 86400000.
        long today = System.currentTimeMillis() / DAY * DAY;
        // The expected leaderboard orders in the first test follow from these six uploads.
        LocalApi.uploadFuel(context, bob, today, 10);
        LocalApi.uploadFuel(context, bob, today - DAY, 40);
        LocalApi.uploadFuel(context, bob, today - 7 * DAY, 1);
        LocalApi.uploadFuel(context, cy, today, 30);
        LocalApi.uploadFuel(context, cy, today - DAY, 5);
        LocalApi.uploadFuel(context, cy, today - 7 * DAY, 100);
        LocalApi.syncSocial(context);
    }

    @After
    public void tearDown() {
        LocalApi.stop(server);
    }

    /** The friend_status of the user's row in the friends provider, or null without one. */
    private Integer friendStatus(String upmid) {
        try (Cursor row = context.getContentResolver().query(FriendsContract.CONTENT_URI,
                new String[] {"friend_status"}, "upmid = ?", new String[] {upmid}, null)) {
            // A missing row gives null rather than 0, so an absent friend can be told apart from
            // status 0.
            return row.moveToFirst() ? row.getInt(0) : null;
        }
    }

    /** Waits for the list to show these texts, top down. */
    private static void expectRows(Activity activity, int listId, int textId, List<String> expected) throws Exception {
        waitFor(() -> rows(activity, listId, textId).equals(expected));
        // The assert after the wait reports the expected and actual lists if waitFor returns
        // without a match.
        assertEquals(expected, rows(activity, listId, textId));
    }

    /** Opens the period drop-down and picks an option. */
    private static void choose(Activity activity, int optionId) {
        activity.findViewById(R.id.leaderboardCurrentContainer).performClick();
        // The 400 ms idle gives the opened drop-down time to show its options before one is
        // clicked.
        idle(400);
        activity.findViewById(optionId).performClick();
        idle(400);
    }

    @Test
    public void theLeaderboardOrdersFriendsByTheChosenPeriod() throws Exception {
        Activity activity = Robolectric.buildActivity(BaseFriendsActivity.class).setup().get();
        List<String> cyFirst = Arrays.asList("Cy Ode", "Bob Ray");
        List<String> bobFirst = Arrays.asList("Bob Ray", "Cy Ode");
        // Today: cy's user has 30 against bob's 10, so Cy comes first.
        expectRows(activity, R.id.friendsLeaderboardListView, R.id.leaderboardName, cyFirst);
        choose(activity, R.id.leaderboardYesterday);
        // Yesterday: bob's user has 40 against cy's 5.
        expectRows(activity, R.id.friendsLeaderboardListView, R.id.leaderboardName, bobFirst);
        choose(activity, R.id.leaderboardLastWeek);
        // Seven days back always lies in the previous Monday-to-Sunday week, where cy's 100
        // outweighs bob's 1. Even with yesterday added on a Monday, 105 beats 41.
        expectRows(activity, R.id.friendsLeaderboardListView, R.id.leaderboardName, cyFirst);
        // This week (from Monday) holds yesterday too, unless today is Monday.
        choose(activity, R.id.leaderboardThisWeek);
        boolean monday = LocalDate.now(ZoneOffset.UTC).getDayOfWeek() == DayOfWeek.MONDAY;
        // Off Monday: bob 10 + 40 = 50 against cy 30 + 5 = 35. On Monday only today counts, 10
        // against 30.
        expectRows(activity, R.id.friendsLeaderboardListView, R.id.leaderboardName, monday ? cyFirst : bobFirst);
    }

    @Test
    public void aFriendSwipedAwayCanBeUndoneAndIsUnfriendedOnceTheUndoIsGone() throws Exception {
        ActivityController<FriendsActivity> controller = Robolectric.buildActivity(FriendsActivity.class,
                FriendsActivity.createFriendsIntent(context)).setup();
        Activity activity = controller.get();
        expectRows(activity, R.id.friends_listview, R.id.friends_result_text, Arrays.asList("BOB RAY", "CY ODE"));
        ListView list = activity.findViewById(R.id.friends_listview);
        // After the swipe, the list's child 0 is expected to hold the undo button, while the rows
        // read by expectRows list only the remaining friend.
        swipe(list, 0);
        expectRows(activity, R.id.friends_listview, R.id.friends_result_text, Arrays.asList("CY ODE"));
        list.getChildAt(0).findViewById(R.id.undo_item_button).performClick();
        expectRows(activity, R.id.friends_listview, R.id.friends_result_text, Arrays.asList("BOB RAY", "CY ODE"));
        // Undo must leave the stored status untouched, at 0.
        assertEquals(Integer.valueOf(0), friendStatus("u2"));

        // Idling 1000 ms lets the first swipe's undo run out before the second swipe.
        idle(1000);
        swipe(list, 0);
        expectRows(activity, R.id.friends_listview, R.id.friends_result_text, Arrays.asList("CY ODE"));
        // The test expects pausing the screen to commit the removal: status 2 in the provider, and
        // after a sync one friend left on the server.
        controller.pause();
        assertEquals(Integer.valueOf(2), friendStatus("u2"));
        LocalApi.syncSocial(context);
        assertEquals(1, LocalApi.get(server, annToken, "v1.0/me/friends/all?startIndex=1&count=50").getInt("count"));
    }

    @Test
    public void aSearchOfThreeLettersFindsMembersAndAnInviteMarksThemPending() throws Exception {
        String deeToken = server.addUser(new JSONObject(DEE)).getString("access_token");
        Activity activity = Robolectric.buildActivity(FriendsActivity.class,
                FriendsActivity.createSearchIntent(context)).setup().get();
        TextView search = activity.findViewById(R.id.friends_search_text);
        // Two letters filter only the existing friends. The member search below refuses them with
        // the too-short text.
        search.setText("cy");
        expectRows(activity, R.id.friends_search_listview, R.id.friends_result_text, Arrays.asList("CY ODE"));
        activity.findViewById(R.id.friends_search_nike_container).performClick();
        assertEquals(activity.getString(R.string.friends_search_text_too_short),
                ((TextView) activity.findViewById(R.id.friends_search_nike_text)).getText().toString());

        // Three letters are enough for the member search, which here matches only the newly added
        // user.
        search.setText("cya");
        activity.findViewById(R.id.friends_search_nike_container).performClick();
        expectRows(activity, R.id.friends_search_listview, R.id.friends_result_text, Arrays.asList("DEE CYAN"));
        ListView list = activity.findViewById(R.id.friends_search_listview);
        list.getChildAt(0).findViewById(R.id.friends_result_add).performClick();
        waitFor(() -> list.getChildAt(0).findViewById(R.id.friends_result_pending).isShown());
        // The invited user's row holds status 1, and the server must list the invite in that
        // user's notifications.
        assertEquals(Integer.valueOf(1), friendStatus("u4"));
        assertEquals("u1", LocalApi.get(server, deeToken, "v2.0/me/notifications")
                .getJSONArray("notificationList").getJSONObject(0).getString("fromUpmId"));
    }

    @Test
    public void anotherUsersProfileShowsTheirSnapshotAndInvitesThem() throws Exception {
        String deeToken = server.addUser(new JSONObject(DEE)).getString("access_token");
        LocalApi.uploadFuel(context, deeToken, System.currentTimeMillis() / DAY * DAY, 12);
        Activity activity;
        // The server's answers wait until the screen is up, as they do on a phone's network.
        synchronized (server) {
            activity = Robolectric.buildActivity(FriendsActivity.class,
                    FriendsActivity.createProfileIntent(context, "u4", false)).setup().get();
        }
        // The action bar title changes to the user's full name once the profile has loaded, so the
        // wait ends there.
        waitFor(() -> "Dee Cyan".equals(String.valueOf(activity.getActionBar().getTitle())));
        assertEquals("12", ((TextView) activity.findViewById(R.id.textViewLifetimeTotalFuel)).getText().toString());
        // The profile's JSON sets no privacy, so the private layout must stay hidden.
        assertFalse(activity.findViewById(R.id.profile_private_layout).isShown());
        shadowOf(activity).clickMenuItem(R.id.profile_add_friend);
        waitFor(() -> friendStatus("u4") != null);
        assertEquals(Integer.valueOf(1), friendStatus("u4"));
        assertEquals(1, LocalApi.get(server, deeToken, "v2.0/me/notifications").getJSONArray("notificationList").length());
    }

    /** Host part: the phone's contacts, two e-mail addresses. */
    public static class Contacts extends PhoneProvider {
        /**
         * Answers every query with the same two rows and ignores the uri, selection, arguments and
         * order. Each row has three values, so the requested projection must name three columns or
         * MatrixCursor.addRow throws.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor contacts = new MatrixCursor(projection);
            contacts.addRow(new Object[] {"dee@example.com", "Dee C", "Dee C"});
            contacts.addRow(new Object[] {"zed@example.com", "Zed", "Zed"});
            return contacts;
        }
    }

    @Test
    public void contactsAreMatchedByEmailAndTheOthersInvitedByEmail() throws Exception {
        // Registers the class under the platform contacts authority, so the app's contacts queries
        // reach it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // Only the first contact's address belongs to a member. The other address stays a plain
        // e-mail invite.
        server.addUser(new JSONObject(DEE).put("email", "dee@example.com"));
        Activity activity = Robolectric.buildActivity(FriendsActivity.class,
                FriendsActivity.createSearchIntent(context)).setup().get();
        activity.findViewById(R.id.friends_provider_contacts).performClick();
        // A header, the member, a header, the address to invite.
        expectRows(activity, R.id.friends_listview, R.id.friends_result_text, Arrays.asList("DEE CYAN", "ZED"));
        ListView list = activity.findViewById(R.id.friends_listview);
        // Child 1, after the members header, is the matched member, and it offers the add button.
        assertTrue(list.getChildAt(1).findViewById(R.id.friends_result_add).isShown());
        // Child 3, after the second header, is the unmatched address, invited by e-mail. A toast
        // and the pending mark are expected.
        list.getChildAt(3).findViewById(R.id.friends_result_email).performClick();
        waitFor(() -> list.getChildAt(3).findViewById(R.id.friends_result_pending).isShown());
        assertEquals(activity.getString(R.string.friends_invitation_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(list.getChildAt(3).findViewById(R.id.friends_result_pending).isShown());
    }

    /** Drags a row of the list to the right, as a finger would. */
    private static void swipe(ListView list, int row) {
        View child = list.getChildAt(row);
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        // The vertical centre of the row in screen coordinates, since the events are built there
        // and shifted back by offsetLocation.
        float y = at[1] + child.getTop() + child.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            // Eleven events, 20 ms apart: a down, nine moves and an up.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // x starts 10 px into the list and steps by width / 11. With a width of 1100 and the
            // list at x 0, it goes 10, 110, ... up to 1010 at the up event.
            MotionEvent event = MotionEvent.obtain(time, time + i * 20, action, at[0] + 10 + i * list.getWidth() / 11f, y, 0);
            // Shifts the event from screen to list coordinates, the frame dispatchTouchEvent on
            // the list works in.
            event.offsetLocation(-at[0], -at[1]);
            list.dispatchTouchEvent(event);
        }
    }
}
