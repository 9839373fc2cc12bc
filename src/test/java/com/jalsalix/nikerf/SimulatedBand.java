package com.jalsalix.nikerf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalsalix.nikerf.link.BLEOperation;
import com.jalsalix.nikerf.link.BLEOperationListener;
import com.jalsalix.nikerf.link.GattProxy;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * A band for the tests, on the far side of the GATT link: it gathers the written packets into one
 * command, answers it from its own settings, clock, battery and session, and sends the reply back
 * as notified packets. It answers Device Information reads, comes up when the app connects, and
 * takes the key it was given for authentication.
 */
public class SimulatedBand extends NikeBLEDevice {
    public static final UUID COPPERHEAD = UUID.fromString("83cdc410-31dd-11e2-81c1-0800200c9a66");
    static final UUID RSP = UUID.fromString("d36f33f0-31dd-11e2-81c1-0800200c9a66");
    public static final byte[] TOKEN = {0x11, 0x22, 0x33, 0x44};
    public static final String SERIAL = "FB0123456789";

    public final Map<Integer, byte[]> settings = new HashMap<>();
    final Map<UUID, byte[]> deviceInformation = new HashMap<>();
    /** Local time as the band keeps it: hour, minute, second, year - 2000, month, day, weekday. */
    public final byte[] clock = new byte[7];
    final byte[] nonce = "0123456789abcdef".getBytes();
    /** The key the band takes; a new band takes the blank key. */
    public byte[] key = new byte[16];
    public boolean authenticated;
    public boolean sessionActive;
    /** Where the band's next sync starts reading; it holds no records past it. */
    int syncMarker;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private final Handler air = new Handler(Looper.getMainLooper());

    public SimulatedBand() {
        super(null, AdvertisementData.parse(scanRecord(0x78)));
        Arrays.fill(key, (byte) 0xFF);
        settings.put(0, SERIAL.getBytes());
        settings.put(69, new byte[] {0x10, 0x0E, 0, 0}); // time zone: 3600 s west
        settings.put(70, new byte[] {60}); // DST minutes
        for (String[] dis : new String[][] {{"29", "Jalsalix"}, {"24", "FB01"}, {"25", SERIAL}, {"27", "HW1"},
                {"26", "FW2"}, {"28", "SW3"}, {"23", "ID"}}) {
            deviceInformation.put(UUID.fromString("00002a" + dis[0] + "-0000-1000-8000-00805f9b34fb"), dis[1].getBytes());
        }
    }

    /** Flags, a 16-bit UUID list (0x180A), a 128-bit UUID list and manufacturer data, then padding. */
    public static byte[] scanRecord(int companyLowByte) {
        ByteBuffer record = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[] {2, 0x01, 0x06, 3, 0x03, 0x0A, 0x18, 17, 0x07});
        record.putLong(COPPERHEAD.getLeastSignificantBits()).putLong(COPPERHEAD.getMostSignificantBits());
        record.put(new byte[] {7, (byte) 0xFF, (byte) companyLowByte, 0x00}).put(TOKEN);
        return record.array();
    }

    /** Lets the manager find this band whenever it starts discovery. */
    public void advertiseTo(NikeDeviceManager manager) {
        manager.addDeviceFactory(new DeviceFactory() {
            public void startDiscovery(NikeDeviceListener listener) { air.post(() -> listener.onReceive(SimulatedBand.this)); }
            public void stopDiscovery() { }
        });
    }

    /** The band goes out of range. */
    public void drop() {
        updateConnectionState(0, 0, CommunicationStateListener.CommunicationState.AVAILABLE);
    }

    /** An unsolicited frame: sequence 0 marks it as a notification. */
    public void push(byte[] frame) {
        send(0, frame);
    }

    @Override
    public GattProxy getBLEGattProxy() {
        return proxy;
    }

    private final GattProxy proxy = new GattProxy() {
        public boolean connect(Context context, boolean autoConnect) {
            air.post(() -> updateConnectionState(0, 0, CommunicationStateListener.CommunicationState.ACTIVE));
            return true;
        }
        public void registerCharacteristicCallback(UUID uuid, BLEOperationListener listener) {
            mForwarderMap.put(uuid, listener);
        }
        public boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) { return true; }
        public void queueOperation(BLEOperation operation) {
            byte[] written = operation.getCharacteristic().getValue();
            if (operation.getOperationType() == BLEOperation.BLEOperationType.READ) {
                operation.getCharacteristic().setValue(deviceInformation.get(operation.getCharacteristic().getUuid()));
            }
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
        crc.update(key);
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
        case 0x14: // session: 0 reads, 1 starts, 2 stops; answered with the session's state
            if (frame[3] == 1 && sessionActive) {
                status = 1;
                break;
            }
            sessionActive = frame[3] == 0 ? sessionActive : frame[3] == 1;
            payload.put((byte) (sessionActive ? 1 : 0)).put(new byte[17]);
            break;
        case 0x11: // sample store: 3 reads and 4 sets the sync marker, 5 reads (to the end at once),
                   // 7 and 8 acknowledge, 9 cancels
            if (frame[3] == 4) {
                syncMarker = ByteBuffer.wrap(frame, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            }
            if (frame[3] == 3 || frame[3] == 4) {
                payload.put((byte) 0).putInt(syncMarker);
            } else if (frame[3] == 5) {
                byte[] end = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                        .put(new byte[] {7, 0x11, 0, 0x04}).putInt(syncMarker).array();
                air.post(() -> push(end));
            } else if (frame[3] < 7) {
                status = 1;
            }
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
