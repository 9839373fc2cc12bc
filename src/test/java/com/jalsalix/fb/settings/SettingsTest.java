/*
 * Tests the settings screen reached from the drawer footer, against a local API server and a
 * simulated band whose settings map the tests preset and read. setUp builds MainActivity and taps
 * Settings. It then builds a second MainActivity from the intent that tap started, keeps the
 * SettingsFragment it hosts, and lets the services reach the band. Each test taps a preference
 * through its list row and answers the dialog that opens. It then checks the band's settings, the
 * server snapshot, the profile store or the next screen started.
 */
package com.jalsalix.fb.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TimePicker;

import com.jalsalix.fb.MainActivity;
import com.jalsalix.fb.R;
import com.jalsalix.fb.setup.SetupActivity;
import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.social.data.SocialNetworksContract;

import java.time.LocalDate;
import java.time.ZoneOffset;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;
import standin.LocalApi;
import standin.LocalServices;
import standin.SimulatedBand;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private String token;
    private SimulatedBand band;
    private SettingsFragment settings;

    /** A signed-in user with a band set up; its hours won are off. Settings open from the drawer. */
    @Before
    public void openSettingsWithTheBandNearby() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        server = LocalApi.start();
        token = LocalApi.signIn(server, app, "{\"email\":\"ann@example.com\",\"upmId\":\"u1\"}");
        LocalServices.bandSetUp(app);
        band = SimulatedBand.bringUp(app);
        // Written before LocalServices.start, so the value is on the band when the app first reads
        // it. The display test expects hoursWonPreference unchecked.
        band.settings.put(89, new byte[1]);
        LocalServices.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.drawer_footer_settings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The footer tap only records the intent; the settings fragment lives in the MainActivity
        // built from it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.main_content);
        LocalServices.deliverStarts();
        // Lets the started services connect to the band before any test reads or changes its
        // settings.
        LocalServices.settle(3000);
    }

    @After
    public void tearDown() {
        LocalApi.stop(server);
    }

    /** Taps the row of the preference in the list, as a user would. */
    private static void tap(ListView list, Preference preference) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matched by identity, so the argument must be the very object the adapter lists. The
            // first match is clicked, and a preference not in the list fails with its name.
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(preference + " not shown");
    }

    private Preference preference(int key) {
        // Keys are string resources, resolved through the app before the lookup.
        return settings.findPreference(app.getString(key));
    }

    @Test
    public void aDisplaySettingChangedInSettingsIsOnTheBandAndEachReadsBackIntoItsOwnPreference() {
        tap((ListView) settings.getView().findViewById(android.R.id.list),
                preference(R.string.prefs_nike_galralio_device_settings_screen));
        // The sub-screen opens in its own dialog, whose list holds the display checkboxes.
        PreferenceScreen device = (PreferenceScreen) preference(R.string.prefs_nike_galralio_device_settings_screen);
        assertTrue(settings.stepsPreference.isChecked());
        assertTrue(settings.caloriesPreference.isChecked());
        assertFalse(settings.hoursWonPreference.isChecked());

        tap((ListView) device.getDialog().findViewById(android.R.id.list), settings.caloriesPreference);
        LocalServices.settle(500);

        // After the tap, band setting 57 holds the single byte 0, and the checkbox is unchecked.
        assertArrayEquals(new byte[] {0}, band.settings.get(57));
        assertFalse(settings.caloriesPreference.isChecked());
    }

    private static TimePicker timePicker(View view) {
        // Searches depth-first. The loop only descends into view groups that are not TimePickers
        // themselves, and returns the first picker found in child order. A tree without one gives
        // null.
        for (int i = 0; view instanceof ViewGroup && !(view instanceof TimePicker) && i < ((ViewGroup) view).getChildCount(); i++) {
            TimePicker found = timePicker(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof TimePicker ? (TimePicker) view : null;
    }

    /** Picks the hour in the time preference's dialog and sets it. */
    private void pickHour(TimePreference preference, int hour) {
        tap((ListView) settings.getView().findViewById(android.R.id.list), preference);
        AlertDialog dialog = (AlertDialog) preference.getDialog();
        // Only the hour is set; the minute keeps whatever the dialog showed.
        timePicker(dialog.getWindow().getDecorView()).setCurrentHour(hour);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalServices.settle(500);
    }

    @Test
    public void aMoveReminderWindowThatEndsBeforeItStartsIsRefusedAndTheBandKeepsItsHours() {
        tap((ListView) settings.getView().findViewById(android.R.id.list), settings.moveRemindersPreference);
        LocalServices.settle(500);
        assertEquals(0x1FF00, band.intSetting(92)); // reminders in the hours 8 to 16, up to 17:00

        // A From hour of 18 would start after the 17:00 end, so it is refused with a toast and the
        // band's value is left unchanged.
        pickHour(settings.moveReminderFromPreference, 18);
        assertEquals(0x1FF00, band.intSetting(92));
        assertEquals(app.getString(R.string.move_reminder_stop_earlier_than_start_error), ShadowToast.getTextOfLatestToast());
        // A To hour of 21 is after the From hour, so it is written.
        pickHour(settings.moveReminderToPreference, 21);
        assertEquals(0x1FFF00, band.intSetting(92)); // from 8 still, up to 21:00
    }

    @Test
    public void aboutShowsTheAppsVersion() {
        // Both texts are built from the same version name.
        assertEquals("Version 1.0", preference(R.string.prefs_troubleshooting_support_about_app_version).getTitle());
        assertEquals("App version 1.0", preference(R.string.prefs_troubleshooting_version).getSummary());
    }

    @Test
    public void aNewDailyGoalReachesTheServerAndTheBand() throws Exception {
        tap((ListView) settings.getView().findViewById(android.R.id.list), preference(R.string.prefs_nike_galralio_daily_goal));
        LocalServices.settle(100);
        // The goal dialog is found by its fragment tag, not through the list.
        DialogFragment dialog = (DialogFragment) settings.getFragmentManager().findFragmentByTag("com.jalsalix.fragment.goal");
        EditText goal = dialog.getDialog().findViewById(R.id.goal_value);
        goal.requestFocus();
        goal.setText("2400");
        dialog.getDialog().findViewById(R.id.daily_goal_save).performClick();
        // Waits until the band's setting 46 exists and reads 2400. The null check comes first, so
        // the poll never reads an absent setting.
        LocalApi.idleUntil(() -> band.settings.get(46) != null && band.intSetting(46) == 2400);

        JSONArray week = LocalApi.get(server, token, "v2.0/me/snapshot")
                .getJSONObject("requestingAppSecificObjects").getJSONArray("dailyGoalsForCurrentWeek");
        // Entry 1 of the current week's goals starts tomorrow in UTC and carries the new value.
        assertEquals(LocalDate.now(ZoneOffset.UTC).plusDays(1).toString(), week.getJSONObject(1).getString("startTime"));
        assertEquals(2400, week.getJSONObject(1).getInt("value"));
        // Band setting 40 takes the same goal.
        assertEquals(2400, band.intSetting(40));
    }

    @Test
    public void aPrivacyChoiceReachesTheServer() throws Exception {
        tap((ListView) settings.getView().findViewById(android.R.id.list), preference(R.string.prefs_account_privacy_settings));
        PreferenceScreen privacy = (PreferenceScreen) preference(R.string.prefs_account_privacy_settings);
        // Waits for the server's PUBLIC setting to reach the profile store, so the tap below
        // changes a known value.
        LocalApi.idleUntil(() -> "PUBLIC".equals(ProfileStore.getGlobalPrivacy(app))); // downloaded
        privacy.getDialog().findViewById(R.id.privacy_setting_social).performClick();
        // The store changes first; the server snapshot is then read directly.
        LocalApi.idleUntil(() -> "SOCIAL".equals(ProfileStore.getGlobalPrivacy(app)));

        assertEquals("SOCIAL", LocalApi.get(server, token, "v2.0/me/snapshot").getJSONArray("userInfo")
                .getJSONObject(0).getString("globalPrivacy"));
    }

    @Test
    public void logoutSignsOutAndReturnsToSetup() {
        tap((ListView) settings.getView().findViewById(android.R.id.list), preference(R.string.prefs_account_logout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalServices.settle(300);

        // Logout must start SetupActivity and remove the account from the profile store.
        assertEquals(SetupActivity.class.getName(),
                shadowOf(settings.getActivity()).getNextStartedActivity().getComponent().getClassName());
        assertNull(ProfileStore.getAccount(app));
    }

    private boolean facebookLinkedOnTheServer() throws Exception {
        return LocalApi.get(server, token, "v2.0/me/snapshot").getJSONArray("userInfo").getJSONObject(0)
                .getBoolean("isFacebookLinked");
    }

    @Test
    public void facebookLinkedFromSettingsIsOnTheServerAndATapUnlinksIt() throws Exception {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        // The status preference is kept across both taps, since its title shows each reply.
        Preference status = preference(R.string.prefs_sharing_facebook_connection_status);
        // The sharing preference toggles: the first tap links the account and the second unlinks
        // it.
        tap(list, preference(R.string.prefs_sharing_facebook));
        // Linking is done when the status shows the connected name. After that, both the server
        // and the local social-network table must report the link.
        LocalApi.idleUntil(() -> status.getTitle().toString().equals("Connected as Test User"));
        assertTrue(facebookLinkedOnTheServer());
        assertTrue(SocialNetworksContract.isLinked(app.getContentResolver(), "facebook"));

        tap(list, preference(R.string.prefs_sharing_facebook));
        // The reply clears the flag that the tap set.
        LocalApi.idleUntil(() -> !SocialNetworksContract.isDirty(app.getContentResolver(), "facebook"));
        assertFalse(facebookLinkedOnTheServer());
        assertFalse(SocialNetworksContract.isLinked(app.getContentResolver(), "facebook"));
        assertEquals(app.getString(R.string.prefs_sharing_facebook_disconnected), status.getTitle());
    }
}
