/*
 * Runs ProfileSyncAdapter against a local API server with a signed-in user and checks both
 * directions of a profile sync. Server data (lifetime fuel, community average and the user's own
 * friend row) lands in local stores, and a locally renamed, dirty band is pushed to the server and
 * marked clean. A second path, selected by the sync_profile_photo_only extra, uploads a file and
 * stores the avatar URL the server hands back. Each test starts the server in setUp and stops it
 * in tearDown, so no server state carries from one test to the next.
 */
package com.jalsalix.profile.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import com.jalsalix.fuel.data.DeviceTable;
import com.jalsalix.fuel.data.SyncStatsContract;
import com.jalsalix.social.data.FriendsContract;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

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
public class ProfileSyncAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private ApiServer server;
    private String token;

    @Before
    public void setUp() throws Exception {
        // Aligns Robolectric's SystemClock with the wall clock, so clock-based code agrees with
        // the day boundary computed from System.currentTimeMillis in the test.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        server = LocalApi.start();
        // signIn returns the access token used for direct API calls below, and the profile JSON
        // sets the screen name that is later expected on the user's own friend row.
        token = LocalApi.signIn(server, context, "{\"email\":\"ann@example.com\",\"upmId\":\"u1\","
                + "\"screenName\":\"ann\",\"gender\":\"f\",\"dateOfBirth\":\"1990-05-01\"}");
    }

    @After
    public void tearDown() {
        LocalApi.stop(server);
    }

    private void sync(Bundle extras) throws Exception {
        // Each sync builds a new adapter instance, and the test fails if the returned result
        // reports any error.
        assertFalse(LocalApi.sync(new ProfileSyncAdapter(context, false), "com.jalsalix.profile", extras).hasError());
    }

    @Test
    public void profileSyncStoresTheSnapshotAndCommunityAndSendsTheRenamedBand() throws Exception {
        // Rounds down to a multiple of 86400000 ms, which is midnight UTC of the current day; for
        // example, 90000000 becomes 86400000.
        long today = System.currentTimeMillis() / 86400000L * 86400000L;
        // The lifetime and community values of 42 expected below equal 30 + 12 from this upload.
        LocalApi.uploadFuel(context, token, today, 30, 12);
        Uri earlierSync = SyncStatsContract.insertSyncStat(resolver, "ann@example.com", 2);
        SyncStatsContract.updateSyncStat(resolver, earlierSync, System.currentTimeMillis(), 1);
        ContentValues band = new ContentValues();
        band.put("serial_number", "S1");
        band.put("uuid", "uuid-1");
        band.put("name", "Ann's band");
        // dirty = 1 marks the band as changed locally. The sync is expected to send it to the
        // server and reset the flag to 0.
        band.put("dirty", 1);
        resolver.insert(DeviceTable.devicesUri, band);

        sync(new Bundle());

        assertEquals(42, ProfileStore.getLifetimeTotalFuel(context));
        assertEquals(42, ProfileStore.getCommunityAverageFuel(context));
        // is_me = 1 selects the signed-in user's own row among the friends.
        try (Cursor me = resolver.query(FriendsContract.CONTENT_URI, new String[] {"screen_name"}, "is_me = 1",
                null, null)) {
            assertTrue(me.moveToFirst());
            assertEquals("ann", me.getString(0));
        }
        // Reads the server's device list to confirm that the local band name arrived as
        // deviceString together with its serial number.
        JSONObject device = LocalApi.get(server, token, "v1.0/me/device").getJSONArray("userDeviceList").getJSONObject(0);
        assertEquals("Ann's band", device.getString("deviceString"));
        assertEquals("S1", device.getString("serialNumber"));
        try (Cursor local = resolver.query(DeviceTable.devicesUri, new String[] {"dirty"}, null, null, null)) {
            assertTrue(local.moveToFirst());
            assertEquals(0, local.getInt(0));
        }
    }

    @Test
    public void aPhotoSyncUploadsThePhotoThatBecomesTheAvatar() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        // The downloaded avatar is compared with these exact bytes, so any change to the content
        // during upload or storage fails the test.
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, 13, 10, 0, 45, 45, (byte) 0xff, (byte) 0xd9};
        Files.write(photo.toPath(), bytes);
        Bundle extras = new Bundle();
        // This extra carries the file path and selects the photo-only sync path.
        extras.putString("sync_profile_photo_only", photo.getPath());

        sync(extras);

        // Opens the stored avatar URL, which must serve the uploaded content back from the local
        // server.
        try (InputStream avatar = new URL(ProfileStore.getAvatarUrl(context)).openStream()) {
            assertArrayEquals(bytes, avatar.readAllBytes());
        }
    }
}
