/*
 * Maps the characteristics of one BLE service between their UUIDs and string keys, and tells the
 * base coder how to treat each value. The three overrides are parallel lookup chains over the same
 * nine key/UUID pairs. Adding or renaming a characteristic therefore means editing all three; a
 * key present in only one chain breaks the round trip from UUID to key and back.
 */
package com.jalsalix.nikerf.protocol.impl;

import com.jalsalix.nikerf.protocol.NikeProtocolCoder_BLE;

import java.util.UUID;

public class NikeProtocolCoder_BLE_DeviceInfo extends NikeProtocolCoder_BLE {

    public static final UUID SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");

    public static final UUID MFG_NAME_UUID = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    public static final UUID MODEL_NUM_UUID = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    public static final UUID SERIAL_NUM_UUID = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    public static final UUID HW_REV_UUID = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    public static final UUID FW_REV_UUID = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    public static final UUID SW_REV_UUID = UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");
    public static final UUID SYS_ID_UUID = UUID.fromString("00002A23-0000-1000-8000-00805F9B34FB");
    public static final UUID REG_CERT_DATA_LIST_UUID = UUID.fromString("00002A2A-0000-1000-8000-00805F9B34FB");
    public static final UUID PNP_ID_UUID = UUID.fromString("00002A50-0000-1000-8000-00805F9B34FB");


    /**
     * Returns null for any UUID outside the nine characteristic constants, including SERVICE_UUID.
     */
    @Override
    protected String getKeyFromUUID(UUID uuid) {
        String keyId = null;
        if (uuid.equals(MFG_NAME_UUID))
            keyId = "MFGNAME";
        else if (uuid.equals(MODEL_NUM_UUID))
            keyId = "MODELNUM";
        else if (uuid.equals(SERIAL_NUM_UUID))
            keyId = "SERIALNUM";
        else if (uuid.equals(HW_REV_UUID))
            keyId = "HWREV";
        else if (uuid.equals(FW_REV_UUID))
            keyId = "FWREV";
        else if (uuid.equals(SW_REV_UUID))
            keyId = "SWREV";
        else if (uuid.equals(SYS_ID_UUID))
            keyId = "SYSID";
        else if (uuid.equals(REG_CERT_DATA_LIST_UUID))
            keyId = "KEY_REG_CERT_DATA_LIST";
        else if (uuid.equals(PNP_ID_UUID))
            keyId = "PNPID";

        return keyId;
    }

    /**
     * Six keys map to String. SYSID, KEY_REG_CERT_DATA_LIST, PNPID and any unrecognised key fall
     * through to the ByteArray default. A null keyId throws NullPointerException at the first
     * equals call.
     */
    @Override
    protected KeyType getKeyType(String keyId) {
        KeyType keyType = KeyType.ByteArray;
        if (keyId.equals("MFGNAME"))
            keyType = KeyType.String;
        else if (keyId.equals("MODELNUM"))
            keyType = KeyType.String;
        else if (keyId.equals("SERIALNUM"))
            keyType = KeyType.String;
        else if (keyId.equals("HWREV"))
            keyType = KeyType.String;
        else if (keyId.equals("FWREV"))
            keyType = KeyType.String;
        else if (keyId.equals("SWREV"))
            keyType = KeyType.String;
        else if (keyId.equals("SYSID"))
            keyType = KeyType.ByteArray;
        else if (keyId.equals("KEY_REG_CERT_DATA_LIST"))
            keyType = KeyType.ByteArray;
        else if (keyId.equals("PNPID"))
            keyType = KeyType.ByteArray;

        return keyType;
    }

    /**
     * Inverse of getKeyFromUUID: it returns null for an unknown key, and a null key throws
     * NullPointerException.
     */
    @Override
    protected UUID getUUIDFromKey(String key) {
        UUID uuid = null;
        if (key.equals("MFGNAME"))
            uuid = MFG_NAME_UUID;
        else if (key.equals("MODELNUM"))
            uuid = MODEL_NUM_UUID;
        else if (key.equals("SERIALNUM"))
            uuid = SERIAL_NUM_UUID;
        else if (key.equals("HWREV"))
            uuid = HW_REV_UUID;
        else if (key.equals("FWREV"))
            uuid = FW_REV_UUID;
        else if (key.equals("SWREV"))
            uuid = SW_REV_UUID;
        else if (key.equals("SYSID"))
            uuid = SYS_ID_UUID;
        else if (key.equals("KEY_REG_CERT_DATA_LIST"))
            uuid = REG_CERT_DATA_LIST_UUID;
        else if (key.equals("PNPID"))
            uuid = PNP_ID_UUID;

        return uuid;
    }
}
