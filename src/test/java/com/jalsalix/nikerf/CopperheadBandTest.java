/*
 * Checks the band device manager with its service factories registered. The manager is set up with
 * Bluetooth off; then Bluetooth is turned on, STATE_ON is announced, and discovery is started. Two
 * LE scan results carrying the same user token are fed in, and only one leads to a discovery
 * broadcast. The device found keeps the token, lists its advertised service UUID, and has the
 * user-settings and device-management services attached.
 */
package com.jalsalix.nikerf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

import com.jalsalix.nikerf.galralio2kit.ServiceFactoryRegistrar;
import com.jalsalix.nikerf.services.impl.DeviceManagementService;
import com.jalsalix.nikerf.services.impl.UserSettingsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SimulatedBand;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CopperheadBandTest {

    private static final byte[] TOKEN = SimulatedBand.TOKEN;

    /**
     * Runs the tasks already due on the main looper without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void discoveryAfterBluetoothComesOnKeepsOnlyBandsAndGivesThemTheirServices() {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth starts off, so the manager is created while the adapter is disabled; it is
        // switched on only after the service factories are registered.
        shadowOf(adapter).setEnabled(false);
        NikeDeviceManager manager = Robolectric.setupService(NikeDeviceManager.class);
        ServiceFactoryRegistrar.registerServices(manager);
        shadowOf(adapter).setEnabled(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // This hand-sent STATE_ON is the first broadcast the application records, which the
        // subList below skips.
        manager.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        manager.startDiscovery();

        // Discovery leaves a single LE scan callback on the shadow adapter, and the test feeds
        // results to it directly.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, SimulatedBand.scanRecord(0x78, TOKEN));
        // A second device with the same token but a different first argument to scanRecord; it
        // gets no discovery broadcast.
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:66"), -60, SimulatedBand.scanRecord(0x4C, TOKEN));
        idle();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        sent = sent.subList(1, sent.size()); // after the adapter's STATE_ON
        assertEquals(1, sent.size());
        assertEquals(NikeDeviceManager.ACTION_DEVICE_DISCOVERED, sent.get(0).getAction());
        // The manager looks the band up by the device id in the broadcast's extra.
        NikeDevice band = manager.getDevice(sent.get(0).getIntExtra(NikeDeviceManager.EXTRA_DEVICE_ID, 0));
        assertArrayEquals(TOKEN, band.getUserToken());
        // A 16-bit service UUID in the Bluetooth base UUID form, expected among the band's
        // advertised services.
        assertTrue(band.hasServiceUUID(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")));
        assertNotNull(band.getService(UserSettingsService.class));
        assertNotNull(band.getService(DeviceManagementService.class));
    }
}
