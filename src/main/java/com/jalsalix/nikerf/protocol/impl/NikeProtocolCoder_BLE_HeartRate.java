/*
 * Maps two characteristics of one BLE service to keys written in the dotted
 * org.bluetooth.characteristic style, and back again; every value is handed to the base coder as a
 * byte array.
 */
package com.jalsalix.nikerf.protocol.impl;

import com.jalsalix.nikerf.protocol.NikeProtocolCoder_BLE;

import java.util.UUID;

public class NikeProtocolCoder_BLE_HeartRate extends NikeProtocolCoder_BLE {

    public static final UUID SERVICE_UUID = UUID.fromString("0000180D-0000-1000-8000-00805F9B34FB");

    public static final UUID HR_MEASURMENT_UUID = UUID.fromString("00002A37-0000-1000-8000-00805F9B34FB");
    public static final UUID BODY_SENSOR_LOCATION_UUID = UUID.fromString("00002A38-0000-1000-8000-00805F9B34FB");

    /**
     * Unknown UUIDs, including SERVICE_UUID, give null.
     */
    @Override
    protected String getKeyFromUUID(UUID uuid) {
        String keyId = null;
        if (uuid.equals(HR_MEASURMENT_UUID))
            keyId = "org.bluetooth.characteristic.heart_rate_measurement";
        else if (uuid.equals(BODY_SENSOR_LOCATION_UUID))
            keyId = "org.bluetooth.characteristic.body_sensor_location";
        return keyId;
    }

    /**
     * keyId is ignored, so every key, known or not and even null, is ByteArray.
     */
    @Override
    protected KeyType getKeyType(String keyId) {
        KeyType keyType = KeyType.ByteArray;

        return keyType;
    }

    /**
     * Returns null for any other key; a null key throws NullPointerException.
     */
    @Override
    protected UUID getUUIDFromKey(String key) {
        UUID uuid = null;
        if (key.equals("org.bluetooth.characteristic.heart_rate_measurement"))
            uuid = HR_MEASURMENT_UUID;
        else if (key.equals("org.bluetooth.characteristic.body_sensor_location"))
            uuid = BODY_SENSOR_LOCATION_UUID;

        return uuid;
    }
}
