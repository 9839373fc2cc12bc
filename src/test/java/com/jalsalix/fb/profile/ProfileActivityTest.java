/*
 * Checks the profile screen against a local API server. setUp signs in, uploads fuel for two days
 * and runs the profile sync adapter, and only then builds ProfileActivity under a fixed clock.
 * Tests read the screen's views, or take the intent a tap started and build the next activity from
 * it by hand, because Robolectric records started activities without launching them. AsyncTasks
 * run inline and the main looper is idled after taps, so each assertion sees that tap's work as
 * finished.
 */
package com.jalsalix.fb.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.jalsalix.fb.R;
import com.jalsalix.fb.activity.ActivityActivity;
import com.jalsalix.fb.activity.ActivityGraphFragment;
import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.profile.data.ProfileSyncAdapter;

import galralio.ContentActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.ApiServer;
import standin.LocalApi;
import standin.PhoneProvider;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * Milliseconds in a day, 24 × 3600 × 1000. TODAY is a midnight, and every time below is an
     * offset from it.
     */
    private static final long DAY = 86400000L;
    /** Wednesday 2026-12-16, 00:00 UTC. */
    private static final long TODAY = 1797379200000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private String token;
    private Activity activity;

    /** A gallery that holds one photo. */
    public static class Gallery extends PhoneProvider {
        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }

    /**
     * Ann has two days of band fuel on the server (500 on Monday the 14th, 300 on Tuesday the
     * 8th), and the profile sync has stored her profile; then she opens her profile.
     */
    @Before
    public void setUp() throws Exception {
        // Puts the clock at 16:00 of TODAY, so the best day, week and month the screen computes
        // come out the same on every run.
        SystemClock.setCurrentTimeMillis(TODAY + 16 * 3600000L);
        // Runs each AsyncTask on the calling thread, so loads started during setup are done when
        // it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = LocalApi.start();
        String profile = "{\"email\":\"ann@example.com\",\"upmId\":\"u1\",\"firstName\":\"Ann\","
                + "\"lastName\":\"Lee\",\"gender\":\"f\",\"discoveryToken\":\"00112233\"}";
        token = LocalApi.signIn(server, context, profile);
        ProfileStore.updateProfile(context, new JSONObject(profile));
        // Each upload starts at 08:00 of its day. The assertions expect the two given values
        // summed per day (300 + 200 = 500 and 100 + 200 = 300), and 800 as both the lifetime total
        // and the best month.
        LocalApi.uploadFuel(context, token, TODAY - 2 * DAY + 8 * 3600000L, 300, 200);
        LocalApi.uploadFuel(context, token, TODAY - 8 * DAY + 8 * 3600000L, 100, 200);
        // Passes an empty extras bundle, unlike the photo test, which passes the extras the app
        // asked for.
        sync(new Bundle());

        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Runs messages posted during setup, among them the first-visit info dialog that the first
        // test expects to find.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        LocalApi.stop(server);
    }

    private void sync(Bundle extras) throws Exception {
        // Runs the profile sync adapter under the same authority the photo test reads the
        // requested sync from.
        LocalApi.sync(new ProfileSyncAdapter(context, false), "com.jalsalix.profile", extras);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theProfileShowsTheSyncedProfileAndRecordsAndExplainsMilestones() {
        assertEquals("Ann Lee", activity.getTitle().toString());
        assertEquals("800", text(activity.findViewById(R.id.profile), R.id.textViewLifetimeTotalFuel));
        View bestDay = activity.findViewById(R.id.bestDay);
        assertEquals("Dec 14, 2026", text(bestDay, R.id.timeEarned));
        assertEquals("500", text(bestDay, R.id.value));
        assertEquals("800", text(activity.findViewById(R.id.bestMonth), R.id.value));
        // The best week is the one holding the 500 day, shown as a Monday-to-Sunday range with
        // thin spaces around the en dash.
        assertEquals("December 14\u2009\u2013\u200920, 2026", text(activity.findViewById(R.id.bestWeek), R.id.timeEarned));

        // The dialog is shown on the first visit. A tap on its view closes it, and the idle lets
        // the fragment removal commit before the lookup.
        Fragment firstVisit = activity.getFragmentManager().findFragmentByTag("masterFuelInfoDialog");
        firstVisit.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("masterFuelInfoDialog"));
        // The fuel icon brings the same dialog back under the same tag.
        activity.findViewById(R.id.iv_master_fuel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("masterFuelInfoDialog"));
    }

    @Test
    public void bestDaysListOneRowAWeekdayAndOpenTheDay() {
        activity.findViewById(R.id.bestSevenDays).performClick();
        Intent bestDaysIntent = shadowOf(activity).getNextStartedActivity();
        Activity bestDays = Robolectric.buildActivity(ProfileBestDaysActivity.class, bestDaysIntent).setup().get();

        View monday = bestDays.findViewById(R.id.profileBestMonday);
        assertEquals("Monday", text(monday, R.id.profile_best_day_name));
        assertEquals("500", text(monday, R.id.profile_best_day_value));
        assertEquals("300", text(bestDays.findViewById(R.id.profileBestTuesday), R.id.profile_best_day_value));
        View sunday = bestDays.findViewById(R.id.profileBestSunday);
        assertEquals("Sunday", text(sunday, R.id.profile_best_day_name));
        // A weekday with no fuel shows two dashes instead of a zero.
        assertEquals("--", text(sunday, R.id.profile_best_day_value));

        monday.performClick();

        // Opening a day starts ActivityActivity on tab 0 at that day's midnight, TODAY - 2 × DAY,
        // not at the 08:00 time of its upload.
        Intent day = shadowOf(bestDays).getNextStartedActivity();
        assertEquals(ActivityActivity.class.getName(), day.getComponent().getClassName());
        assertEquals(0, day.getIntExtra(ActivityGraphFragment.START_TAB_TAG, -1));
        assertEquals(TODAY - 2 * DAY, day.getLongExtra(ActivityGraphFragment.IDEALIZED_START_TIMESTAMP_TAG, 0));

        // best days has no drawer; its bell still opens the notifications
        shadowOf(bestDays).clickMenuItem(R.id.action_notification);
        assertEquals(ContentActivity.class.getName(), shadowOf(bestDays).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCroppedPhotoIsUploadedToTheServer() throws Exception {
        // Gallery answers image/jpeg for every URI, and the shadow resolver serves a 40 × 30 JPEG
        // for the photo's URI, so the picked document reads as an image.
        Uri photo = Uri.parse("content://gallery/photo1");
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(context.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));

        activity.findViewById(R.id.profile_avatar_holder).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The avatar tap starts a document picker for a result, and the result is fed back by hand
        // with the photo's URI.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        // The app then asks for a crop, naming in EXTRA_OUTPUT the file it wants written.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Activity cropper = Robolectric.buildActivity(PhotoCropperActivity.class, crop).setup().get();
        cropper.findViewById(R.id.photo_cropper_done).performClick();
        // The cropper's result code and intent, set when Done is tapped, go back to the profile
        // screen as the crop's result.
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        Account account = ProfileStore.getAccount(context);
        // The app requests a sync through the content resolver instead of running it. The shadow
        // records the request, and its extras are replayed here.
        Bundle requested = ShadowContentResolver.getStatus(account, "com.jalsalix.profile").syncExtras;
        sync(requested);

        assertEquals(output.getPath(), requested.getString("sync_profile_photo_only"));
        // The upload is judged byte by byte: the file the cropper wrote must equal what the server
        // serves at the snapshot's avatarFullUrl.
        byte[] cropped = Files.readAllBytes(Paths.get(output.getPath()));
        String avatar = LocalApi.get(server, token, "v2.0/me/snapshot").getJSONArray("userInfo")
                .getJSONObject(0).getString("avatarFullUrl");
        try (InputStream onServer = new URL(avatar).openStream()) {
            assertArrayEquals(cropped, onServer.readAllBytes());
        }
    }
}
