/*
 * Checks a signed-in app through its screens and background paths against a local API server.
 * signedIn leaves the account, profile and band set up and starts the local services before each
 * test, and tearDown stops the server. The tests launch the home and open each drawer entry, start
 * the logout intent and wait until the discovery token is gone, or deliver a push and count the
 * sync requests it caused.
 */
package com.jalsalix.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import com.facebook.Session;
import com.jalsalix.fb.activity.ActivityActivity;
import com.jalsalix.fb.friends.BaseFriendsActivity;
import com.jalsalix.fb.profile.ProfileActivity;
import com.jalsalix.fb.sessions.BaseSessionsActivity;
import com.jalsalix.fb.settings.SettingsFragment;
import com.jalsalix.fb.setup.SetupActivity;
import com.jalsalix.fuel.data.DeviceTable;
import com.jalsalix.profile.data.ProfileStore;
import com.urbanairship.push.PushManager;

import galralio.ContentActivity;
import galralio.TodayFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;
import standin.LocalApi;
import standin.LocalServices;
import standin.RunApp;

/** The start (job 1), sign-out (job 10) and push (job 20) of a signed-in phone. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ApiServer server;

    /** A phone that went through setup: the account, the profile and the user's band. */
    @Before
    public void signedIn() throws Exception {
        server = LocalApi.start();
        // The same JSON serves the server sign-in and the stored profile, so the name shown at the
        // top of the drawer matches the account.
        String profile = "{\"email\":\"ann@example.com\",\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"discoveryToken\":\"11223344\"}";
        LocalApi.signIn(server, context, profile);
        LocalServices.bandSetUp(context);
        ProfileStore.updateProfile(context, new JSONObject(profile));
        LocalServices.start();
    }

    @After
    public void tearDown() {
        LocalApi.stop(server);
    }

    @Test
    public void theLauncherShowsTheHomeWhoseDrawerOpensEachScreen() throws Exception {
        Activity home = RunApp.launch().get();
        assertTrue(home instanceof MainActivity);
        assertTrue(home.getFragmentManager().findFragmentById(R.id.main_content) instanceof TodayFragment);
        RunApp.openDrawer(home);
        assertTrue(RunApp.screen(home).contains("Ann\nToday\nActivity\nSessions\nFriends\n"));

        ListView items = home.findViewById(R.id.drawer_list);
        // Today (1) is the home itself.
        int[] positions = {0, 2, 3, 4};
        Class<?>[] screens = {ProfileActivity.class, ActivityActivity.class, BaseSessionsActivity.class,
                BaseFriendsActivity.class};
        for (int i = 0; i < positions.length; i++) {
            // The clicked view is passed as null and the row id as equal to the position.
            // RunApp.next() then takes the activity that click started.
            items.performItemClick(null, positions[i], positions[i]);
            assertEquals(screens[i], RunApp.next().get().getClass());
        }
        home.findViewById(R.id.drawer_notifications).performClick();
        assertEquals(ContentActivity.class, RunApp.next().get().getClass());
        home.findViewById(R.id.drawer_footer_settings).performClick();
        Activity settings = RunApp.next().get();
        assertTrue(settings.getFragmentManager().findFragmentById(R.id.main_content) instanceof SettingsFragment);
        // Opening these screens must leave the home running underneath them.
        assertFalse(home.isFinishing());
    }

    @Test
    public void signOutWipesTheDataAndReturnsToSetup() throws Exception {
        // Opens a Facebook session first, so that the sign-out has an open session to close, which
        // the isOpened check below expects.
        Session.openActiveSession(null, false, null);
        RunApp.start(MainActivity.createLogoutIntent(context));
        // The wait ends when the discovery token is cleared. The account, device and session
        // checks that follow assume the rest of the wipe is done by then.
        RunApp.settleUntil(() -> ProfileStore.getDiscoveryToken(context) == null);

        assertNull(ProfileStore.getAccount(context));
        assertEquals(0, DeviceTable.countDevices(context));
        assertNull(ProfileStore.getDiscoveryToken(context));
        assertFalse(Session.getActiveSession().isOpened());
        assertEquals(SetupActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPushRequestsTheSocialSync() throws Exception {
        assertTrue(PushManager.shared().deliverPush("Bo invited you"));
        RunApp.settle();
        // Exactly one sync request for the social authority is expected, so a push that requested
        // it twice would fail here as well.
        assertEquals(1, shadowOf(context.getContentResolver()).getStatus(ProfileStore.getAccount(context),
                "com.jalsalix.social").syncRequests);
    }
}
