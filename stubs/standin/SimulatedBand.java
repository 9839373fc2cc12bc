/*
 * Stand-in for the band, a Bluetooth LE device that isn't here. It attaches through Robolectric's
 * Bluetooth shadows, so the app's own code runs unchanged: it advertises to every LE scan
 * callback (scan record with the company code, its discovery token and its service UUIDs), takes
 * the GATT connection when the app connects (command/response service 83cdc410-... and Device
 * Information 0x180A), gathers the framed packets written to the command characteristic and
 * answers through notifications on the response characteristic.
 *
 * It keeps its own state and answers from it: settings (goals, totals, display, orientation, move
 * reminder, 24-hour clock, time zone, name, discovery token, authentication key), its clock,
 * battery, version, session, the session-layer authentication, subscriptions to activity updates,
 * and a sample store. walk() records minutes of activity; the band closes them into metrics
 * envelopes whose four streams it writes in a plain coding, each value in log2(alphabet) bits,
 * least significant bit first (stubs/jni/ArithmeticDecoderJNI.c reads it back), and sends them in
 * the sample-store sync, newest first, ending with the end flag.
 *
 * Bring it up with SimulatedBand.bringUp(context): Bluetooth on, the band advertising every 100 ms
 * of the main looper's clock.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

public class SimulatedBand {
    public static final UUID COPPERHEAD = UUID.fromString("83cdc410-31dd-11e2-81c1-0800200c9a66");
    static final UUID COMMAND = UUID.fromString("c7d25540-31dd-11e2-81c1-0800200c9a66");
    static final UUID RESPONSE = UUID.fromString("d36f33f0-31dd-11e2-81c1-0800200c9a66");
    static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final byte[] TOKEN = {0x11, 0x22, 0x33, 0x44};
    public static final String SERIAL = "FB0123456789";
    public static final int TOKEN_SETTING = 75, KEY_SETTING = 76;
    static final long ADVERTISING_INTERVAL = 100;

    /** Setting code to its value as the band holds it (little-endian numbers). */
    public final Map<Integer, byte[]> settings = new HashMap<>();
    public boolean authenticated;
    public boolean sessionActive;
    final BluetoothAdapter adapter;
    final BluetoothDevice device;
    final Handler air = new Handler(Looper.getMainLooper());
    final Map<UUID, String> deviceInformation = new HashMap<>();
    /** Local time as the band shows it, in millis of a UTC calendar, at clockSetAt: first the phone's UTC. */
    long clockMillis;
    long clockSetAt = SystemClock.elapsedRealtime();
    final byte[] nonce = new byte[16];
    boolean inRange = true;
    /** Activity updates go out unless the app sets an interval of 0 (nothing in the app subscribes). */
    boolean subscribed = true;
    int sessionTag, sessionFuel, sessionCalories, sessionSteps;
    long sessionStart;
    /** Closed envelopes, each with its token: the store's length after it was written. */
    final List<byte[]> envelopes = new ArrayList<>();
    final List<Long> tokens = new ArrayList<>();
    long storeLength, syncMarker;
    /** Envelopes of the sync under way, newest first, and how many the last batch held. */
    final List<Integer> unread = new ArrayList<>();
    int batch;

    BluetoothGatt gatt;
    BluetoothGattCallback app;
    BluetoothGattCharacteristic response;
    boolean notifying;
    final ByteArrayOutputStream command = new ByteArrayOutputStream();

    /** Bluetooth on, and a band in range that advertises until the app connects. */
    public static SimulatedBand bringUp(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        SimulatedBand band = new SimulatedBand(adapter);
        band.air.post(band::advertise);
        return band;
    }

    SimulatedBand(BluetoothAdapter adapter) {
        this.adapter = adapter;
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setGattConnectionInterceptor(this::attach);
        Time now = new Time(Time.TIMEZONE_UTC);
        now.setToNow();
        clockMillis = now.toMillis(false);
        settings.put(0, SERIAL.getBytes());
        settings.put(TOKEN_SETTING, TOKEN.clone());
        byte[] blankKey = new byte[16];
        Arrays.fill(blankKey, (byte) 0xFF);
        settings.put(KEY_SETTING, blankKey);
        for (int day = 40; day <= 46; day++) {
            settings.put(day, int32(1000)); // daily goals
        }
        for (int code : new int[] {1, 47, 48, 49, 50, 94, 69}) { // black, temporary goal, totals, lifetime fuel, zone
            settings.put(code, int32(0));
        }
        settings.put(70, new byte[1]); // DST minutes
        settings.put(56, new byte[1]); // 24-hour clock off
        settings.put(65, new byte[1]); // handedness
        for (int code : new int[] {57, 58, 89}) { // calories, steps and hours won shown in the menu
            settings.put(code, new byte[] {1});
        }
        settings.put(92, int32(1 << 31)); // move reminder off, no hours
        for (String[] dis : new String[][] {{"29", "Jalsalix"}, {"24", "FBSE"}, {"25", SERIAL}, {"27", "HW1"},
                {"26", "FW2"}, {"28", "SW3"}, {"23", "ID"}}) {
            deviceInformation.put(UUID.fromString("00002a" + dis[0] + "-0000-1000-8000-00805f9b34fb"), dis[1]);
        }
    }

    /** Flags, a 16-bit UUID list (0x180A), a 128-bit UUID list and manufacturer data, then padding. */
    public static byte[] scanRecord(int companyLowByte, byte[] token) {
        ByteBuffer record = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[] {2, 0x01, 0x06, 3, 0x03, 0x0A, 0x18, 17, 0x07});
        record.putLong(COPPERHEAD.getLeastSignificantBits()).putLong(COPPERHEAD.getMostSignificantBits());
        record.put(new byte[] {(byte) (3 + token.length), (byte) 0xFF, (byte) companyLowByte, 0x00}).put(token);
        return record.array();
    }

    private void advertise() {
        if (inRange && gatt == null) {
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                scan.onLeScan(device, -60, scanRecord(0x78, settings.get(TOKEN_SETTING)));
            }
        }
        air.postDelayed(this::advertise, ADVERTISING_INTERVAL);
    }

    /** The band goes out of range: the link drops and it takes no new connection. */
    public void drop() {
        inRange = false;
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(ADDRESS);
        }
    }

    /** The band's clock now, as local time in millis of a UTC calendar. */
    public long localTime() {
        return clockMillis + SystemClock.elapsedRealtime() - clockSetAt;
    }

    /**
     * The wearer walks for the given minutes from the band's current minute on: the band records a
     * sample a minute, adds it to its totals (and the session's, if one runs), keeps its clock
     * moving with them, closes them into envelopes of up to 60 minutes and tells a subscribed app.
     */
    public void walk(int minutes, int stepsPerMinute) {
        int steps = Math.min(stepsPerMinute, 2047);
        int fuel = Math.min(steps / 4, 127);
        int calories = Math.min(steps / 20, 63);
        for (int done = 0; done < minutes; done += 60) {
            int count = Math.min(60, minutes - done);
            close(localTime() / 60000 * 60000, count, fuel, calories, steps);
            clockMillis += count * 60000L;
        }
        add(48, minutes * fuel);
        add(49, minutes * calories);
        add(50, minutes * steps);
        add(94, minutes * fuel);
        if (subscribed && minutes > 0) {
            ByteBuffer update = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {21, 0x0A, 0, 3});
            for (int code = 48; code <= 50; code++) {
                update.put((byte) code).put((byte) 4).put(settings.get(code));
            }
            send(0, update.array());
        }
        if (sessionActive) {
            sessionFuel += minutes * fuel;
            sessionCalories += minutes * calories;
            sessionSteps += minutes * steps;
            ByteBuffer update = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {20, 0x14, 0});
            send(0, session(update).array());
        }
    }

    private void add(int code, int amount) {
        settings.put(code, int32(intSetting(code) + amount));
    }

    /** The setting's value as the four-byte number it holds (goals, totals, the move reminder). */
    public int intSetting(int code) {
        return ByteBuffer.wrap(settings.get(code)).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** A metrics envelope: 9-byte header, 13-byte metrics header, then the four coded streams. */
    private void close(long start, int count, int fuel, int calories, int steps) {
        int[][] streams = {{fuel, 7}, {calories, 6}, {steps >> 5, 6}, {steps & 31, 5}};
        int length = 22;
        for (int[] stream : streams) {
            length += (count * stream[1] + 7) / 8;
        }
        byte[] envelope = new byte[length];
        putBits(envelope, 21, count, 7);
        putBits(envelope, 28, 14, 4); // type: metrics
        putBits(envelope, 32, packed(start), 32);
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            sum += envelope[i] & 0xFF;
        }
        envelope[8] = (byte) -sum;
        envelope[9] = (byte) (sessionActive ? 2 : 0);
        int crc = 0xFFFF;
        for (int i = 0; i < count; i++) {
            for (int value : new int[] {fuel, calories, steps}) {
                crc = crc16(crc16(crc, value & 0xFF), value >> 8);
            }
        }
        putBits(envelope, 80, crc, 16);
        int bit = 176;
        for (int i = 0; i < 4; i++) {
            int bytes = (count * streams[i][1] + 7) / 8;
            putBits(envelope, 148 + 7 * i, bytes, 7);
            for (int entry = 0; entry < count; entry++) {
                putBits(envelope, bit + entry * streams[i][1], streams[i][0], streams[i][1]);
            }
            bit += bytes * 8;
        }
        storeLength += length;
        envelopes.add(envelope);
        tokens.add(storeLength);
    }

    private static void putBits(byte[] out, int bit, int value, int width) {
        for (int i = 0; i < width; i++, bit++) {
            if ((value >> i & 1) != 0) {
                out[bit >> 3] |= 1 << (bit & 7);
            }
        }
    }

    /** CRC-16 with polynomial 0x1021, most significant bit first. */
    private static int crc16(int crc, int octet) {
        for (int i = 7; i >= 0; i--) {
            boolean flip = ((octet >> i & 1) != 0) ^ ((crc & 0x8000) != 0);
            crc = (crc << 1) & 0xFFFF;
            if (flip) {
                crc ^= 0x1021;
            }
        }
        return crc;
    }

    /** Seconds, minutes, hours, day, month and years since 2000, from the low bits up. */
    private static int packed(long local) {
        LocalDateTime t = LocalDateTime.ofEpochSecond(local / 1000, 0, ZoneOffset.UTC);
        return (t.getYear() - 2000) << 26 | t.getMonthValue() << 22 | t.getDayOfMonth() << 17 | t.getHour() << 12
                | t.getMinute() << 6 | t.getSecond();
    }

    private static byte[] int32(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /** The app connects: the band offers its services and comes up once connectGatt has returned. */
    private void attach(BluetoothGatt connection) {
        if (!inRange) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(connection);
        BluetoothGattService link = new BluetoothGattService(COPPERHEAD, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        link.addCharacteristic(new BluetoothGattCharacteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        response = new BluetoothGattCharacteristic(RESPONSE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        response.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        link.addCharacteristic(response);
        BluetoothGattService information = new BluetoothGattService(DEVICE_INFORMATION,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (Map.Entry<UUID, String> entry : deviceInformation.entrySet()) {
            BluetoothGattCharacteristic value = new BluetoothGattCharacteristic(entry.getKey(),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            value.setValue(entry.getValue());
            information.addCharacteristic(value);
        }
        shadow.addDiscoverableService(link);
        shadow.addDiscoverableService(information);
        shadow.allowCharacteristicNotification(response);
        gatt = connection;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Air());
        air.post(() -> shadow.notifyConnection(ADDRESS));
    }

    /** Passes the stack's callbacks on to the app and hears what the app writes. */
    private class Air extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt = null;
                notifying = authenticated = false;
                command.reset();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] packet = c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            air.post(() -> receive(packet));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, d, status);
        }
    }

    /** Packets of one message share the header's layer and sequence; the last has index == last. */
    private void receive(byte[] packet) {
        command.write(packet, 1, packet.length - 1);
        if (((packet[0] >> 2) & 3) == (packet[0] & 3)) {
            byte[] frame = command.toByteArray();
            command.reset();
            byte[] reply = packet[0] < 0 ? authenticate(frame) : answer(frame);
            if (reply != null) {
                send(packet[0] & 0xF0, reply);
            }
        }
    }

    /** Notifies the frame in packets of up to 18 bytes; sequence 0 marks an unsolicited one. */
    private void send(int header, byte[] frame) {
        int last = (frame.length - 1) / 18;
        for (int i = 0; i <= last; i++) {
            byte[] packet = new byte[1 + Math.min(18, frame.length - i * 18)];
            packet[0] = (byte) (header | i << 2 | last);
            System.arraycopy(frame, i * 18, packet, 1, packet.length - 1);
            air.post(() -> {
                if (gatt != null && notifying) {
                    response.setValue(packet);
                    app.onCharacteristicChanged(gatt, response);
                }
            });
        }
    }

    /**
     * Session layer: challenge [1, 1, ...] gets a nonce, the response [3, 2, crc high, crc low] the
     * validation; a response made with another key gets none: the band drops the link instead.
     */
    private byte[] authenticate(byte[] frame) {
        if (frame[1] == 1) {
            new SecureRandom().nextBytes(nonce);
            byte[] challenge = new byte[18];
            challenge[0] = 17;
            challenge[1] = 0x41;
            System.arraycopy(nonce, 0, challenge, 2, 16);
            return challenge;
        }
        CRC32 crc = new CRC32();
        crc.update(nonce);
        crc.update(settings.get(KEY_SETTING));
        int expected = (int) ((crc.getValue() & 0xFFFF) ^ (crc.getValue() >>> 16));
        authenticated = (((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF)) == expected;
        if (!authenticated) {
            BluetoothGatt link = gatt;
            air.post(() -> shadowOf(link).notifyDisconnection(ADDRESS));
            return null;
        }
        return new byte[] {1, 0x42};
    }

    /** Command layer: [length, opcode, 0, payload], answered as [length, opcode, status, payload]. */
    private byte[] answer(byte[] frame) {
        ByteBuffer payload = ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer in = ByteBuffer.wrap(frame, 3, frame.length - 3).order(ByteOrder.LITTLE_ENDIAN);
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
        case 0x09: // clock: 5 sets h m s y m d weekday zone dst, 2 reads h m s, 4 reads y m d weekday
            LocalDateTime now = LocalDateTime.ofEpochSecond(localTime() / 1000, 0, ZoneOffset.UTC);
            if (in.get() == 5) {
                byte[] t = new byte[7];
                in.get(t);
                clockMillis = LocalDateTime.of(2000 + t[3], t[4], t[5], t[0], t[1], t[2]).toEpochSecond(ZoneOffset.UTC) * 1000;
                clockSetAt = SystemClock.elapsedRealtime();
                settings.put(69, int32(in.getInt()));
                settings.put(70, new byte[] {in.get()});
            } else if (frame[3] == 2) {
                payload.put((byte) now.getHour()).put((byte) now.getMinute()).put((byte) now.getSecond());
            } else {
                payload.put((byte) (now.getYear() - 2000)).put((byte) now.getMonthValue()).put((byte) now.getDayOfMonth())
                        .put((byte) now.getDayOfWeek().getValue());
            }
            break;
        case 0x06: // battery: two reserved bytes, charging, level, percent
            payload.put(new byte[] {0, 0, 0}).putShort((short) 3900).putShort((short) 80).put(new byte[5]);
            break;
        case 0x05: // version: mode, major, minor, build, sub-code, hash, model
            payload.put(new byte[] {0, 1, 2}).putInt(345).put((byte) 0).put("abcdef".getBytes()).put("FBSE".getBytes())
                    .put((byte) 0);
            break;
        case 0x18: // subscribe to activity updates at an interval; 0 stops them
            subscribed = frame[3] != 0;
            break;
        case 0x14: // session: 0 reads, 1 starts with a tag, 2 stops; answered with the session
            if (frame[3] == 1 && sessionActive) {
                status = 1;
                break;
            }
            if (frame[3] == 1) {
                sessionTag = frame[4];
                sessionStart = localTime();
                sessionFuel = sessionCalories = sessionSteps = 0;
            }
            sessionActive = frame[3] == 0 ? sessionActive : frame[3] == 1;
            session(payload);
            break;
        case 0x11: // sample store
            status = sampleStore(in, payload);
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

    /** Active, tag, packed start, fuel, calories, steps, fuel a minute in tenths, elapsed seconds. */
    private ByteBuffer session(ByteBuffer out) {
        int seconds = sessionStart == 0 ? 0 : (int) ((localTime() - sessionStart) / 1000);
        return out.put((byte) (sessionActive ? 1 : 0)).put((byte) sessionTag)
                .putInt(sessionStart == 0 ? 0 : packed(sessionStart)).putShort((short) sessionFuel)
                .putShort((short) sessionCalories).putShort((short) sessionSteps)
                .putShort((short) (sessionFuel * 600 / Math.max(60, seconds))).putInt(seconds);
    }

    /**
     * 3 reads and 4 sets the sync marker, 5 reads the envelopes newest first, a batch at a time
     * (the app stops at the marker's envelope, or past it while it looks for a session's start),
     * 7 acknowledges a batch and asks for the next, 8 asks for the batch again, 9 cancels.
     */
    private int sampleStore(ByteBuffer in, ByteBuffer out) {
        int subcommand = in.get();
        switch (subcommand) {
        case 4:
            long marker = in.getInt() & 0xFFFFFFFFL;
            syncMarker = marker == 0xFFFFFFFFL ? syncMarker : marker; // no new samples: the marker stays
            // fall through
        case 3:
            out.put((byte) 0).putInt((int) syncMarker);
            return 0;
        case 5:
            unread.clear();
            for (int i = envelopes.size() - 1; i >= 0; i--) {
                unread.add(i);
            }
            in.get();
            sendBatch(in.get());
            return 0;
        case 7:
            unread.subList(0, Math.min(batch, unread.size())).clear();
            int wanted = in.get();
            if (wanted > 0) {
                sendBatch(wanted);
            }
            return 0;
        case 8:
            sendBatch(batch);
            return 0;
        case 9:
            unread.clear();
            return 0;
        default:
            return 1;
        }
    }

    /** Up to wanted envelopes, each in messages of 64 bytes, then a read-complete or the end flag. */
    private void sendBatch(int wanted) {
        batch = Math.min(wanted, unread.size());
        for (int index : unread.subList(0, batch)) {
            byte[] envelope = envelopes.get(index);
            int last = (envelope.length - 1) / 64;
            for (int part = 0; part <= last; part++) {
                int size = Math.min(64, envelope.length - part * 64);
                ByteBuffer message = ByteBuffer.allocate(8 + size).order(ByteOrder.LITTLE_ENDIAN)
                        .put(new byte[] {(byte) (7 + size), 0x11, 0, (byte) (part << 3 | (part == last ? 2 : 0))})
                        .putInt(tokens.get(index).intValue()).put(envelope, part * 64, size);
                send(0, message.array());
            }
        }
        if (batch == unread.size()) {
            send(0, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] {7, 0x11, 0, 0x04})
                    .putInt((int) syncMarker).array());
        } else {
            send(0, new byte[] {6, (byte) 0xFF, 0, 0x02, 0, 0, (byte) batch});
        }
    }
}
