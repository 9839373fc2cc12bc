package com.jalsalix.nikerf;

import android.os.Bundle;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Reads the AD structures of a BLE scan record ([length][type][data], repeated) into a Bundle:
 * <ul>
 *   <li>COMPANYCODE: the manufacturer data's 16-bit company identifier, high byte first
 *   (0x0078 gives {0x00, 0x78}); on air it is sent low byte first</li>
 *   <li>MANUDATA: the manufacturer data after the company identifier</li>
 *   <li>SERVICES: every advertised service UUID, as an ArrayList of ParcelUuid</li>
 * </ul>
 */
final class AdvertisementData {

    private static final int TYPE_MANUFACTURER_DATA = 0xFF;
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;
    private static final long BASE_UUID_MSB = 0x0000000000001000L;

    private AdvertisementData() {
    }

    /**
     * Parsing stops at a zero length (the padding of the record) or at a structure that runs
     * past the end.
     */
    static Bundle parse(byte[] scanRecord) {
        Bundle result = new Bundle();
        ArrayList<ParcelUuid> services = new ArrayList<ParcelUuid>();
        int pos = 0;
        while (scanRecord != null && pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            if (length == 0 || pos + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xFF;
            byte[] data = Arrays.copyOfRange(scanRecord, pos + 2, pos + 1 + length);
            if (type == TYPE_MANUFACTURER_DATA && data.length >= 2) {
                result.putByteArray("COMPANYCODE", new byte[] {data[1], data[0]});
                result.putByteArray("MANUDATA", Arrays.copyOfRange(data, 2, data.length));
            } else if (type >= 0x02 && type <= 0x07) {
                // 0x02/0x03: 16-bit, 0x04/0x05: 32-bit, 0x06/0x07: 128-bit UUIDs, low byte first
                int size = type <= 0x03 ? 2 : (type <= 0x05 ? 4 : 16);
                ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                while (buf.remaining() >= size) {
                    UUID uuid;
                    if (size == 16) {
                        long lsb = buf.getLong();
                        uuid = new UUID(buf.getLong(), lsb);
                    } else {
                        long shortUuid = size == 2 ? buf.getShort() & 0xFFFFL : buf.getInt() & 0xFFFFFFFFL;
                        uuid = new UUID(BASE_UUID_MSB | (shortUuid << 32), BASE_UUID_LSB);
                    }
                    services.add(new ParcelUuid(uuid));
                }
            }
            pos += 1 + length;
        }
        result.putParcelableArrayList("SERVICES", services);
        return result;
    }
}
