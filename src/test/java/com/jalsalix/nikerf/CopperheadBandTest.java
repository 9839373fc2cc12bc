package com.jalsalix.nikerf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.jalsalix.nikerf.link.BLEOperation;
import com.jalsalix.nikerf.link.BLEOperationListener;
import com.jalsalix.nikerf.link.GattProxy;
import com.jalsalix.nikerf.services.impl.DeviceManagementService;
import com.jalsalix.nikerf.services.impl.MetricsService;
import com.jalsalix.nikerf.services.impl.UserSettingsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class CopperheadBandTest {

    private static final UUID COPPERHEAD = UUID.fromString("83cdc410-31dd-11e2-81c1-0800200c9a66");
    private static final UUID RSP = UUID.fromString("d36f33f0-31dd-11e2-81c1-0800200c9a66");
    private static final byte[] TOKEN = {0x11, 0x22, 0x33, 0x44};

    private final List<Object> got = new ArrayList<>();

    /** Flags, a 16-bit UUID list (0x180A), a 128-bit UUID list and manufacturer data, then padding. */
    private static byte[] scanRecord(int companyLowByte) {
        ByteBuffer record = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[] {2, 0x01, 0x06, 3, 0x03, 0x0A, 0x18, 17, 0x07});
        record.putLong(COPPERHEAD.getLeastSignificantBits()).putLong(COPPERHEAD.getMostSignificantBits());
        record.put(new byte[] {7, (byte) 0xFF, (byte) companyLowByte, 0x00}).put(TOKEN);
        return record.array();
    }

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

    private static Band connectedBand() {
        Band band = new Band(AdvertisementData.parse(scanRecord(0x78)));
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
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, scanRecord(0x78));
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:66"), -60, scanRecord(0x4C));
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
        Band band = connectedBand();

        band.authenticate(TOKEN, this::got);
        idle();

        assertTrue(band.authenticated);
        assertEquals(AuthenticationStatus.AUTHENTICATED, band.getAuthenticationStatus());
        UserSettingsService settings = (UserSettingsService) band.getService(UserSettingsService.class);
        assertEquals(3600, settings.mLink.getCoder().getTimeZoneSecondsWestOfGmt());
        assertEquals(60, settings.mLink.getCoder().getDstMinutes());
    }

    @Test
    public void settingsAreSetAndReadBackThroughTheBand() {
        Band band = connectedBand();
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
        Band band = connectedBand();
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
        Band band = connectedBand();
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

    /**
     * The far side of the GATT link: it gathers the written packets into one command, answers it
     * from its own settings, clock and battery, and sends the reply back as notified packets.
     */
    static class Band extends NikeBLEDevice {
        final Map<Integer, byte[]> settings = new HashMap<>();
        final byte[] clock = new byte[7];
        final byte[] nonce = "0123456789abcdef".getBytes();
        boolean authenticated;
        private final ByteArrayOutputStream command = new ByteArrayOutputStream();
        private final Handler air = new Handler(Looper.getMainLooper());

        Band(Bundle advertisement) {
            super(null, advertisement);
            settings.put(69, new byte[] {0x10, 0x0E, 0, 0}); // time zone: 3600 s west
            settings.put(70, new byte[] {60}); // DST minutes
        }

        /** An unsolicited frame: sequence 0 marks it as a notification. */
        void push(byte[] frame) {
            send(0, frame);
        }

        @Override
        public GattProxy getBLEGattProxy() {
            return proxy;
        }

        private final GattProxy proxy = new GattProxy() {
            public boolean connect(Context context, boolean autoConnect) { return false; }
            public void registerCharacteristicCallback(UUID uuid, BLEOperationListener listener) {
                mForwarderMap.put(uuid, listener);
            }
            public boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) { return true; }
            public void queueOperation(BLEOperation operation) {
                byte[] written = operation.getCharacteristic().getValue();
                air.post(() -> handleCompletedOperation(operation, 0));
                if (operation.getOperationType() == BLEOperation.BLEOperationType.WRITE) {
                    receive(written);
                }
            }
            public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
                return new BluetoothGattCharacteristic(uuid, 0, 0);
            }
            public boolean readCharacteristic(BluetoothGattCharacteristic c) { return false; }
            public boolean writeCharacteristic(BluetoothGattCharacteristic c) { return false; }
            public boolean hasServiceUUID(UUID uuid) { return false; }
            public void indicateFailure() { }
            public boolean writeDescriptor(BluetoothGattDescriptor descriptor) { return false; }
            public void disconnect() { }
            public void close() { }
        };

        private void receive(byte[] packet) {
            command.write(packet, 1, packet.length - 1);
            if (((packet[0] >> 2) & 3) == (packet[0] & 3)) {
                byte[] frame = command.toByteArray();
                command.reset();
                send(packet[0] & 0xF0, packet[0] < 0 ? authenticate(frame) : answer(frame));
            }
        }

        private void send(int header, byte[] reply) {
            int last = (reply.length - 1) / 18;
            for (int i = 0; i <= last; i++) {
                byte[] packet = new byte[1 + Math.min(18, reply.length - i * 18)];
                packet[0] = (byte) (header | i << 2 | last);
                System.arraycopy(reply, i * 18, packet, 1, packet.length - 1);
                BluetoothGattCharacteristic rsp = new BluetoothGattCharacteristic(RSP, 0, 0);
                rsp.setValue(packet);
                BLEOperation notify = new BLEOperation(BLEOperation.BLEOperationType.NOTIFY);
                notify.setCharacteristic(rsp);
                air.post(() -> handleCompletedOperation(notify, 0));
            }
        }

        /** Session layer: challenge [1, 1, ...], then the response [3, 2, crc high, crc low]. */
        private byte[] authenticate(byte[] frame) {
            if (frame[1] == 1) {
                byte[] challenge = new byte[18];
                challenge[0] = 17;
                challenge[1] = 0x41;
                System.arraycopy(nonce, 0, challenge, 2, 16);
                return challenge;
            }
            CRC32 crc = new CRC32();
            crc.update(nonce);
            crc.update(TOKEN);
            int expected = (int) ((crc.getValue() & 0xFFFF) ^ (crc.getValue() >>> 16));
            authenticated = (((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF)) == expected;
            return new byte[] {1, (byte) (authenticated ? 0x42 : 0x43)};
        }

        /** Command layer: [length, opcode, 0, payload], answered as [length, opcode, status, payload]. */
        private byte[] answer(byte[] frame) {
            ByteBuffer payload = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
            int status = 0;
            switch (frame[1]) {
            case 0x0A: // settings get: count 1, code
                byte[] value = settings.get((int) frame[4]);
                if (value == null) {
                    status = 2;
                } else {
                    payload.put((byte) 1).put(frame[4]).put((byte) value.length).put(value);
                }
                break;
            case 0x0B: // settings set: code, size, value
                settings.put((int) frame[3], Arrays.copyOfRange(frame, 5, 5 + frame[4]));
                break;
            case 0x09: // clock: 5 sets h m s y m d weekday, 2 reads h m s, 4 reads y m d weekday
                if (frame[3] == 5) {
                    System.arraycopy(frame, 4, clock, 0, 7);
                } else {
                    payload.put(clock, frame[3] == 2 ? 0 : 3, frame[3] == 2 ? 3 : 4);
                }
                break;
            case 0x06: // battery: two reserved bytes, charging, level, percent
                payload.put(new byte[] {0, 0, 1}).putShort((short) 3900).putShort((short) 80).put(new byte[5]);
                break;
            default:
                status = 1;
            }
            byte[] reply = new byte[3 + payload.position()];
            reply[0] = (byte) (reply.length - 1);
            reply[1] = frame[1];
            reply[2] = (byte) status;
            System.arraycopy(payload.array(), 0, reply, 3, payload.position());
            return reply;
        }
    }
}
