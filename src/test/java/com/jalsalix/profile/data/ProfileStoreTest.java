/*
 * Checks that ProfileStore round-trips a profile reply. Before any update the discovery token
 * reads null and the first daily goal reads -1. updateProfile copies the JSON fields into stored
 * values that the getters read back, and clearProfile removes them again.
 */
package com.jalsalix.profile.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void updateProfileStoresTheProfileReply() throws Exception {
        // These asserts run before any update and rely on Robolectric creating a fresh application
        // for each test, so nothing stored by another test is visible.
        assertNull(ProfileStore.getDiscoveryToken(context));
        assertEquals(-1, ProfileStore.getFirstDailyGoalMillis(context));

        ProfileStore.updateProfile(context, new JSONObject("{\"email\":\"ann@example.com\",\"upmId\":\"u1\","
                + "\"screenName\":\"ann\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"gender\":\"f\","
                + "\"dateOfBirth\":\"1990-01-01\",\"discoveryToken\":\"0A1b\",\"firstDailyGoalDate\":\"2014-01-05\"}"));

        assertEquals("u1", ProfileStore.getUpmId(context));
        assertEquals("ann", ProfileStore.getScreenName(context));
        assertEquals("Ann", ProfileStore.getFirstName(context));
        assertEquals("f", ProfileStore.getGender(context));
        // The hex token is parsed two digits per byte, regardless of letter case, so "0A1b"
        // becomes 0x0A, 0x1B.
        assertArrayEquals(new byte[] { 0x0A, 0x1B }, ProfileStore.getDiscoveryToken(context));
        // The first-daily-goal date string is expected back as the epoch milliseconds of that
        // day's midnight in UTC.
        assertEquals(1388880000000L, ProfileStore.getFirstDailyGoalMillis(context));

        ProfileStore.clearProfile(context);
        assertNull(ProfileStore.getUpmId(context));
    }
}
