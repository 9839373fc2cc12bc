/*
 * Drives the app's first run end to end against a local API server and a simulated band. It checks
 * the screen the run ends on, what the band and the device table hold afterwards, and the
 * not-found state when no band is found. Each test starts its own server through RunApp.hostUp,
 * and tearDown stops it after the test.
 */
package com.jalsalix.fb.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.jalsalix.fb.MainActivity;
import com.jalsalix.fb.R;
import com.jalsalix.fuel.data.DeviceTable;

import galralio.DeviceConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;
import standin.LocalApi;
import standin.RunApp;
import standin.SimulatedBand;

/** The first run (job 3), from the launcher with no account on the phone. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @After
    public void tearDown() {
        LocalApi.stop(server);
    }

    @Test
    public void aFirstRunSignsInPairsTheBandItFindsAndOpensTheHome() throws Exception {
        // Passing true here and false in the not-found test is the only difference in how the two
        // tests bring up their host.
        server = RunApp.hostUp(true);
        SimulatedBand band = RunApp.band;
        Activity home = RunApp.firstRun();

        assertTrue(home instanceof MainActivity);
        assertTrue(band.authenticated);
        // The key written to the band's settings must equal, byte for byte, the key derived from
        // RunApp.DIN.
        assertArrayEquals(DeviceConnection.deriveKey(RunApp.DIN), band.settings.get(SimulatedBand.KEY_SETTING));
        assertTrue(DeviceTable.getDeviceIdBySerial(context, SimulatedBand.SERIAL) > 0);
        // the profile sync that the new account starts brings the user's goal, which the band sync sets
        RunApp.settleUntil(() -> band.intSetting(47) == 1500);
        for (int setting = 40; setting <= 47; setting++) { // the seven daily goals and today's
            assertEquals(1500, band.intSetting(setting));
        }
    }

    @Test
    public void withNoBandInRangeTheSearchEndsInTheNotFoundState() throws Exception {
        server = RunApp.hostUp(false);
        Activity setup = RunApp.signIn().get();
        String notFound = context.getString(R.string.setup_discovery_not_found);
        RunApp.settleUntil(() -> RunApp.screen(setup).contains(notFound));

        // Checked again after settling, so the test fails if the not-found text never appeared.
        assertTrue(RunApp.screen(setup).contains(notFound));
    }
}
