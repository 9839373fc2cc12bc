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

import com.jalsalix.nikerf.data.BatteryState;
import com.jalsalix.nikerf.data.KeyValuePair;
import com.jalsalix.nikerf.data.NikeData;
import com.jalsalix.nikerf.data.RTC;
import com.jalsalix.nikerf.data.SessionNotification;
import com.jalsalix.nikerf.data.listener.BundleDataSignalListener;
import com.jalsalix.nikerf.data.listener.SessionNotificationListener;
import com.jalsalix.nikerf.galralio2kit.ServiceFactoryRegistrar;
import com.jalsalix.nikerf.link.AuthenticatedLogicalLink.AuthenticationStatus;
import com.jalsalix.nikerf.services.impl.DeviceManagementService;
import com.jalsalix.nikerf.services.impl.MetricsService;
import com.jalsalix.nikerf.services.impl.UserSettingsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CopperheadBandTest {

    private static final byte[] TOKEN = SimulatedBand.TOKEN;

    private final List<Object> got = new ArrayList<>();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends NikeData> boolean got(int status, T data) {
        got.add(status != 0 ? "status " + status : data instanceof KeyValuePair ? ((KeyValuePair<?>) data).value : data);
        return true;
    }

    private BundleDataSignalListener signal() {
        return new BundleDataSignalListener() {
            @Override
            public void onReceive(int status) {
                got.add(status);
            }
        };
    }

    private static SimulatedBand connectedBand() {
        SimulatedBand band = new SimulatedBand();
        NikeDeviceManager manager = new NikeDeviceManager();
        ServiceFactoryRegistrar.registerServices(manager);
        manager.getServiceManager().discoverServices(band);
        band.updateConnectionState(0, 0, CommunicationStateListener.CommunicationState.ACTIVE);
        idle();
        return band;
    }

    @Test
    public void discoveryAfterBluetoothComesOnKeepsOnlyBandsAndGivesThemTheirServices() {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        NikeDeviceManager manager = Robolectric.setupService(NikeDeviceManager.class);
        ServiceFactoryRegistrar.registerServices(manager);
        shadowOf(adapter).setEnabled(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        manager.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        manager.startDiscovery();

        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, SimulatedBand.scanRecord(0x78));
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:66"), -60, SimulatedBand.scanRecord(0x4C));
        idle();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        sent = sent.subList(1, sent.size()); // after the adapter's STATE_ON
        assertEquals(1, sent.size());
        assertEquals(NikeDeviceManager.ACTION_DEVICE_DISCOVERED, sent.get(0).getAction());
        NikeDevice band = manager.getDevice(sent.get(0).getIntExtra(NikeDeviceManager.EXTRA_DEVICE_ID, 0));
        assertArrayEquals(TOKEN, band.getUserToken());
        assertTrue(band.hasServiceUUID(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")));
        assertNotNull(band.getService(UserSettingsService.class));
        assertNotNull(band.getService(DeviceManagementService.class));
    }

    @Test
    public void authenticationAnswersTheChallengeThenReadsTheBandsTimeZone() {
        SimulatedBand band = connectedBand();

        band.authenticate(band.key, this::got);
        idle();

        assertTrue(band.authenticated);
        assertEquals(AuthenticationStatus.AUTHENTICATED, band.getAuthenticationStatus());
        UserSettingsService settings = (UserSettingsService) band.getService(UserSettingsService.class);
        assertEquals(3600, settings.mLink.getCoder().getTimeZoneSecondsWestOfGmt());
        assertEquals(60, settings.mLink.getCoder().getDstMinutes());
    }

    @Test
    public void settingsAreSetAndReadBackThroughTheBand() {
        SimulatedBand band = connectedBand();
        band.settings.put(0, "FB0123456789ABCDEFGH".getBytes()); // a reply of two packets
        UserSettingsService settings = (UserSettingsService) band.getService(UserSettingsService.class);
        DeviceManagementService management = (DeviceManagementService) band.getService(DeviceManagementService.class);

        settings.setTimeZoneOffset(-7200, signal());
        settings.getTimeZoneOffset(this::got);
        management.getSerialNumber(this::got);
        settings.getUserFirstName(this::got); // the band holds no name and answers with an error
        idle();

        assertEquals(Arrays.asList(0, -7200, "FB0123456789ABCDEFGH", "status 1"), got);
    }

    @Test
    public void clockAndBatteryComeBackDecoded() {
        SimulatedBand band = connectedBand();
        DeviceManagementService management = (DeviceManagementService) band.getService(DeviceManagementService.class);
        long utc = 1400000000000L;

        management.setAbsoluteTime(utc, 18000, 60, this::got);
        management.getAbsoluteTime(this::got);
        management.getBatteryInformation(this::got);
        idle();

        assertEquals(3, got.size());
        assertEquals(utc, ((RTC) got.get(1)).utcMillis);
        assertEquals(80, ((BatteryState) got.get(2)).chargePct);
    }

    @Test
    public void sessionUpdatesReachTheListenerWithTheBandsOffsetsUntilItUnregisters() {
        SimulatedBand band = connectedBand();
        MetricsService metrics = (MetricsService) band.getService(MetricsService.class);
        SessionNotificationListener listener = this::got;
        // session active, tag, start, fuel, calories, steps 1234, fuel rate, elapsed seconds
        ByteBuffer update = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {20, 0x14, 0, 1, 3}).putInt(0).putShort((short) 50).putShort((short) 60)
                .putShort((short) 1234).putShort((short) 5).putInt(600);

        metrics.registerSessionNotificationListener(listener);
        band.push(update.array());
        idle();
        metrics.unregisterSessionNotificationListener(listener);
        band.push(update.array());
        idle();

        assertEquals(1, got.size());
        assertEquals(1234, ((SessionNotification) got.get(0)).steps);
        assertEquals(3600, ((SessionNotification) got.get(0)).tzSecondsWestOfGmt);
    }
}
