/*
 * Exercises SocialProvider through a ContentResolver after registering it with Robolectric under
 * SocialContract.AUTHORITY. The tests cover the friend-notification join, soft delete of
 * notifications, the text handling of the upmid and screen name columns, the WIPE call method, and
 * the SocialNetworksContract helpers for lookup, link state and dirty state.
 * insertFriendWithInvite builds the shared fixture: a friend row, plus an invite notification that
 * points at it by friend id.
 */
package com.jalsalix.social.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocialProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // This runs before any resolver call in a test, so that calls for this authority reach a
        // SocialProvider instance.
        Robolectric.setupContentProvider(SocialProvider.class, SocialContract.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private Uri insertFriendWithInvite(String upmid, String uuid) {
        ContentValues friend = new ContentValues();
        friend.put(FriendsContract.FRIENDS_UPMID, upmid);
        friend.put(FriendsContract.FRIENDS_SCREEN_NAME, "screen-" + upmid);
        friend.put(FriendsContract.FRIENDS_FIRST_NAME, "Ann");
        Uri friendUri = resolver.insert(FriendsContract.CONTENT_URI, friend);
        ContentValues invite = new ContentValues();
        // The invite refers to its friend by the id parsed from the returned friend URI, and the
        // join below pairs the two rows through it.
        invite.put(NotificationsContract.NOTIFICATIONS_FRIEND_ID, FriendsContract.getFriendId(friendUri));
        invite.put(NotificationsContract.NOTIFICATIONS_UUID, uuid);
        invite.put(NotificationsContract.NOTIFICATIONS_EVENT_TYPE, "FRIEND.INVITE");
        invite.put(NotificationsContract.NOTIFICATIONS_UTC_MILLIS, 1000L);
        return resolver.insert(NotificationsContract.NOTIFICATIONS_URI, invite);
    }

    @Test
    public void invitesJoinTheirFriendAndDeleteOnlyFlagsTheRow() {
        Uri invite = insertFriendWithInvite("u1", "n1");

        // The join URI lets one projection mix a friend column with a notification column.
        try (Cursor joined = resolver.query(NotificationsContract.FRIEND_NOTIFICATIONS_URI,
                new String[] { FriendsContract.FRIENDS_FIRST_NAME, NotificationsContract.NOTIFICATIONS_UUID }, null, null, null)) {
            assertTrue(joined.moveToFirst());
            assertEquals("Ann", joined.getString(0));
            assertEquals("n1", joined.getString(1));
        }

        // Delete reports one row affected, yet the row stays. The query that follows still finds
        // it, with both the deleted and dirty columns set to 1.
        assertEquals(1, resolver.delete(invite, null, null));
        try (Cursor row = resolver.query(invite, new String[] { NotificationsContract.NOTIFICATIONS_DELETED,
                NotificationsContract.NOTIFICATIONS_DIRTY }, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertEquals(1, row.getInt(1));
        }
    }

    @Test
    public void aNumberLikeUpmidAndScreenNameKeepTheirLeadingZeros() {
        ContentValues friend = new ContentValues();
        friend.put(FriendsContract.FRIENDS_UPMID, "0042");
        friend.put(FriendsContract.FRIENDS_SCREEN_NAME, "007");
        Uri friendUri = resolver.insert(FriendsContract.CONTENT_URI, friend);

        try (Cursor row = resolver.query(friendUri, new String[] { FriendsContract.FRIENDS_UPMID,
                FriendsContract.FRIENDS_SCREEN_NAME }, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("0042", row.getString(0));
            assertEquals("007", row.getString(1));
        }
    }

    @Test
    public void wipeEmptiesFriendsAndNotifications() {
        insertFriendWithInvite("u2", "n2");

        // WIPE takes no argument or extras and clears both the friends and the notifications in
        // one call.
        resolver.call(SocialContract.BASE_URI, SocialContract.Method.WIPE, null, null);

        try (Cursor friends = resolver.query(FriendsContract.CONTENT_URI, null, null, null, null);
             Cursor invites = resolver.query(NotificationsContract.NOTIFICATIONS_URI, null, null, null, null)) {
            assertEquals(0, friends.getCount());
            assertEquals(0, invites.getCount());
        }
    }

    @Test
    public void socialNetworksAreLookedUpByNetworkId() {
        // As the asserts below show, this insert yields a network row that reads as linked and not
        // dirty.
        SocialNetworksContract.insertNetwork(resolver, "u1", "token", "facebook", true, false);
        long id = SocialNetworksContract.lookupNetworkId(resolver, "facebook");

        assertTrue(id > 0);
        assertTrue(SocialNetworksContract.isLinked(resolver, "facebook"));
        assertEquals(false, SocialNetworksContract.isDirty(resolver, "facebook"));
        // setDirtyFlag works on the row id returned by lookupNetworkId, while isLinked and isDirty
        // take the network name.
        SocialNetworksContract.setDirtyFlag(resolver, id, true);
        assertTrue(SocialNetworksContract.isDirty(resolver, "facebook"));
        // A network name with no row returns -1 rather than throwing.
        assertEquals(-1, SocialNetworksContract.lookupNetworkId(resolver, "twitter"));
    }
}
