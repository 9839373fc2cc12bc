/*
 * Drives the social sync against a local API server with two users: the signed-in account u1, and
 * u2, added directly on the server. The one test follows an invite from u2. The first sync
 * downloads it as a friend row with status 3 and one notification. A local edit then sets status 0
 * and dirty 1, and a second sync sends the acceptance, clears the dirty flag and fills in today's
 * fuel.
 */
package com.jalsalix.social.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.jalsalix.social.data.FriendsContract;
import com.jalsalix.social.data.NotificationsContract;

import galralio.FriendRequests;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;
import standin.LocalApi;

@RunWith(RobolectricTestRunner.class)
public class SocialSyncAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private String bobToken;

    @Before
    public void setUp() throws Exception {
        server = LocalApi.start();
        LocalApi.signIn(server, context, "{\"email\":\"ann@example.com\",\"upmId\":\"u1\"}");
        // addUser returns JSON whose access_token lets the test act as u2 directly on the server.
        bobToken = server.addUser(new JSONObject("{\"upmId\":\"u2\",\"screenName\":\"bob\",\"firstName\":\"Bob\","
                + "\"lastName\":\"Ray\"}")).getString("access_token");
    }

    @After
    public void tearDown() {
        LocalApi.stop(server);
    }

    /**
     * Returns u2's friend row with columns in a fixed order: status, dirty, fuel today and screen
     * name. It fails if the row is absent, and the caller closes the cursor.
     */
    private Cursor bob() {
        Cursor bob = context.getContentResolver().query(FriendsContract.CONTENT_URI,
                new String[] {"friend_status", "friend_dirty", "fuel_today", "screen_name"}, "upmid = ?",
                new String[] {"u2"}, null);
        assertTrue(bob.moveToFirst());
        return bob;
    }

    @Test
    public void anInviteIsDownloadedAndItsAcceptanceMakesAFriendWithTodaysFuel() throws Exception {
        LocalApi.post(server, bobToken, "nsl/friend/invitation/create",
                "object=" + FriendRequests.userIdBody("u1"));
        // Rounds down to midnight UTC of the current day, the day the uploaded fuel belongs to.
        long today = System.currentTimeMillis() / 86400000L * 86400000L;
        // The fuel of 7 expected after acceptance equals 3 + 4 from this upload.
        LocalApi.uploadFuel(context, bobToken, today, 3, 4);

        assertFalse(LocalApi.syncSocial(context).hasError());
        try (Cursor invited = bob(); Cursor notifications = context.getContentResolver().query(
                NotificationsContract.NOTIFICATIONS_URI, new String[] {"event_type"}, null, null, null)) {
            // Status 3 is how a downloaded, not yet answered invite appears on the friend row.
            assertEquals(3, invited.getInt(0));
            assertEquals("bob", invited.getString(3));
            assertEquals(1, notifications.getCount());
        }

        ContentValues accept = new ContentValues();
        accept.put("friend_status", 0);
        accept.put("friend_dirty", 1);
        // Setting dirty is what makes the next sync send the status change; that sync then resets
        // dirty to 0.
        context.getContentResolver().update(FriendsContract.CONTENT_URI, accept, "upmid = ?", new String[] {"u2"});
        assertFalse(LocalApi.syncSocial(context).hasError());
        try (Cursor friend = bob()) {
            assertEquals(0, friend.getInt(0));
            assertEquals(0, friend.getInt(1));
            assertEquals(7, friend.getInt(2));
        }
    }
}
