/*
 * Tests the invites screen of ContentActivity against a local API server. setUp signs in u1 and
 * adds u2 and u3 on the server, each of whom sends u1 a friend invitation. It then runs a social
 * sync so the invites are stored locally, opens the activity and waits until the list shows two
 * rows. The tests accept, dismiss or view invites and check the list text, the unread count, the
 * home screen badges, and the server state after a further sync.
 */
package galralio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.Screens.idle;
import static standin.Screens.rows;
import static standin.Screens.waitFor;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsalix.fb.MainActivity;
import com.jalsalix.fb.R;
import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.social.data.NotificationsContract;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import standin.ApiServer;
import standin.LocalApi;
import standin.LocalServices;

@RunWith(RobolectricTestRunner.class)
public class InvitesScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private String annToken;
    private String cyToken;
    private ActivityController<ContentActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = LocalApi.start();
        annToken = LocalApi.signIn(server, context, "{\"email\":\"ann@example.com\",\"upmId\":\"u1\"}");
        ProfileStore.setUpmId(context, "u1");
        String bob = server.addUser(new JSONObject("{\"upmId\":\"u2\",\"screenName\":\"bob\",\"firstName\":\"Bob\",\"lastName\":\"Ray\"}"))
                .getString("access_token");
        cyToken = server.addUser(new JSONObject("{\"upmId\":\"u3\",\"screenName\":\"cyd\",\"firstName\":\"Cy\",\"lastName\":\"Ode\"}"))
                .getString("access_token");
        LocalApi.post(server, bob, "nsl/friend/invitation/create", "object={\"User\":{\"id\":\"u1\"}}");
        LocalApi.post(server, cyToken, "nsl/friend/invitation/create", "object={\"User\":{\"id\":\"u1\"}}");
        // Pulls both invites into the local notifications before the activity opens.
        LocalApi.syncSocial(context);
        controller = Robolectric.buildActivity(ContentActivity.class).setup();
        // The list fills asynchronously, so waiting here keeps later asserts from reading an empty
        // list.
        waitFor(() -> messages().size() == 2);
    }

    @After
    public void tearDown() {
        LocalApi.stop(server);
    }

    private List<String> messages() {
        return rows(controller.get(), R.id.notifications_invites_list, R.id.notifications_invites_row_text);
    }

    private ListView list() {
        return controller.get().findViewById(R.id.notifications_invites_list);
    }

    /** The row of the list for the nth invite (the find-friends header comes first). */
    private View invite(int n) {
        return list().getChildAt(n + 1);
    }

    @Test
    public void invitesFromTheServerAreListedWithTheUnreadCount() {
        // u3's invite was created after u2's yet is listed first, so the later invite leads the
        // list.
        assertEquals(Arrays.asList("Cy wants to be your friend", "Bob wants to be your friend"), messages());
        assertEquals("2", ((TextView) controller.get().findViewById(R.id.notifications_number_of_notifications_text))
                .getText().toString());
    }

    @Test
    public void acceptingMakesAFriendAndSyncs() throws Exception {
        // Row 0 is u3's invite, following the order checked in the listing test.
        invite(0).findViewById(R.id.notifications_invite_accept_button).performClick();
        waitFor(() -> messages().get(0).equals("Cy Ode is now your friend"));
        assertEquals("Cy Ode is now your friend", messages().get(0));
        // Accepting requests exactly one social sync for the stored account, and Robolectric's
        // ShadowContentResolver counts that request.
        assertEquals(1, ShadowContentResolver.getStatus(ProfileStore.getAccount(context), "com.jalsalix.social").syncRequests);
        // Running the sync sends the acceptance, after which the server lists u3 as u1's friend.
        LocalApi.syncSocial(context);
        assertEquals("u3", LocalApi.get(server, annToken, "v1.0/me/friends/all?startIndex=1&count=50")
                .getJSONArray("friends").getJSONObject(0).getString("upmId"));
    }

    @Test
    public void dismissingRemovesTheRowHereAndTheInviteOnTheServer() throws Exception {
        invite(0).findViewById(R.id.notifications_invite_reject_button).performClick();
        // Dismissing removes the row locally at once; the server only learns of it at the next
        // sync.
        waitFor(() -> messages().size() == 1);
        assertEquals(Collections.singletonList("Bob wants to be your friend"), messages());
        LocalApi.syncSocial(context);
        // Only u2's invite remains on the server for u1.
        JSONArray left = LocalApi.get(server, annToken, "v2.0/me/notifications").getJSONArray("notificationList");
        assertEquals(1, left.length());
        assertEquals("u2", left.getJSONObject(0).getString("fromUpmId"));
        // Dismissing declines: Cy gets no invite back.
        assertEquals(0, LocalApi.get(server, cyToken, "v2.0/me/notifications").getJSONArray("notificationList").length());
    }

    @Test
    public void invitesShownForTwoSecondsAreMarkedReadOnTheServerAndLeaveTheHomesBadges() throws Exception {
        LocalServices.start();
        ProfileStore.updateProfile(context, new JSONObject().put("discoveryToken", "11223344"));
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView drawerCount = home.findViewById(R.id.drawer_notifications_number);
        MenuItem bell = ((Toolbar) home.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(R.id.action_notification);
        // The badges update asynchronously, so the test waits until both unread invites are
        // counted.
        waitFor(() -> drawerCount.getText().toString().equals("2"));
        assertEquals(View.VISIBLE, drawerCount.getVisibility());
        assertEquals("2", drawerCount.getText().toString());
        assertTrue(bell.isVisible());
        assertEquals("2", ((TextView) bell.getActionView().findViewById(R.id.notifications_number)).getText().toString());

        // Keeps the invites on screen for 2000 ms of looper time before pausing, matching the two
        // seconds in the test name.
        idle(2000);
        controller.pause();
        // Waits for both conditions: no local notification still has status 0, and the drawer
        // badge is hidden.
        waitFor(() -> unread() == 0 && drawerCount.getVisibility() == View.GONE);
        assertEquals(View.GONE, drawerCount.getVisibility());
        assertFalse(bell.isVisible());
        // The read status reaches the server only through this sync.
        LocalApi.syncSocial(context);
        JSONArray invites = LocalApi.get(server, annToken, "v2.0/me/notifications").getJSONArray("notificationList");
        assertEquals("READ", invites.getJSONObject(0).getString("status"));
        assertEquals("READ", invites.getJSONObject(1).getString("status"));
    }

    private int unread() {
        try (Cursor unread = context.getContentResolver().query(NotificationsContract.NOTIFICATIONS_URI,
                new String[] {"_id"}, "notification_status = 0", null, null)) {
            return unread.getCount();
        }
    }
}
