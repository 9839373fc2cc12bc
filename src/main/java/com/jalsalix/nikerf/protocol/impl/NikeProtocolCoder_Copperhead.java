/*
 * Encodes requests into Copperhead command packets and decodes the band's replies and unsolicited
 * notifications into NikeMessage data objects. Each inner TransactionCoder handles one command.
 * Its encode builds one or more CopperheadPacket byte arrays and queues them as COMMAND-layer
 * operations on the NikeTransaction. Its decode then walks those same operations, reads each
 * response status and payload, and fills msg.status and msg.responseData. Settings travel as
 * code/size/value entries: a static name-to-code table and getSettingType decide how each value is
 * packed or parsed, and band timestamps are shifted with the inherited mTzSecsWestOfGmt and
 * mDstMinutes, where -1 in either means the offsets are unknown.
 */
package com.jalsalix.nikerf.protocol.impl;

import android.os.Bundle;
import android.text.format.Time;
import android.util.SparseArray;

import com.jalsalix.nikerf.NikeConstants.Gender;
import com.jalsalix.nikerf.NikeConstants.NotificationType;
import com.jalsalix.nikerf.NikeDeviceEvent;
import com.jalsalix.nikerf.NikeRequest;
import com.jalsalix.nikerf.data.ActivityStats;
import com.jalsalix.nikerf.data.BatteryState;
import com.jalsalix.nikerf.data.BatteryStateNotification;
import com.jalsalix.nikerf.data.BooleanKeyValuePair;
import com.jalsalix.nikerf.data.BundleData;
import com.jalsalix.nikerf.data.DataStore;
import com.jalsalix.nikerf.data.DataStoreAsync;
import com.jalsalix.nikerf.data.DeviceEventLog;
import com.jalsalix.nikerf.data.IntegerKeyValuePair;
import com.jalsalix.nikerf.data.Memory;
import com.jalsalix.nikerf.data.MoveReminder;
import com.jalsalix.nikerf.data.Notification;
import com.jalsalix.nikerf.data.Protocol;
import com.jalsalix.nikerf.data.RTC;
import com.jalsalix.nikerf.data.Reset;
import com.jalsalix.nikerf.data.SelfTest;
import com.jalsalix.nikerf.data.Session;
import com.jalsalix.nikerf.data.SessionNotification;
import com.jalsalix.nikerf.data.Subscribe;
import com.jalsalix.nikerf.data.UploadGraphic;
import com.jalsalix.nikerf.data.Version;
import com.jalsalix.nikerf.link.CommandResponseOperation;
import com.jalsalix.nikerf.link.CommandResponseOperation.ProtocolLayer;
import com.jalsalix.nikerf.link.NikeTransaction;
import com.jalsalix.nikerf.link.NikeTransaction.TransactionOperation;
import com.jalsalix.nikerf.messages.NikeMessage;
import com.jalsalix.nikerf.protocol.CommandResponseCoder;
import com.jalsalix.nikerf.protocol.ProtocolCoderException;
import com.jalsalix.nikerf.protocol.TransactionCoder;
import com.jalsalix.nikerf.util.ConversionException;
import com.jalsalix.nikerf.util.Convert;
import com.jalsalix.nikerf.util.Converter;
import com.jalsalix.nikerf.util.LogManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This CommandResponseCoder implements the Copperhead command and response protocol,
 * including the notifications (push messages) sent by the device.
 */

public class NikeProtocolCoder_Copperhead extends CommandResponseCoder {

    /**
     * Serves as the log tag and as the prefix of the debug names given to operations and data
     * objects built by the coders below.
     */
    public static final String TAG = NikeProtocolCoder_Copperhead.class.getSimpleName();
    /**
     * Log zone passed to every LogManager call in this coder, so all of its messages can be
     * filtered together.
     */
    public static final String ZONE = "LogicalLink";

    /** Bit flag that marks move reminders as off */
    protected static final int MOVE_REMINDER_ON_BITMASK = (1 << 31);

    /**
     * Shared exception and log texts; the value-count text takes the received count and the
     * expected count as its two %d arguments, in that order.
     */
    private static final String MSG_DECODING_ERROR = "Decoding error";
    private static final String MSG_DECODING_ERROR_VALUE_COUNT = "Invalid value count %d. Expected %d";
    private static final String MSG_INVALID_PARAMETER = "Invalid parameter";
    private static final String MSG_UNKNOWN_NOTIFICATION = "Received unknown notification";
    private static final String MSG_INVALID_BUFFER_SIZE = "Invalid buffer size";

    /**
     * Read state that processSampleStoreReadResponse treats as a failed read: when the band
     * reports it, the token is still decoded but no sample bytes are copied into byteData.
     */
    private static final int SAMPLE_STORE_READ_STATE_ERROR = 4;

    // Copperhead Protocol Commands
    protected static final byte OPCODE_RESET = 1;
    /**
     * Command opcodes written into each packet with setOpcode. The battery, settings-get,
     * sample-store and session-control codes also arrive as notification codes that
     * NotificationCoder dispatches on, so changing one affects both directions.
     */
    protected static final byte OPCODE_RESTORE_DEFAULTS = 2;
    protected static final byte OPCODE_BOOTBLOCK = 3;
    protected static final byte OPCODE_FIRMWARE = 4;
    protected static final byte OPCODE_VERSION = 5;
    protected static final byte OPCODE_BATTERY_STATE = 6;
    protected static final byte OPCODE_EVENT_LOG = 7;
    protected static final byte OPCODE_RESET_STATUS = 8;
    protected static final byte OPCODE_RTC = 9;
    protected static final byte OPCODE_SETTING_GET = 10;
    protected static final byte OPCODE_SETTING_SET = 11;
    protected static final byte OPCODE_SELF_TEST = (byte) 0x0C;
    protected static final byte OPCODE_BUTTON = (byte) 0x0D;
    protected static final byte OPCODE_ALS = (byte) 0x0E;
    protected static final byte OPCODE_DEBUG = 16;
    protected static final byte OPCODE_SAMPLE_STORE = 17;
    protected static final byte OPCODE_MEMORY_EXT = 18;
    protected static final byte OPCODE_DESKTOP_DATA = 19;
    protected static final byte OPCODE_SESSION_CONTROL = 20;
    protected static final byte OPCODE_UPLOAD_GRAPHIC = 21;
    protected static final byte OPCODE_UPLOAD_GRAPHICS_PACK = 22;
    protected static final byte OPCODE_BIOSENSOR_UPDATE = 25;
    // Copperhead test commands
    protected static final byte OPCODE_T_RADIO = (byte) 0xC1;
    protected static final byte OPCODE_T_ACCEL = (byte) 0xC0;
    protected static final byte OPCODE_T_SFLASH = (byte) 0xC2;
    protected static final byte OPCODE_T_DISPLAY = (byte) 0xC4;
    protected static final byte OPCODE_T_ADC_CALIBRATE = (byte) 0xCA;
    protected static final byte OPCODE_T_STOP_MODE = (byte) 0xC3;

    protected static final byte OPCODE_STATUS = (byte) 0x20;

    // Copperhead Protocol Notifications
    protected static final byte OPCODE_NOTIFICATION_SUBSCRIBE = (byte)0x18;
    /**
     * Notification code of a push notification; the first payload byte after it selects one of the
     * PUSH_NOTIFICATION_* kinds below.
     */
    protected static final byte OPCODE_PUSH_NOTIFICATION = (byte)0xFF;

    /**
     * Kinds read by processPushNotification. The button and raw accelerometer kinds are only
     * logged there and produce no message, so receiving one ends in a ProtocolCoderException.
     */
    protected static final byte PUSH_NOTIFICATION_ENVELOPE_READ_COMPLETE = 0x02;
    protected static final byte PUSH_NOTIFICATION_ENVELOPE_CLOSED = 0x03;
    protected static final byte PUSH_NOTIFICATION_BUTTON_PRESSED = 0x04;
    protected static final byte PUSH_NOTIFICATION_HOUR_WON_PROGRESS = 0x05;
    protected static final byte PUSH_NOTIFICATION_MOVE_REMINDER = 0x06;
    protected static final byte PUSH_NOTIFICATION_RAW_ACCELEROMETER = 0x07;
    protected static final byte PUSH_NOTIFICATION_DISCONNECTING = 0x08;

    protected static final byte OPCODE_NONE = (byte) 0xFE;

    //authentication and bonding link layer op codes
    static final byte LL_OPCODE_AUTH_REQUEST = (byte) 0x01;
    static final byte LL_OPCODE_AUTH_RESPONSE = (byte) 0x02;

    // protocol layer op codes
    protected static final byte OPCODE_PROTOCOL_VERSION = 0x60;
    protected static final byte OPCODE_AUTH_VALIDATION = (byte) 0x82;

    /**
     * Setting codes travel as a single byte and are read back with a signed ByteBuffer.get, so a
     * code must stay below 128 to come back as the same value that getSettingKey can find.
     */
    protected static final int SETTING_SERIAL_NUMBER = 0;
    protected static final int SETTING_BAND_COLOR = 1;
    protected static final int SETTING_BLE_ADDRESS = 2;
    protected static final int SETTING_BLE_XTAL_TRIM = 3;
    protected static final int SETTING_BLE_POWER_LEVEL = 4;
    protected static final int SETTING_ADC_CAL_VCC_MV = 5;
    protected static final int SETTING_ADC_CAL_VREFINT_CONV = 6;
    protected static final int SETTING_ADC_CAL_BAT_RATIO = 7;
    protected static final int SETTING_LED_ROW_BALANCE = 8;
    protected static final int SETTING_LED_DOT_CORRECTION = 9;
    protected static final int SETTING_ALS_BOOST = 10;
    /**
     * Codes with no case in getSettingType, such as the goals, temp goal, fuel, calories, steps
     * and hours won, are packed and parsed as 4-byte integers.
     */
    protected static final int SETTING_GOAL_0 = 40;
    protected static final int SETTING_GOAL_1 = 41;
    protected static final int SETTING_GOAL_2 = 42;
    protected static final int SETTING_GOAL_3 = 43;
    protected static final int SETTING_GOAL_4 = 44;
    protected static final int SETTING_GOAL_5 = 45;
    protected static final int SETTING_GOAL_6 = 46;
    protected static final int SETTING_TEMP_GOAL = 47;
    protected static final int SETTING_FUEL = 48;
    protected static final int SETTING_CALORIES = 49;
    protected static final int SETTING_STEPS = 50;
    /**
     * DISTANCE and ACTIVE_TIME have no name in the settings map, so getSettingKey returns null for
     * them; the bulk decoders skip such entries and the single-value decoders reject them.
     */
    protected static final int SETTING_DISTANCE = 51;
    protected static final int SETTING_ACTIVE_TIME = 52;
    protected static final int SETTING_USE_24HR_CLOCK = 56;
    protected static final int SETTING_MENU_CALORIES = 57;
    protected static final int SETTING_MENU_STEPS = 58;
    protected static final int SETTING_MENU_GOAL = 59;
    protected static final int SETTING_MENU_FUEL_RATE = 60;
    protected static final int SETTING_WEIGHT = 61;
    protected static final int SETTING_HEIGHT = 62;
    protected static final int SETTING_DATE_OF_BIRTH = 63;
    protected static final int SETTING_GENDER = 64;
    protected static final int SETTING_HANDEDNESS = 65;
    protected static final int SETTING_TZ_SECONDS = 69;
    protected static final int SETTING_DST_MINUTES = 70;
    /**
     * Its 4-byte value is split by processMoveRemindersResponse: the top bit marks reminders off,
     * and the lower 31 bits hold the window that Converter turns into start and stop times.
     */
    protected static final int SETTING_MOVE_REMINDER_HOURS = 92;
    protected static final int SETTING_HOURS_WON = 90;
    protected static final int SETTING_FIRST_NAME = 97;

    protected static final int SETTING_IN_SESSION_LED = 99;

    protected static final int SETTING_MENU_STARS =                         89;
    protected static final int SETTING_LIFETIME_FUEL =                      94;

    /**
     * Both are handled as BYTE_ARRAY settings, so their values pass through unchanged as whatever
     * number of bytes the entry's size byte gives.
     */
    protected static final int SETTING_DISCOVERY_TOKEN = 75;
    protected static final int SETTING_BLE_AUTHENTICATION_KEY = 76;

    /** a map of setting name -> code */
    private static Map<String, Integer> sSettingsStringToCodeMap;

    /** a map that allows reverse look up of code -> setting name */
    private static SparseArray<String> sSettingsCodeToStringMap;

    static {
        // Only sets the HashMap's starting size; the table below holds 42 entries, which fits
        // without a resize.
        final int SETTINGS_TABLE_INITIAL_CAPACITY = 50;

        // Construct settings string map using the code map.
        Map<String, Integer> settingsCodeMap = new HashMap<String, Integer>(
                                                   SETTINGS_TABLE_INITIAL_CAPACITY);

        // Keys are the names callers put into BundleData requests and read back from responses.
        // Several differ from the constant names, for example 24HRCLOCK, DOB, ZONEOFFSET,
        // DSTOFFSET, HOURSWON and MENU_FUELRATE, so callers must use these strings exactly.
        settingsCodeMap.put("SERIAL_NUMBER",
                            Integer.valueOf(SETTING_SERIAL_NUMBER));

        settingsCodeMap.put("BAND_COLOR",
                            Integer.valueOf(SETTING_BAND_COLOR));

        settingsCodeMap.put("BLE_ADDRESS",
                            Integer.valueOf(SETTING_BLE_ADDRESS));

        settingsCodeMap.put("XTAL_TRIM",
                            Integer.valueOf(SETTING_BLE_XTAL_TRIM));

        settingsCodeMap.put("BLE_POWER_LEVEL",
                            Integer.valueOf(SETTING_BLE_POWER_LEVEL));

        settingsCodeMap.put("ADC_CAL_VCC_MV",
                            Integer.valueOf(SETTING_ADC_CAL_VCC_MV));

        settingsCodeMap.put("ADC_CAL_VREFINT_CONV",
                            Integer.valueOf(SETTING_ADC_CAL_VREFINT_CONV));

        settingsCodeMap.put("ADC_CAL_BAT_RATIO",
                            Integer.valueOf(SETTING_ADC_CAL_BAT_RATIO));

        settingsCodeMap.put("LED_ROW_BALANCE",
                            Integer.valueOf(SETTING_LED_ROW_BALANCE));

        settingsCodeMap.put("LED_DOT_CORRECTION",
                            Integer.valueOf(SETTING_LED_DOT_CORRECTION));

        settingsCodeMap.put("ALS_BOOST",
                            Integer.valueOf(SETTING_ALS_BOOST));

        settingsCodeMap.put("GOAL_0",
                            Integer.valueOf(SETTING_GOAL_0));

        settingsCodeMap.put("GOAL_1",
                            Integer.valueOf(SETTING_GOAL_1));

        settingsCodeMap.put("GOAL_2",
                            Integer.valueOf(SETTING_GOAL_2));

        settingsCodeMap.put("GOAL_3",
                            Integer.valueOf(SETTING_GOAL_3));

        settingsCodeMap.put("GOAL_4",
                            Integer.valueOf(SETTING_GOAL_4));

        settingsCodeMap.put("GOAL_5",
                            Integer.valueOf(SETTING_GOAL_5));

        settingsCodeMap.put("GOAL_6",
                            Integer.valueOf(SETTING_GOAL_6));

        settingsCodeMap.put("TEMP_GOAL",
                            Integer.valueOf(SETTING_TEMP_GOAL));

        settingsCodeMap.put("FUEL",
                            Integer.valueOf(SETTING_FUEL));

        settingsCodeMap.put("CALORIES",
                            Integer.valueOf(SETTING_CALORIES));

        settingsCodeMap.put("STEPS",
                            Integer.valueOf(SETTING_STEPS));

        settingsCodeMap.put("24HRCLOCK",
                            Integer.valueOf(SETTING_USE_24HR_CLOCK));

        settingsCodeMap.put("WEIGHT",
                            Integer.valueOf(SETTING_WEIGHT));

        settingsCodeMap.put("HEIGHT",
                            Integer.valueOf(SETTING_HEIGHT));

        settingsCodeMap.put("DOB",
                            Integer.valueOf(SETTING_DATE_OF_BIRTH));

        settingsCodeMap.put("GENDER",
                            Integer.valueOf(SETTING_GENDER));

        settingsCodeMap.put("ZONEOFFSET",
                            Integer.valueOf(SETTING_TZ_SECONDS));

        settingsCodeMap.put("DSTOFFSET",
                            Integer.valueOf(SETTING_DST_MINUTES));

        settingsCodeMap.put("MOVE_REMINDER_HRS",
                            Integer.valueOf(SETTING_MOVE_REMINDER_HOURS));

        settingsCodeMap.put("HOURSWON",
                            Integer.valueOf(SETTING_HOURS_WON));

        settingsCodeMap.put("FIRST_NAME",
                            Integer.valueOf(SETTING_FIRST_NAME));

        settingsCodeMap.put("HANDEDNESS",
                            Integer.valueOf(SETTING_HANDEDNESS));

        settingsCodeMap.put("IN_SESSION_LED",
                            Integer.valueOf(SETTING_IN_SESSION_LED));

        // These entries rely on autoboxing instead of Integer.valueOf; the stored Integer values
        // are the same either way.
        settingsCodeMap.put("MENU_CALORIES", SETTING_MENU_CALORIES);

        settingsCodeMap.put("MENU_FUELRATE", SETTING_MENU_FUEL_RATE);

        settingsCodeMap.put("MENU_GOAL", SETTING_MENU_GOAL);

        settingsCodeMap.put("MENU_STEPS", SETTING_MENU_STEPS);

        settingsCodeMap.put("MENU_STARS", SETTING_MENU_STARS);

        settingsCodeMap.put("LIFETIME_FUEL",
                            Integer.valueOf(SETTING_LIFETIME_FUEL));

        settingsCodeMap.put("DISCOVERY_TOKEN",
                            Integer.valueOf(SETTING_DISCOVERY_TOKEN));

        settingsCodeMap.put("BLE_AUTHENTICATION_KEY",
                            Integer.valueOf(SETTING_BLE_AUTHENTICATION_KEY));
        // The read-only view throws on any put, so no coder can change the shared table after
        // class initialisation.
        sSettingsStringToCodeMap = Collections.unmodifiableMap(settingsCodeMap);

        // Construct reverse map of setting code -> setting name
        sSettingsCodeToStringMap =
            new SparseArray<String>(sSettingsStringToCodeMap.size());

        // Every code in the table is distinct, so the reverse map gets exactly one name per code
        // and no put overwrites an earlier one. Adding a second name for an existing code would
        // make the reverse lookup depend on HashMap key order.
        for (String setKey : sSettingsStringToCodeMap.keySet()) {
            sSettingsCodeToStringMap.put(sSettingsStringToCodeMap.get(setKey), setKey);
        }
    }


    /**
     * Looks up the value of the setting code for the specified key
     *
     * @param key         a key to be looked up.
     * @return            the value of the setting code represented by the key.
     * @throws IllegalStateException if the key is not in the settings code map
     */
    protected static int getSettingCode(final String key) {

        // Unlike getSettingKey, an unknown name is an error here. The encoders call this for each
        // requested key, so a misspelt key stops encoding with IllegalStateException rather than
        // with a ProtocolCoderException, and the result is never negative.
        Integer settingCode = sSettingsStringToCodeMap.get(key);

        if (settingCode == null) {
            throw new IllegalStateException("key " + key + " has not been added to the "
                                            + "settings code map.");
        }

        return settingCode;
    }


    /**
     * Gets the key associated with the setting code
     *
     * @param settingCode a setting code to be looked up
     * @return            the key represented by the setting code. null if the setting code
     *                    does
     *                    not exist
     */
    protected static String getSettingKey(int settingCode) {

        // SparseArray.get returns null for a code with no entry, and the decoders test for that
        // null to detect settings they cannot name.
        return sSettingsCodeToStringMap.get(settingCode);
    }

    /**
     * Gets the setting type associated with the setting code
     *
     * @param mSettingCode a setting code to be looked up
     * @return             a setting type
     */
    protected static SettingType getSettingType(int mSettingCode) {

        // Starts at UINT32, so any code not listed below is packed and size-checked as 4 bytes. A
        // new setting with another width must be added to this switch, or encoders will send 4
        // bytes and decoders will reject any other size.
        SettingType mSettingType = SettingType.UINT32;

        switch (mSettingCode) {

        case SETTING_SERIAL_NUMBER:
        case SETTING_FIRST_NAME:
            mSettingType = SettingType.STRING;
            break;
        case SETTING_BLE_POWER_LEVEL:
        case SETTING_HEIGHT:
        case SETTING_BLE_XTAL_TRIM:
        case SETTING_HANDEDNESS:
            mSettingType = SettingType.BYTE;
            break;
        case SETTING_BLE_ADDRESS:
        case SETTING_LED_ROW_BALANCE:
        case SETTING_LED_DOT_CORRECTION:
        case SETTING_ALS_BOOST:
        case SETTING_DISCOVERY_TOKEN:
        case SETTING_BLE_AUTHENTICATION_KEY:
            mSettingType = SettingType.BYTE_ARRAY;
            break;
        // These explicit UINT32 cases give the same result as the default and change nothing.
        case SETTING_TZ_SECONDS:
            mSettingType = SettingType.UINT32;
            break;
        case SETTING_WEIGHT:
            mSettingType = SettingType.UINT16;
            break;
        // The DST offset is a single unsigned byte on the wire; Cmd_RTC also writes it as one byte
        // in the SET packet.
        case SETTING_DST_MINUTES:
            mSettingType = SettingType.BYTE;
            break;
        // The date of birth is packed into one 4-byte word: year in the low 16 bits, month in bits
        // 16-23 and day in the top byte; see the DOB_CALENDAR cases in the decoder and in
        // Cmd_Settings_Set.
        case SETTING_DATE_OF_BIRTH:
            mSettingType = SettingType.DOB_CALENDAR;
            break;
        case SETTING_GENDER:
            mSettingType = SettingType.GENDER;
            break;
        // Each of these is one byte on the wire, where any non-zero value decodes to true and
        // encoding writes 1 or 0.
        case SETTING_USE_24HR_CLOCK:
        case SETTING_MENU_CALORIES:
        case SETTING_MENU_STEPS:
        case SETTING_MENU_GOAL:
        case SETTING_MENU_FUEL_RATE:
        case SETTING_MENU_STARS:
        case SETTING_IN_SESSION_LED:
            mSettingType = SettingType.BOOLEAN;
            break;
        case SETTING_MOVE_REMINDER_HOURS:
            mSettingType = SettingType.UINT32;
            break;
        default:
            break;
        }

        return mSettingType;
    }

    /** Value types of the settings */
    protected enum SettingType {
        /**
         * Each constant fixes the value's wire size: BOOLEAN, BYTE and GENDER use one byte, UINT16
         * uses two, UINT32 and DOB_CALENDAR use four, and STRING and BYTE_ARRAY use the length
         * given by the entry's size byte.
         */
        BOOLEAN,
        BYTE,
        BYTE_ARRAY,
        DOB_CALENDAR,
        GENDER,
        STRING,
        UINT32,
        HOURS,
        UINT16
    }

    /**
     * strips off the length portion from the response buffer
     * */
    protected static byte [] preprocessResponseBuffer(CommandResponseOperation op){
        // Byte 0 of the raw response holds the number of bytes that follow it, read as a signed
        // byte.
        byte [] response = op.getResponseData();

        //skip the responseLen (1) and validate
        int responseLength = response[0];
        // For {5, a, b, c, d, e} the length is 5 and the array is 6 long, so bytes a..e are
        // returned. For {3, x, y} the array is shorter than 3 and is rejected, as is any length
        // byte larger than the bytes present.
        if(response.length < 3 || responseLength > response.length - 1)
            throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE);

        //return the data without the length byte
        return Arrays.copyOfRange(response, 1, responseLength + 1);
    }

    /**
     * Takes the status from index 1 of whatever array it is given, with no length check, so the
     * array must hold at least two bytes or an ArrayIndexOutOfBoundsException follows.
     */
    protected static int getResponseBufferStatus(byte [] response) throws ProtocolCoderException {
        //set the status
        return response[1];
    }

    /**
     * Used by the commands whose reply carries only a status: the packet's status is copied into
     * the message and responseData is left as it was.
     */
    protected static void processGenericResponse(NikeTransaction transaction, NikeMessage resp) {

        CommandResponseOperation op = (CommandResponseOperation) transaction.getCurrentOperation();
        // The current operation is the one the transaction last processed, so this reads the reply
        // to the most recent command only.
        CopperheadPacket packet = new CopperheadPacket(op.getResponseData());

        resp.status = packet.getResponseStatus();
    }

    @Override
    protected String getTransactionCoderType(NikeTransaction transaction) {

        // Session-layer operations are always decoded by the Session_AUTH inner coder, whatever
        // the request was; every other layer keeps the coder type chosen by the parent class.
        if (((CommandResponseOperation)transaction.getCurrentOperation()).getProtocolLayer()
                == CommandResponseOperation.ProtocolLayer.SESSION) {
            return "Session_AUTH";

        } else {
            return super.getTransactionCoderType(transaction);
        }
    }

    @Override
    public boolean operationHasError(TransactionOperation op) {

        // Starts as true, so a command operation with no response yet, or one whose bytes cannot
        // be parsed into a packet, counts as failed.
        boolean hasError = true;

        CommandResponseOperation commandOp = (CommandResponseOperation) op;
        // Session-layer traffic is never reported as an error, even when it has no response data.
        if (commandOp.getProtocolLayer() == CommandResponseOperation.ProtocolLayer.SESSION) {
            //session layer messages are asynchronous, there is no error check.
            hasError = false;

        } else if (commandOp.getResponseData() != null) {

            CopperheadPacket packet;
            try {
                // The packet constructor throws ProtocolCoderException for bytes it cannot parse;
                // that is logged here and reported as an error rather than passed to the caller.
                packet = new CopperheadPacket(commandOp.getResponseData());
            } catch (ProtocolCoderException e) {
                LogManager.logE(ZONE, TAG, e.getMessage(), e);
                return hasError;
            }

            // Any non-zero status byte in the reply marks the operation as failed.
            hasError = packet.getResponseStatus() != 0;
        }

        return hasError;
    }

    /**
     * The payload is a count byte followed by that many entries, each a setting code byte, a size
     * byte and size bytes of value. Only the STEPS, FUEL and CALORIES integers are copied into the
     * ActivityStats that the caller must already have set as responseData.
     */
    private void processGetActivityStatsResponse(NikeMessage nikeMessage, ByteBuffer payloadBuf) {
        // Read as a signed byte, so a count of 0 or one of 128 and above (negative here) ends
        // decoding with an exception.
        int valueCount = payloadBuf.get();
        String setKey;

        if (valueCount <= 0) {
            throw new ProtocolCoderException(MSG_DECODING_ERROR);
        }

        ActivityStats activityStats = (ActivityStats)nikeMessage.responseData;

        if (activityStats == null) {
            throw new IllegalArgumentException("response data cannot be null.");
        }

        for (int i = 0; i < valueCount; i++) {

            int setCode;
            int valueSizeBytes;

            // Each entry needs at least its code and size bytes before any value; a shorter
            // remainder means the count promised more entries than were sent.
            if (payloadBuf.remaining() < 2) {
                throw new ProtocolCoderException(MSG_DECODING_ERROR);
            }

            setCode = payloadBuf.get();

            valueSizeBytes = payloadBuf.get();

            // The size byte is signed, so sizes of 128 or more arrive negative; those, and sizes
            // that run past the end of the buffer, are rejected before any value is read.
            if ((valueSizeBytes < 0) || (valueSizeBytes > payloadBuf.remaining())) {
                LogManager.logE(ZONE, TAG, "valueSize is " + valueSizeBytes);
                throw new ProtocolCoderException(MSG_DECODING_ERROR);
            }

            setKey = getSettingKey(setCode);

            if (setKey == null) {
                // complain but skip the value to keep our place in the buffer
                LogManager.logW(ZONE, TAG, "Unknown setting code: " + setCode);
                // Advancing past the value keeps the next entry aligned: for code 51 with size 4
                // the position moves on 4 bytes and the loop continues with the following entry.
                payloadBuf.position(payloadBuf.position() + valueSizeBytes);
                continue;
            }

            // Activity statistics are expected to be 4-byte integers; any setting of another type
            // aborts the whole response.
            SettingType type = getSettingType(setCode);

            // Start reading type and values
            switch (type) {
            case UINT32:
                if (valueSizeBytes != 4) { throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE); }

                // Keys are compared with the names in the settings map, so the value lands in the
                // matching ActivityStats field.
                if(setKey.equals("STEPS")) {
                    activityStats.steps = payloadBuf.getInt();
                } else if (setKey.equals("FUEL")) {
                    activityStats.fuel = payloadBuf.getInt();
                } else if (setKey.equals("CALORIES")) {
                    activityStats.calories = payloadBuf.getInt();
                }

                break;

            default:
                throw new ProtocolCoderException("Only integers can be processed");
            }
        }
    }


    /**
     * Same entry layout as the activity decoder, but every known setting is stored in the
     * BundleData's Bundle under its setting name, with the Java type chosen by getSettingType. The
     * caller must set a BundleData as responseData first; entries from several responses can be
     * merged into it.
     */
    private void processGetSettingsResponse(NikeMessage nikeMessage, ByteBuffer payloadBuf) {

        // A count of zero, or a negative value from a byte of 128 or more, is treated as a
        // malformed payload.
        int valueCount = payloadBuf.get();
        String setKey;

        if (valueCount <= 0) {
            throw new ProtocolCoderException(MSG_DECODING_ERROR);
        }

        BundleData data = (BundleData)nikeMessage.responseData;

        if (data == null) {
            throw new IllegalArgumentException("response data cannot be null.");
        }

        for (int i = 0; i < valueCount; i++) {

            int setCode;
            int valueSizeBytes;

            if (payloadBuf.remaining() < 2) {
                throw new ProtocolCoderException(MSG_DECODING_ERROR);
            }

            setCode = payloadBuf.get();

            valueSizeBytes = payloadBuf.get();

            if ((valueSizeBytes < 0) || (valueSizeBytes > payloadBuf.remaining())) {
                LogManager.logE(ZONE, TAG, "valueSize is " + valueSizeBytes);
                throw new ProtocolCoderException(MSG_DECODING_ERROR);
            }

            setKey = getSettingKey(setCode);

            // Unknown codes are logged and skipped by their size so the entries after them can
            // still be decoded.
            if (setKey == null) {
                // complain but skip the value to keep our place in the buffer
                LogManager.logW(ZONE, TAG, "Unknown setting code: " + setCode);
                payloadBuf.position(payloadBuf.position() + valueSizeBytes);
                continue;
            }

            SettingType type = getSettingType(setCode);

            // Set this data to our object
            switch (type) {

            // byte array cases
            case BYTE_ARRAY:
                // Takes exactly the number of bytes the size byte announced, so a zero-length
                // array is possible.
                byte [] byteValues = new byte[valueSizeBytes];
                payloadBuf.get(byteValues);
                data.data.putByteArray(setKey, byteValues);
                break;

            // uint 8 cases
            case BYTE:
                // The byte is widened as unsigned, so 0xC8 is stored as 200 rather than -56.
                if (valueSizeBytes != 1) { throw new ProtocolCoderException(MSG_DECODING_ERROR); }

                data.data.putInt(setKey, Convert.unsignedByteToInt(payloadBuf.get()));
                break;

            // uint16 cases
            case UINT16:
                // Values of this type must be exactly two bytes; the two bytes are read with
                // getShort and stored in the Bundle as an int.
                if (valueSizeBytes != 2) {
                    throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE);
                }

                data.data.putInt(setKey, payloadBuf.getShort());
                break;

            // uint 32 cases
            case UINT32:
                // A 4-byte size is required here, so the default UINT32 type also guards settings
                // that have no explicit case in getSettingType.
                if (valueSizeBytes != 4) {
                    throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE);
                }
                data.data.putInt(setKey, payloadBuf.getInt());
                break;

            // string cases
            case STRING:

                // Reuses the byteValues variable declared in the BYTE_ARRAY case, since all cases
                // of a Java switch share one scope.
                byteValues = new byte[valueSizeBytes];
                payloadBuf.get(byteValues);

                int stringLength = 0;

                // The text ends at the first zero byte or at the end of the value: the bytes
                // 'A','n','n',0,0 with size 5 give "Ann", and a value with no zero byte uses all
                // of its bytes.
                while (stringLength < valueSizeBytes && byteValues[stringLength] != 0) {
                    stringLength++;
                }

                // Characters are read as US-ASCII, one byte per character.
                data.data.putString(setKey,
                        new String(byteValues, 0, stringLength, Charset.forName("US-ASCII")));

                break;

            // boolean cases (non-zero is true)
            case BOOLEAN:
                if (valueSizeBytes != 1) {
                    throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE);
                }

                // Any non-zero byte reads as true, so both 1 and 0xFF give true.
                data.data.putBoolean(setKey, payloadBuf.get() != 0);
                break;

                //  UINT32 based cases
                //
            case DOB_CALENDAR:

                if (valueSizeBytes != 4) {
                    throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE);

                }

                // Example: the word 0x0F0507C8 gives year 0x07C8 = 1992, month 0x05 - 1 = 4 (May,
                // since Calendar months start at 0) and day 0x0F = 15. The unsigned shifts keep a
                // day byte of 128 or more from sign-extending.
                int dateValueInt = payloadBuf.getInt();
                GregorianCalendar cal = new GregorianCalendar(dateValueInt & 0x0000FFFF,
                        ((dateValueInt >>> 16 & 0x000000FF) - 1),
                        dateValueInt >>> 24);

                data.data.putSerializable(setKey, cal);
                break;

            case GENDER:

                Gender gender;
                // One byte is read without checking the size byte. 70 maps to FEMALE, 77 to MALE,
                // and any other byte, including the 85 that Cmd_Settings_Set writes for UNKNOWN,
                // maps to UNKNOWN.
                byte genderByte = payloadBuf.get();

                switch(genderByte) {
                case 70:
                    gender = Gender.FEMALE;
                    break;
                case 77:
                    gender = Gender.MALE;
                    break;
                default:
                    gender = Gender.UNKNOWN;
                    break;
                }

                // Stored as a Serializable so callers read the Gender enum back with
                // getSerializable.
                data.data.putSerializable(setKey, gender);
                break;

            default:
                throw new ProtocolCoderException();
            }
        }
    }


    /**
     * processes a response holding a single integer setting
     *
     * @param msg the request that receives the value
     * @param valueBuffer the payload buffer of a valid packet
     */
    private void processGetIntValueSettingsResponse(NikeRequest msg, ByteBuffer valueBuffer) {

        // Expects exactly one entry: a count byte of 2 fails with "Invalid value count 2. Expected
        // 1" before anything else is read.
        int valueCount = valueBuffer.get();

        if (valueCount != 1) {
            throw new ProtocolCoderException(String.format(MSG_DECODING_ERROR_VALUE_COUNT,
                    valueCount, 1));
        }

        // get the response data
        IntegerKeyValuePair requestData = (IntegerKeyValuePair) msg.responseData;
        String setKey;
        int setCode;
        int valueSizeBytes;

        if (valueBuffer.remaining() < 2) {
            throw new ProtocolCoderException(MSG_DECODING_ERROR);
        }

        // The code and size bytes follow the count, just as in the bulk settings decoder.
        setCode = valueBuffer.get();

        valueSizeBytes = valueBuffer.get();

        if ((valueSizeBytes < 0) || (valueSizeBytes > valueBuffer.remaining())) {
            LogManager.logE(ZONE, TAG, "valueSize is " + valueSizeBytes);
            throw new ProtocolCoderException(MSG_DECODING_ERROR);
        }

        // Unlike the bulk decoder, an unknown code cannot be skipped here, since the single value
        // is the whole answer, so it is an error.
        setKey = getSettingKey(setCode);

        // an unknown setting code isn't valid here
        if (setKey == null) {
            LogManager.logW(ZONE, TAG, "Unknown setting code: " + setCode);
            throw new ProtocolCoderException("Unknown setting code: " + setCode);
        }

        // Only one-byte and 4-byte integer settings can be returned through an
        // IntegerKeyValuePair; any other type throws.
        SettingType type = getSettingType(setCode);

        // Set this data to our object
        switch (type) {

        // uint 8 cases
        case BYTE:
            if (valueSizeBytes != 1) { throw new ProtocolCoderException(MSG_DECODING_ERROR); }

            // Widened as unsigned, so a stored byte of 0xFF becomes 255.
            requestData.value = Convert.unsignedByteToInt(valueBuffer.get());
            break;

        // uint 32 cases
        case UINT32:
            if (valueSizeBytes != 4) {
                throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE);
            }
            requestData.value = valueBuffer.getInt();
            break;
        default:
            throw new ProtocolCoderException();
        }
    }


    /**
     * processes a response holding a single boolean setting
     *
     * @param msg the request that receives the value
     * @param valueBuffer the payload buffer of a valid packet
     */
    private void processGetBooleanValueSettingsResponse(NikeRequest msg, ByteBuffer valueBuffer) {

        // Mirrors the integer variant: one entry, a known code, and here only a one-byte BOOLEAN
        // value is accepted.
        int valueCount = valueBuffer.get();

        if (valueCount != 1) {
            throw new ProtocolCoderException(
                String.format(MSG_DECODING_ERROR_VALUE_COUNT, valueCount, 1));
        }

        // get the response data
        BooleanKeyValuePair requestData = (BooleanKeyValuePair) msg.responseData;
        String setKey;
        int setCode;
        int valueSizeBytes;

        if (valueBuffer.remaining() < 2) {
            throw new ProtocolCoderException(MSG_DECODING_ERROR);
        }

        setCode = valueBuffer.get();

        valueSizeBytes = valueBuffer.get();

        if ((valueSizeBytes < 0) || (valueSizeBytes > valueBuffer.remaining())) {
            LogManager.logE(ZONE, TAG, "valueSize is " + valueSizeBytes);
            throw new ProtocolCoderException(MSG_DECODING_ERROR);
        }

        setKey = getSettingKey(setCode);

        // an unknown setting code isn't valid here
        if (setKey == null) {
            LogManager.logW(ZONE, TAG, "Unknown setting code: " + setCode);
            throw new ProtocolCoderException("Unknown setting code: " + setCode);
        }

        SettingType type = getSettingType(setCode);

        // Set this data to our object
        switch (type) {

        // boolean case (non-zero is true)
        case BOOLEAN:
            if (valueSizeBytes != 1) {
                throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE);
            }

            // Any non-zero byte gives true.
            requestData.value = valueBuffer.get() != 0;
            break;

        default:
            throw new ProtocolCoderException("Unknown setting code " + setCode);
        }
    }

    /**
     * Processes an AUTH transaction
     */
    public class Session_AUTH extends TransactionCoder {

        /**
         * Link-layer message codes found in the byte that follows the leading byte of a
         * session-layer response.
         */
        private static final byte OPCODE_LINK_PARAM_UPD = (byte) 0x80;
        private static final byte OPCODE_LINK_PARAM_AVAIL = (byte) 0x81;

        @Override
        protected NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {

            LinkParameters linkParams;
            NikeMessage nikeMessage;
            CommandResponseOperation cmdOp;
            byte [] responseData;
            byte linkOpcode;

            cmdOp = (CommandResponseOperation)transaction.getCurrentOperation();
            responseData = cmdOp.getResponseData();

            // Wrapping from offset 1 skips the leading byte of the response, so the first get
            // returns the link opcode.
            ByteBuffer responseBuf = ByteBuffer.wrap(responseData, 1, responseData.length - 1);

            // what kind of message is this
            linkOpcode = responseBuf.get();
            switch (linkOpcode) {

            // Announces that link parameters can be changed; it carries no fields, so the
            // LinkParameters object keeps its defaults.
            case OPCODE_LINK_PARAM_AVAIL:
                linkParams = new LinkParameters("NikeProtocolCoder_Copperhead.Session_AUTH$"
                                                + "decode OPCODE_LINK_PARAM_AVAIL",
                                                NotificationType.LinkParamAvail);

                // The LinkParameters object serves as both the request data and the response data
                // of the new request, so the caller receives it either way.
                nikeMessage = new NikeRequest(transaction.getCoder(), linkParams, null);
                nikeMessage.responseData = linkParams;
                break;

            case OPCODE_LINK_PARAM_UPD:
                linkParams = new LinkParameters("NikeProtocolCoder_Copperhead.Session_AUTH$"
                                                + "decode OPCODE_LINK_PARAM_UPD",
                                                NotificationType.LinkParamUpd);

                // The wrapped ByteBuffer uses the default big-endian order, so each value is two
                // bytes, high byte first, in the order minimum interval, maximum interval, slave
                // latency, supervision timeout.
                linkParams.minConnectionInterval = responseBuf.getShort();

                linkParams.maxConnectionInterval = responseBuf.getShort();

                linkParams.slaveLatency = responseBuf.getShort();

                linkParams.supervisionTimeout = responseBuf.getShort();


                nikeMessage = new NikeRequest(transaction.getCoder(), linkParams, null);
                nikeMessage.responseData = linkParams;
                break;

            // Any other link opcode is logged and ends decoding of this transaction with an
            // exception.
            default:
                LogManager.logE(ZONE, TAG, "Unknown session level message in coder, code="
                                + linkOpcode);

                throw new ProtocolCoderException(
                    "Unknown session level message in coder, code=" + linkOpcode, transaction);
            }

            return nikeMessage;
        }

        /**
         * Encoding does nothing: this coder only decodes operations that getTransactionCoderType
         * routes to it.
         */
        @Override
        public void encode(NikeTransaction transaction) throws ProtocolCoderException {
        }
    }

    /**
     * Subscribes to band notifications with a one-byte interval; the reply carries only a status.
     */
    public class Cmd_Notification_Subscribe extends TransactionCoder {

        @Override
        public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {

            NikeRequest resp = (NikeRequest)transaction.getRequest();

            processGenericResponse(transaction, resp);

            return resp;
        }

        @Override
        public void encode(NikeTransaction transaction) throws ProtocolCoderException {

            NikeRequest req = (NikeRequest) transaction.getRequest();
            Subscribe subscribe;

            // Any request data other than a Subscribe is rejected before a packet is built.
            if (!(req.requestData instanceof Subscribe)) {
                throw new IllegalArgumentException();
            }

            subscribe = (Subscribe) req.requestData;

            // 4 bytes: the 3-byte header plus the single interval byte.
            CopperheadPacket tp = new CopperheadPacket(4);
            tp.setOpcode(OPCODE_NOTIFICATION_SUBSCRIBE);
            ByteBuffer buf = tp.getPayloadBuffer();
            buf.put(subscribe.interval);


            // Builds the operation by hand instead of with addNewOperationToTransaction; it is
            // still a COMMAND-layer operation carrying the whole packet.
            CommandResponseOperation op = new CommandResponseOperation(TAG + ".Cmd_Notification_Subscribe$encode");
            op.setProtocolLayer(ProtocolLayer.COMMAND);
            op.setCommandData(tp.getData());
            transaction.addOperation(op);
        }
    }


    /**
     * Reads or sets the band clock. A request with utcMillis of -1 becomes a GET of two RTC
     * commands, sub-command 2 answered with hour, minute and second and sub-command 4 with year,
     * month and day. Any other value becomes one SET command with sub-command 5. encode records
     * the GET case in isGetRequest, and decode uses that flag to choose which layout to read.
     */
    public class Cmd_RTC extends TransactionCoder {

        // Absolute minimum year that firmware supports
        private static final int MIN_RTC_YEAR = 2000;

        @Override
        public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {

            // decode relies on encode having set isGetRequest on this same RTC object, so the
            // request data must not be replaced between the two calls.
            NikeRequest msg = (NikeRequest) transaction.getRequest();
            if (msg.requestData == null) {
                throw new IllegalArgumentException("msg.requestData cannot be null");
            }

            if (!(msg.requestData instanceof RTC)) {
                throw new IllegalArgumentException("msg.requestData is type "
                        + msg.requestData.getClass().getSimpleName() + ". expected "
                        + "type RTC");
            }

            RTC rtcIn = (RTC) msg.requestData;
            // A fresh RTC is always returned as the response, even when a status error leaves its
            // fields unset.
            RTC rtcOut = new RTC();
            msg.responseData = rtcOut;

            // For a SET every response status is ORed together, so one failure makes the result
            // non-zero: statuses 0 and 2 give 2, and 1 and 2 give 3, which matches neither status
            // alone.
            if (!rtcIn.isGetRequest) {
                Iterator<TransactionOperation> opIter = transaction.getOperationIterator();

                // combine the status of every SET response
                while (opIter.hasNext()) {
                    CommandResponseOperation op =
                        (CommandResponseOperation) opIter.next();
                    CopperheadPacket packet = new CopperheadPacket(op.getResponseData());
                    msg.status |= packet.getResponseStatus();
                }
            } else {
                // Rewinds so the next getNextOperation returns the first operation that encode
                // queued, the hour/minute/second request.
                transaction.resetCurrentOperation();

                // Check status of the first GET command (hour, minute, second)
                CommandResponseOperation opDate =
                    (CommandResponseOperation) transaction.getNextOperation();

                CopperheadPacket pktDate = new CopperheadPacket(opDate.getResponseData());
                msg.status = pktDate.getResponseStatus();
                // The date reply is only inspected when the time reply succeeded; otherwise the
                // first non-zero status is returned as is.
                if (msg.status == 0) {

                    // Check status of the second GET command (year, month, day)
                    CommandResponseOperation opTime =
                        (CommandResponseOperation) transaction.getNextOperation();

                    CopperheadPacket pktTime = new CopperheadPacket(opTime.getResponseData());
                    msg.status = pktTime.getResponseStatus();

                    if (msg.status == 0) {

                        // Convert raw time data to ms from jan 1, 1970
                        if (pktDate.getData().length < 6) {
                            throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE,
                                                              transaction);
                        }
                        // The first three payload bytes are hour, minute and second, in the same
                        // order that the SET packet writes them.
                        ByteBuffer pktBuf = pktDate.getPayloadBuffer();
                        byte hour = pktBuf.get();
                        byte minute = pktBuf.get();
                        byte second = pktBuf.get();
                        // Needs three header bytes plus the year, month and day bytes read below.
                        if (pktTime.getData().length < 7) {
                            throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE,
                                                              transaction);
                        }

                        pktBuf = pktTime.getPayloadBuffer();
                        // The band counts years from 2000 and months from 1, while Time counts
                        // months from 0: the bytes 14, 3, 9 give 2014, month 2 (March) and day 9.
                        int year = pktBuf.get() + MIN_RTC_YEAR;
                        int month = pktBuf.get() - 1;
                        byte dayOfMonth = pktBuf.get();

                        // The band fields are first read as if they were UTC; the zone and DST
                        // offsets are applied on the next lines.
                        Time time = new Time(Time.TIMEZONE_UTC);
                        time.hour = hour;
                        time.minute = minute;
                        time.second = second;
                        time.year = year;
                        time.month = month;
                        time.monthDay = dayOfMonth;

                        // Get UTC ms RTC time value from device
                        rtcOut.utcMillis = time.toMillis(true);
                        // Undoes the shift that encode applies: with 18000 seconds west and 60 DST
                        // minutes, a band reading of 08:00 becomes 08:00 + 5 h - 1 h = 12:00 UTC.
                        // The offsets are the inherited mTzSecsWestOfGmt and mDstMinutes, not the
                        // request's values.
                        rtcOut.utcMillis = rtcOut.utcMillis
                                           + (mTzSecsWestOfGmt * 1000
                                           - mDstMinutes * 60 * 1000);
                        // The offsets actually used for the conversion are returned with the time,
                        // so callers can rebuild the band's wall-clock reading.
                        rtcOut.tzSecondsWestOfGmt = mTzSecsWestOfGmt;
                        rtcOut.dstMinutes = mDstMinutes;
                    }
                }
            }

            return msg;
        }

        @Override
        public void encode(NikeTransaction transaction) throws ProtocolCoderException {

            NikeRequest msg = (NikeRequest) transaction.getRequest();
            RTC rtcIn = (RTC) msg.requestData;

            // A utcMillis of -1 asks for a GET; any other value, including 0, is written to the
            // band.
            if (rtcIn.utcMillis == -1) {

                // GET request
                rtcIn.isGetRequest = true;

                // Request time (HH:MM:SS)
                CopperheadPacket tpDate = new CopperheadPacket(4);
                // 4 bytes: the header plus one sub-command byte.
                tpDate.setOpcode(OPCODE_RTC);

                ByteBuffer rtcGetDate = tpDate.getPayloadBuffer();
                // Sub-command 2, whose reply carries hour, minute and second. The array passed on
                // is the packet's whole backing array, header included; Cmd_GenericMemoryBlock
                // relies on the same layout when it reads the sub-command back from index 3.
                rtcGetDate.put((byte) 2);

                addNewOperationToTransaction(transaction, ProtocolLayer.COMMAND,
                                              rtcGetDate.array());

                // Request date (YYMMDD)
                CopperheadPacket tpTime = new CopperheadPacket(4);
                // The same opcode is used; only the sub-command byte tells the two GET requests
                // apart.
                tpTime.setOpcode(OPCODE_RTC);

                ByteBuffer rtcGetTime = tpTime.getPayloadBuffer();
                // Sub-command 4, whose reply carries the year, month and day.
                rtcGetTime.put((byte) 4);

                // Queued second because decode reads the time reply first and the date reply
                // second; swapping the two adds would make decode read the fields from the wrong
                // replies.
                addNewOperationToTransaction(transaction, ProtocolLayer.COMMAND,
                                              rtcGetTime.array());

            } else {

                // SET request
                CopperheadPacket tpSet =
                    new CopperheadPacket(18);

                // 18 bytes: the 3-byte header and 15 payload bytes of sub-command, hour, minute,
                // second, year, month, day, weekday, 4-byte zone offset, DST byte and 2 pad bytes.
                tpSet.setOpcode(OPCODE_RTC);

                ByteBuffer rtcDataBuf = tpSet.getPayloadBuffer();


                // The Time object is UTC, so its fields show the band's wall clock once the
                // offsets are applied to the millisecond value.
                Time time = new Time(Time.TIMEZONE_UTC);

                // Turns UTC into band local time: with 18000 seconds west and 60 DST minutes,
                // 12:00 UTC becomes 12:00 - 5 h + 1 h = 08:00.
                time.set((rtcIn.utcMillis) - (rtcIn.tzSecondsWestOfGmt * 1000)
                         + (rtcIn.dstMinutes * 60 * 1000));
                // Recomputes the derived fields, including weekDay, which is written a few lines
                // below.
                time.normalize(true);

                // 1. what to process
                rtcDataBuf.put((byte) 5);

                // 2. The time values
                rtcDataBuf.put((byte) time.hour);
                rtcDataBuf.put((byte) time.minute);
                rtcDataBuf.put((byte) time.second);


                // Normalize and Write the date
                if (time.year < MIN_RTC_YEAR) {
                    throw new ProtocolCoderException("Cannot set year pre-"
                                                      + MIN_RTC_YEAR);
                }
                // 2014 is sent as 14.
                rtcDataBuf.put((byte) (time.year - MIN_RTC_YEAR));

                // Add 1 for firmware (1=Jan)
                rtcDataBuf.put((byte) (time.month + 1));

                // day of month
                rtcDataBuf.put((byte) time.monthDay);

                // time.weekDay is (0-6)
                // need a [1-7] scheme where Sunday is 7 for the Copperhead
                int copperheadDayOfWeek = time.weekDay;

                // Time numbers Sunday as 0, so only Sunday is remapped to 7; Monday through
                // Saturday keep 1 to 6.
                if (copperheadDayOfWeek == 0) {
                    copperheadDayOfWeek = 7;
                }

                // day of week (to 1-7)
                rtcDataBuf.put((byte) copperheadDayOfWeek);

                // time zone offset
                rtcDataBuf.putInt(rtcIn.tzSecondsWestOfGmt);

                // dst
                rtcDataBuf.put((byte) rtcIn.dstMinutes);

                // pad
                rtcDataBuf.putShort((short)0);

                // The whole set is one operation; its reply status is the one decode ORs into the
                // result.
                addNewOperationToTransaction(transaction, ProtocolLayer.COMMAND,
                                              rtcDataBuf.array());
            }

        }
    }

    /**
     * Sends the move-reminder window as one settings entry. Decoding is inherited from
     * Cmd_Settings_Set and returns only the reply status.
     */
    public class Cmd_Settings_Set_MoveReminder extends Cmd_Settings_Set {

        @Override
        public void encode(NikeTransaction transaction) throws ProtocolCoderException {

            final NikeRequest msg = (NikeRequest) transaction.getRequest();

            if (msg == null) {
                throw new IllegalArgumentException("request data cannot be null.");
            }

            if (!(msg.requestData instanceof MoveReminder)) {
                throw new IllegalArgumentException("request data must be a MoveReminder class");
            }

            // With both dates null only the top bit is sent, which processMoveRemindersResponse
            // reads back as reminders off with null dates. Exactly one null date, or a start after
            // the stop, is rejected before any packet is built.
            MoveReminder reminder = (MoveReminder)msg.requestData;
            int hours;

            if ((reminder.start == null) && (reminder.stop == null)) {
                // set the bit to disable move reminders
                hours = MOVE_REMINDER_ON_BITMASK;
            } else if ((reminder.start == null) || (reminder.stop == null)) {
                throw new ProtocolCoderException("One of the dates is null.");
            } else if (reminder.start.after(reminder.stop)) {
                throw new ProtocolCoderException("End date is before start date.");
            } else {
                // The window is converted into the packed hours word by Converter; decoding
                // applies Converter.hoursToCals to the same word.
                hours = Converter.datesToHours(reminder.start, reminder.stop);
            }

            // Commands only get one packet.
            CopperheadPacket tp = new CopperheadPacket(9);
            // 9 bytes: the 3-byte header, the setting code, the size byte 4 and the 4-byte value.
            ByteBuffer buf = tp.getPayloadBuffer();
            // The skipped byte is index 3 of the packet, which is filled with the setting code
            // below, so the entry reads code, size, value with no count byte in front.
            buf.position(buf.position() + 1); // setting value count
            buf.put((byte) 4);
            buf.putInt(hours);

            // set the opcode and the setting code
            tp.setOpcode(OPCODE_SETTING_SET);
            // Looked up by name, so renaming MOVE_REMINDER_HRS in the settings table breaks this
            // encoder with an IllegalStateException.
            int settingCode = getSettingCode("MOVE_REMINDER_HRS");
            tp.getData()[3] = (byte) settingCode;

            // we're done add it
            addNewOperationToTransaction(transaction, ProtocolLayer.COMMAND, tp.getData());
        }
    }

    /**
     * Writes settings from a BundleData, queuing one SETTING_SET command per key. Each packet
     * holds the setting code at index 3, then a size byte and the value packed according to
     * getSettingType. Decode returns only the status of the current operation.
     */
    public class Cmd_Settings_Set extends TransactionCoder {

        @Override
        public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {

            NikeRequest resp = (NikeRequest)transaction.getRequest();
            processGenericResponse(transaction, resp);

            return resp;
        }

        @Override
        public void encode(NikeTransaction transaction) throws ProtocolCoderException {

            NikeRequest msg = (NikeRequest) transaction.getRequest();

            if (!(msg.requestData instanceof BundleData)) {
                throw new IllegalArgumentException("data object class is "
                        + msg.requestData.getClass().getName() + ". Expected BundleData");
            }

            LogManager.logV(ZONE, TAG, "Cmd_Settings_Set.encode");

            BundleData data = (BundleData) msg.requestData;
            // Bundle key order is not fixed, so the commands may be queued in any order.
            Set<String> setKey = data.data.keySet();

            // A request cannot name more settings than the table defines, currently 42.
            if (setKey.size() > sSettingsStringToCodeMap.size()) {
                throw new ProtocolCoderException("Too many keys in request");
            }

            for (String key: setKey) {

                SettingType type;
                int settingCode;

                // An unknown key throws IllegalStateException inside getSettingCode, so the whole
                // request fails before any of its later keys are encoded.
                settingCode = getSettingCode(key);

                if (settingCode < 0) {
                    throw new ProtocolCoderException(MSG_INVALID_PARAMETER);
                }

                type = getSettingType(settingCode);

                CopperheadPacket cpkt;

                switch (type) {
                // Packet size is 3 header bytes, the code byte, the size byte and one byte per
                // character: "Ann" gives 8 bytes.
                case STRING:
                    String strValues = data.data.getString(key);
                    cpkt = new CopperheadPacket(strValues.length() + 5);
                    ByteBuffer payloadBuf = cpkt.getPayloadBuffer();
                    payloadBuf.position(payloadBuf.position() + 1);  // setting value count
                    payloadBuf.put((byte) strValues.length());
                    payloadBuf.put(strValues.getBytes());
                    break;

                // Sized like the string case: an 8-byte value gives a 13-byte packet.
                case BYTE_ARRAY:
                    byte [] byteValues = data.data.getByteArray(key);
                    cpkt = new CopperheadPacket(byteValues.length + 5);
                    payloadBuf = cpkt.getPayloadBuffer();
                    payloadBuf.position(payloadBuf.position() + 1);  // setting value count
                    payloadBuf.put((byte) byteValues.length);
                    payloadBuf.put(byteValues);
                    break;
                // 6 bytes: header, code, size 1 and a 1 or 0 value byte.
                case BOOLEAN:
                    cpkt = new CopperheadPacket(6);
                    payloadBuf = cpkt.getPayloadBuffer();
                    payloadBuf.position(payloadBuf.position() + 1);
                    payloadBuf.put((byte) 1);
                    payloadBuf.put(
                        (byte) ((data.data.getBoolean(key)) ? 1 : 0));
                    break;

                // Only the low 8 bits of the int are sent, so 300 goes out as 44.
                case BYTE:
                    cpkt = new CopperheadPacket(6);
                    payloadBuf = cpkt.getPayloadBuffer();
                    payloadBuf.position(payloadBuf.position() + 1);
                    payloadBuf.put((byte) 1);
                    payloadBuf.put((byte)data.data.getInt(key));
                    break;

                // 7 bytes: header, code, size 2 and the low 16 bits of the int.
                case UINT16:
                    cpkt = new CopperheadPacket(7);
                    payloadBuf = cpkt.getPayloadBuffer();
                    payloadBuf.position(payloadBuf.position() + 1);
                    payloadBuf.put((byte) 2);
                    payloadBuf.putShort((short)data.data.getInt(key));
                    break;

                // 9 bytes: header, code, size 4 and the full int.
                case UINT32:
                    cpkt = new CopperheadPacket(9);
                    payloadBuf = cpkt.getPayloadBuffer();
                    payloadBuf.position(payloadBuf.position() + 1);
                    payloadBuf.put((byte) 4);
                    payloadBuf.putInt(data.data.getInt(key));
                    break;

                case DOB_CALENDAR:
                    cpkt = new CopperheadPacket(9);
                    payloadBuf = cpkt.getPayloadBuffer();
                    payloadBuf.position(payloadBuf.position() + 1);
                    payloadBuf.put((byte) 4);

                    // Packs the date as decode expects it: for 15 May 1992 the upper part is (4 +
                    // 1) << 16 | 1992 = 0x000507C8 and the lower part is 15 << 24, giving
                    // 0x0F0507C8.
                    Calendar cal = (Calendar)data.data.getSerializable(key);
                    int upper = cal.get(Calendar.MONTH) + 1;
                    upper <<= 16;
                    upper |= cal.get(Calendar.YEAR);
                    int lower = cal.get(Calendar.DAY_OF_MONTH);
                    lower <<= 24;

                    payloadBuf.putInt(lower | upper);
                    break;

                // 6 bytes: header, code, size 1 and one gender byte.
                case GENDER:
                    cpkt = new CopperheadPacket(6);
                    payloadBuf = cpkt.getPayloadBuffer();
                    payloadBuf.position(payloadBuf.position() + 1);
                    payloadBuf.put((byte) 1);
                    // FEMALE is sent as 70 and MALE as 77; UNKNOWN goes out as 85, which the
                    // decoder maps back to UNKNOWN through its default case.
                    Gender gender = (Gender)data.data.getSerializable(key);

                    switch(gender) {
                    case FEMALE:
                        payloadBuf.put((byte) 70);
                        break;
                    case MALE:
                        payloadBuf.put((byte) 77);
                        break;
                    case UNKNOWN:
                    default:
                        payloadBuf.put((byte) 85);
                        break;
                    }
                    break;

                default:
                    cpkt = null;
                    LogManager.logE(ZONE, TAG, "Bad value type, keys=" + setKey + " code:" + settingCode);
                }

                cpkt.setOpcode(OPCODE_SETTING_SET);
                cpkt.getData()[3] = (byte)settingCode; // writing the setting code
                addNewOperationToTransaction(transaction, ProtocolLayer.COMMAND, cpkt.getData());
            }

            // Nothing has been queued only when the request bundle had no keys, so an empty
            // request is refused here.
            if (transaction.getNumberOfOperations() == 0) {
                throw new ProtocolCoderException("empty transaction");
            }
        }
    }

    /**
     * Reads settings named by a BundleData's keys, queuing one SETTING_GET command per key. decode
     * merges the entries of every reply into a single new BundleData, stopping at the first failed
     * reply.
     */
    public class Cmd_Settings_Get extends TransactionCoder {

        @Override
        public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {

            NikeRequest msg = (NikeRequest) transaction.getRequest();

            // Set data type for storing setting info
            msg.responseData = new BundleData(TAG + ".Cmd_Settings_Get$decode");

            // Rewinds so every queued operation is visited from the first.
            transaction.resetCurrentOperation();

            LogManager.logV(ZONE, TAG, "Cmd_Settings_Get.decode");

            // Process transaction responses until all ops processed or an error status is found
            while (transaction.hasNextOperation()) {
                CommandResponseOperation op = (CommandResponseOperation)transaction.getNextOperation();
                CopperheadPacket packet = new CopperheadPacket(op.getResponseData());

                // The loop stops at the first non-zero status, which becomes the message status;
                // entries decoded from earlier replies stay in the returned bundle.
                msg.status = packet.getResponseStatus();
                if (msg.status != 0) {
                    break;
                }
                // Each reply adds its entries to the same bundle, so settings requested in
                // separate commands come back together.
                processGetSettingsResponse(msg, packet.getPayloadBuffer());
            }

            return msg;
        }

        @Override
        public void encode(final NikeTransaction transaction) throws ProtocolCoderException {

            LogManager.logV(ZONE, TAG, "Cmd_Settings_Get.encode");

            NikeRequest msg = (NikeRequest)(transaction.getRequest());

            if (!(msg.requestData instanceof BundleData)) {
                throw new IllegalArgumentException("data object class is "
                        + msg.requestData.getClass().getName() + ". Expected BundleData");
            }

            BundleData data = (BundleData) msg.requestData;
            Set<String> setKey = data.data.keySet();
            if (setKey.size() > sSettingsStringToCodeMap.size()) {
                throw new ProtocolCoderException("Too many keys in request");
            }

            for (String key: setKey) {

                // Commands only get one packet.
                CopperheadPacket tp = new CopperheadPacket(5);

                tp.setOpcode(OPCODE_SETTING_GET);

                ByteBuffer buf = tp.getPayloadBuffer();

                // 5 bytes: header, the count byte 1 and the setting code.
                buf.put((byte) 1); // Number of settings (1)

                // An unknown key throws IllegalStateException inside getSettingCode, so the check
                // below never sees a negative code.
                int settingCode = getSettingCode(key);

                if (settingCode < 0) {
                    throw new ProtocolCoderException(MSG_INVALID_PARAMETER);

                } else {
                    LogManager.logD(ZONE, TAG, "Got the setting code " + settingCode
                                             + " for key " + key);
                }

                buf.put((byte) settingCode);

                // we're done add it
                addNewOperationToTransaction(transaction, ProtocolLayer.COMMAND, buf.array());
            }
       }
    }

    /**
     * Uses the inherited encode, so the request is a BundleData whose keys name the settings, and
     * decodes the replies into one ActivityStats.
     */
    public class Cmd_Settings_Get_Activity_Stats extends Cmd_Settings_Get {

        @Override
        public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {

            NikeRequest msg = (NikeRequest) transaction.getRequest();

            // Set data type for storing setting info
            msg.responseData =
                    new ActivityStats("NikeProtocolCoder_Copperhead.Cmd_Settings_Get_Activity_Stats$decode",
                                      NotificationType.ActivityUpdate);

            // Rewinds so all replies are decoded from the first one.
            transaction.resetCurrentOperation();

            LogManager.logV(ZONE, TAG, "Cmd_Settings_Get.decode");
            int copyStatus = 0;

            // Process all transaction responses
            while (transaction.hasNextOperation()) {
                CommandResponseOperation op = (CommandResponseOperation)transaction.getNextOperation();
                CopperheadPacket packet = new CopperheadPacket(op.getResponseData());

                msg.status = packet.getResponseStatus();
                // Unlike the settings decoder, the loop keeps going after an error and remembers
                // the latest non-zero status: statuses 0, 3, 0 leave msg.status at 0 after the
                // loop and copyStatus at 3.
                copyStatus = (msg.status != 0)
                            ? msg.status : copyStatus;

                // process the payload regardless.
                processGetActivityStatsResponse(msg, packet.getPayloadBuffer());
            }

            // make sure we return any broken return code.
            if (copyStatus != 0) {
                // Restores the remembered error, so in the 0, 3, 0 example the caller sees status
                // 3.
                msg.status = copyStatus;
            }

            return msg;
        }
    }


    /**
     * processes a response for the move reminder hours setting
     *
     */
    public class Cmd_Settings_Get_MoveReminder extends Cmd_Settings_Get_Int {

        /**
         * Encoding is inherited from Cmd_Settings_Get_Int and queues a single GET, so decode
         * insists on exactly one operation and reads the current one without rewinding.
         */
        @Override
        public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {

            LogManager.logV(ZONE, TAG, "Cmd_Settings_Get_MoveReminder.decode");

            if (transaction.getNumberOfOperations() != 1) {
                throw new ProtocolCoderException("found " + transaction.getNumberOfOperations()
                                                  + " operations. Expected 1",
                                                  transaction);
            }

            NikeRequest msg = (NikeRequest) transaction.getRequest();

            final CommandResponseOperation op =
                (CommandResponseOperation)transaction.getCurrentOperation();

            CopperheadPacket packet = new CopperheadPacket(op.getResponseData());

            // check for error status
            msg.status = packet.getResponseStatus();
            // On a non-zero status the payload is not parsed and responseData is left untouched.
            if (msg.status != 0) {

                LogManager.logE(ZONE, TAG, "Cmd_Settings_Get_RemoveReminder found a "
                                         + "status != 0.  Returning response as-is.");
            } else {
                processMoveRemindersResponse(msg, packet.getPayloadBuffer());
            }

            return msg;
        }
    }

    /**
     * Reads one integer setting named by an IntegerKeyValuePair and returns a new pair with the
     * same key and the decoded value.
     */
    public class Cmd_Settings_Get_Int extends TransactionCoder {

        @Override
        public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {

            // The request must carry an IntegerKeyValuePair; its key is copied into the response
            // pair before any reply is parsed.
            NikeRequest msg = (NikeRequest) transaction.getRequest();

            // Set data type for storing setting info
            msg.responseData = new IntegerKeyValuePair(
                ((IntegerKeyValuePair) msg.requestData).key);

            LogManager.logV(ZONE, TAG, "Cmd_Settings_Get_Int.decode");

            // Rewinds so the loop starts at the first queued operation.
            transaction.resetCurrentOperation();

            // Process transaction responses until all ops processed or an error status is found
            while (transaction.hasNextOperation()) {

                CommandResponseOperation op = (CommandResponseOperation)transaction.getNextOperation();

                CopperheadPacket packet = new CopperheadPacket(op.getResponseData());

                // A failed reply stops the loop and leaves the pair's value unset.
                msg.status = packet.getResponseStatus();

                if (msg.status != 0) {
                    // break out of the while loop since we have an error
                    break;
                }

                processGetIntValueSettingsResponse(msg, packet.getPayloadBuffer());
            }

            return msg;
        }

        @Override
        public void encode(NikeTransaction transaction) throws ProtocolCoderException {

            // The request data must be an IntegerKeyValuePair; an unknown key makes getSettingCode
            // throw IllegalStateException.
            IntegerKeyValuePair data = (IntegerKeyValuePair) transaction.getRequest().requestData;

            LogManager.logV(ZONE, TAG, "Cmd_Settings_Get_Int.encode");

            // Commands only get one packet.
            CopperheadPacket tp = new CopperheadPacket(5);

            tp.setOpcode(OPCODE_SETTING_GET);

            ByteBuffer buf = tp.getPayloadBuffer();

            buf.put((byte) 1); // Number of settings (1)

            int settingCode = getSettingCode(data.key);

            if (settingCode < 0) {
                throw new ProtocolCoderException(MSG_INVALID_PARAMETER);

            } else {
                LogManager.logD(ZONE, TAG, "Got the setting code "
                                         + settingCode + " for key "
                                         + data.key);
            }

            buf.put((byte) settingCode);

            // we're done, add it
            addNewOperationToTransaction(transaction, ProtocolLayer.COMMAND, buf.array());
        }
    }

    /**
     * Processes a Get transaction for a boolean setting.
     */
    public class Cmd_Settings_Get_Boolean extends TransactionCoder {

        /**
         * Reads one boolean setting named by a BooleanKeyValuePair, with the same packet layout
         * and loop as Cmd_Settings_Get_Int.
         */
        @Override
        public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {

            NikeRequest msg = (NikeRequest) transaction.getRequest();

            // Set data type for storing setting info
            msg.responseData =
                new BooleanKeyValuePair(
                    ((BooleanKeyValuePair) msg.requestData).key);

            LogManager.logV(ZONE, TAG, "Cmd_Settings_Get_Boolean.decode");
            // Rewinds so the loop starts at the first queued operation.
            transaction.resetCurrentOperation();

            // Process transaction responses until all ops processed or an error status is found
            while (transaction.hasNextOperation()) {
                CommandResponseOperation op = (CommandResponseOperation)transaction.getNextOperation();
                CopperheadPacket packet = new CopperheadPacket(op.getResponseData());

                msg.status = packet.getResponseStatus();
                if (msg.status != 0) {
                    // since there is an error break out of the while loop
                    break;
                }
                processGetBooleanValueSettingsResponse(msg, packet.getPayloadBuffer());
            }

            return msg;
        }

        @Override
        public void encode(NikeTransaction transaction) throws ProtocolCoderException {

            LogManager.logV(ZONE, TAG, "Cmd_Settings_Get_Boolean.encode");
            final NikeRequest msg = (NikeRequest) transaction.getRequest();
            BooleanKeyValuePair data = (BooleanKeyValuePair)msg.requestData;

            // A null key is rejected here with IllegalArgumentException, before getSettingCode
            // would reject it with IllegalStateException.
            if (data.key == null) {
                throw new IllegalArgumentException("key value cannot be null");
            }

            // Commands only get one packet.
            CopperheadPacket tp = new CopperheadPacket(5);

            tp.setOpcode(OPCODE_SETTING_GET);

            ByteBuffer buf = tp.getPayloadBuffer();

            buf.put((byte) 1); // Number of settings (1)

            int settingCode = getSettingCode(data.key);

            if (settingCode < 0) {
                throw new ProtocolCoderException(MSG_INVALID_PARAMETER);

            } else {
                LogManager.logD(ZONE, TAG, "Got the setting code " + settingCode
                                         + " for key " + data.key);
            }

            buf.put((byte) settingCode);

            // we're done add it
            addNewOperationToTransaction(transaction, ProtocolLayer.COMMAND, buf.array());
        }
    }

    /**
     * CommandResponse Implementation of Protocol Version command
     */
    public class Cmd_ProtocolVersion extends TransactionCoder {

        /**
         * The Protocol object is set as the response before the status is known, so callers always
         * receive one, holding a version only on success.
         */
        @Override
        public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {

            Protocol data = new Protocol();

            NikeRequest msg = (NikeRequest)transaction.getRequest();
            msg.responseData = data;

            final CommandResponseOperation op =
                (CommandResponseOperation)transaction.getCurrentOperation();

            final CopperheadPacket packet = new CopperheadPacket(op.getResponseData());
            msg.status = packet.getResponseStatus();

            if (msg.status == 0) {
                // The version is the first payload byte of a successful reply.
                data.version = packet.getPayloadBuffer().get();
            }

            return msg;
        }

        @Override
        public void encode(NikeTransaction transaction) throws ProtocolCoderException {

            // 3 bytes: the header only, since this command has no payload.
            CopperheadPacket tp = new CopperheadPacket(3);

            tp.setOpcode(OPCODE_PROTOCOL_VERSION);

            addNewOperationToTransaction(transaction, ProtocolLayer.COMMAND, tp.getData());
        }
    }

    /**
     * CommandResponse Implementation of Bootloader
     */
    public class Cmd_Bootloader extends TransactionCoder {

        @Override
        public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {

            NikeRequest resp = (NikeRequest)transaction.getRequest();

            processGenericResponse(transaction, resp);

            return resp;
        }

        @Override
        public void encode(NikeTransaction transaction) throws ProtocolCoderException {

            // 4 bytes: the header plus the single sub-command byte 1.
            CopperheadPacket tp = new CopperheadPacket(4);

            tp.setOpcode(OPCODE_BOOTBLOCK);

            ByteBuffer buf = tp.getPayloadBuffer();
            buf.put((byte) 1);

            addNewOperationToTransaction(transaction, ProtocolLayer.COMMAND, buf.array());
        }
    }

    /**
     * CommandResponse Implementation of an UploadGraphic
     */
    public class Cmd_UploadGraphic extends TransactionCoder {

        @Override
        public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {
            NikeRequest resp = (NikeRequest) transaction.getRequest();
            processGenericResponse(transaction, resp);

            return resp;
        }

        @Override
        public void encode(NikeTransaction transaction) throws ProtocolCoderException {
            final NikeRequest req = (NikeRequest) transaction.getRequest();

            if (!(req.requestData instanceof UploadGraphic)) {
                throw new IllegalArgumentException(
                    "request object is class " + req.requestData.getClass().getName() +
                    ". Expected UploadGraphic");
            }

            UploadGraphic data = (UploadGraphic) req.requestData;

            // A missing payload is rejected before the packet size is worked out from it.
            if (data.payload == null) {
                throw new ProtocolCoderException(MSG_INVALID_PARAMETER);
            }

            // The payload may hold at most 127 bytes
            if (data.payload.length > 127) {
                throw new ProtocolCoderException("payload is too big (>127).");
            }

            // Size is the payload plus 7: 3 header bytes, index 1, address 2 and length 1. The
            // 127-byte cap keeps the length byte positive, so 127 payload bytes give a 134-byte
            // packet.
            CopperheadPacket tp = new CopperheadPacket (data.payload.length + 7);

            tp.setOpcode(OPCODE_UPLOAD_GRAPHIC);

            ByteBuffer buf = tp.getPayloadBuffer();

            // Fields go out in the order index, 16-bit address, length, then the payload bytes.
            buf.put(data.index);
            buf.putShort(data.address);
            buf.put((byte) data.payload.length);
            buf.put(data.payload);

            addNewOperationToTransaction(transaction, ProtocolLayer.COMMAND, tp.getData());
        }
    }

    /**
     * CommandResponse Implementation of the SampleStore message
     *
     */
    public class Cmd_SampleStore extends TransactionCoder {

        @Override
        public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {

            NikeRequest msg = (NikeRequest)transaction.getRequest();
            // A DataStore is the default response; sub-command 9 replaces it with an empty
            // BundleData.
            DataStore data = new DataStore("NikeProtocolCoder_Copperhead.Cmd_SampleStore$decode");

            // Set the data object;
            msg.responseData = data;
            final CommandResponseOperation op =
                (CommandResponseOperation)transaction.getCurrentOperation();

            final CopperheadPacket packet = new CopperheadPacket(op.getResponseData());

            msg.status = packet.getResponseStatus();
            // The sub-command is read before the status check because the cancel case (9) needs it
            // whether or not the reply succeeded.
            int subcmd = msg.getParams().getInt("SUBCMD");

            if (msg.status == 0) {

                ByteBuffer payloadBuffer = packet.getPayloadBuffer();

                switch (subcmd) {
                // Sub-commands 3 and 4 both reply with a free count byte and a 4-byte token.
                case 3:
                case 4:

                    // The count is a signed byte, so a value of 128 or more reads as negative and
                    // the message status is set to 1 although the band reported success.
                    data.readFree = payloadBuffer.get();
                    if (data.readFree < 0) {
                        // a negative free count is reported as status 1
                        msg.status = 1;
                    }
                    // The token is widened as unsigned, so 0xFFFFFFFF becomes 4294967295 rather
                    // than -1.
                    data.token = Convert.unsignedIntToLong(payloadBuffer.getInt());
                    break;

                case 9:
                    msg.responseData =
                        new BundleData(TAG + ".Cmd_SampleStore$decode:cancelSync");
                    break;

                default:
                    throw new ProtocolCoderException("Unknown sample store subcmd", transaction);
                }
            } else if (subcmd == 9) {
                msg.responseData = new BundleData(TAG + ".Cmd_SampleStore$decode:cancelSync");
            }

            return msg;
        }

        @Override
        public void encode(NikeTransaction transaction) throws ProtocolCoderException {

            final NikeRequest msg = (NikeRequest) transaction.getRequest();
            DataStore data = (DataStore) msg.requestData;

            CopperheadPacket tp;

            // Bundle.getInt returns 0 when SUBCMD is missing, and 0 has no case here, so such a
            // request throws.
            int subcmd = msg.getParams().getInt("SUBCMD");

            switch (subcmd) {

            // 8 bytes: the header, the sub-command and the 4-byte token.
            case 4:
                tp = new CopperheadPacket(8);
                ByteBuffer payloadBuf = tp.getPayloadBuffer();
                payloadBuf.put((byte)subcmd);
                // The cast keeps the low 32 bits, undoing the unsigned widening that decode
                // applies to the token.
                payloadBuf.putInt((int)data.token);
                break;

            case 3:
            case 9:
                tp = new CopperheadPacket(4);
                // Index 3 is the first payload byte, so this writes the same byte that
                // getPayloadBuffer().put would.
                tp.getData()[3] = (byte)subcmd;
                break;

            default:
                throw new ProtocolCoderException();
            }

            tp.setOpcode(OPCODE_SAMPLE_STORE);

            addNewOperationToTransaction(transaction, ProtocolLayer.COMMAND, tp.getData());
        }
    }

    /**
     * CommandResponse Implementation of the asynchronous sample store commands.
     *
     */
    public class Cmd_SampleStoreAsync extends TransactionCoder {

        @Override
        public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {

            NikeRequest msg = (NikeRequest)transaction.getRequest();
            msg.getParams().getParcelable("DATA_SOURCE_TYPE");

            final CommandResponseOperation op =
                (CommandResponseOperation)transaction.getCurrentOperation();

            final CopperheadPacket packet = new CopperheadPacket(op.getResponseData());
            // Only a successful reply is parsed; otherwise the status alone is returned.
            msg.status = packet.getResponseStatus();

            if (msg.status == 0) {

                final int subcmd = msg.getParams().getInt("SUBCMD");

                // Sub-commands 0, 1 and 2 reply with a read state, a token and sample bytes; 5, 7
                // and 8 reply with a status only.
                switch (subcmd) {
                case 0:
                case 1:
                case 2:
                    processSampleStoreReadResponse(msg, packet);
                    break;

                case 5:
                case 7:
                case 8:
                    // no response data for these commands
                    break;

                default:
                    throw new ProtocolCoderException("Unknown sample store command", transaction);
                }
            }

            return msg;
        }

        @Override
        public void encode(NikeTransaction transaction) throws ProtocolCoderException {
            CopperheadPacket tp;

            Bundle bundle = transaction.getRequest().getParams();

            // A missing SUBCMD reads as 0 through Bundle.getInt and encodes as a plain sub-command
            // 0 request.
            int subcmd = bundle.getInt("SUBCMD");
            switch (subcmd) {
            // These sub-commands carry no argument, so the packet holds just the header and the
            // sub-command byte.
            case 0:
            case 1:
            case 2:
            case 8:
                tp = new CopperheadPacket(4);
                tp.getData()[3] = (byte)subcmd;
                break;

            // 6 bytes: header, sub-command, a zero byte, then the low 8 bits of the DATA
            // parameter.
            case 5:
                tp = new CopperheadPacket(6);

                ByteBuffer pBuf = tp.getPayloadBuffer();

                pBuf.put((byte)subcmd);
                pBuf.put((byte)0);
                pBuf.put((byte)bundle.getInt("DATA"));

                break;
            // 5 bytes: header, sub-command, then the low 8 bits of DATA with no zero byte in
            // between.
            case 7:
                tp = new CopperheadPacket(5);

                pBuf = tp.getPayloadBuffer();

                pBuf.put((byte)subcmd);
                pBuf.put((byte)bundle.getInt("DATA"));

                break;

            default:
                throw new ProtocolCoderException();
            }

            tp.setOpcode(OPCODE_SAMPLE_STORE);

            addNewOperationToTransaction(transaction, ProtocolLayer.COMMAND, tp.getData());
        }
    }

    /**
     * CommandResponse Implementation of the Session Control message.
     *
     */
    public class Cmd_Session_Ctrl extends TransactionCoder {

        /**
         * Sub-command values taken from the SUBCMD parameter and written as the first payload
         * byte.
         */
        private static final int OP_SUBCOMMAND_GET = 0x00;
        private static final int OP_SUBCOMMAND_START = 0x01;
        private static final int OP_SUBCOMMAND_STOP = 0x02;

        @Override
        public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {

            NikeRequest msg = (NikeRequest)transaction.getRequest();

            final CommandResponseOperation op =
                (CommandResponseOperation)transaction.getCurrentOperation();

            final CopperheadPacket packet = new CopperheadPacket(op.getResponseData());

            msg.status = packet.getResponseStatus();

            // check errors
            if (msg.status != 0) {

                // Status 1 alone gets a readable explanation; other failures return only the code.
                if (msg.status == 1) {
                    msg.statusErrMsg = "Session already in progress";
                }
            } else {

                ByteBuffer payloadBuffer = packet.getPayloadBuffer();
                // The reply payload is decoded into a Session that replaces responseData.
                processSessionControlResponse(msg, payloadBuffer);
            }

            return msg;
        }

        @Override
        public void encode(NikeTransaction transaction) throws ProtocolCoderException {

            NikeRequest msg = (NikeRequest)transaction.getRequest();
            // 5 bytes: header, sub-command and one session tag byte, which only START fills.
            CopperheadPacket tp = new CopperheadPacket(5);
            tp.setOpcode(OPCODE_SESSION_CONTROL);
            ByteBuffer body = tp.getPayloadBuffer();
            Bundle bundle = msg.getParams();

            // A missing SUBCMD reads as 0 through Bundle.getInt, so such a request is sent as a
            // GET.
            switch(bundle.getInt("SUBCMD")) {
            case OP_SUBCOMMAND_GET:
                body.put((byte)0x0);
                break;

            case OP_SUBCOMMAND_START:
                // START requires a Session as request data and sends its tag after the
                // sub-command.
                Session session = (Session)msg.requestData;
                body.put((byte)0x1);
                body.put(session.sessionTag);
                break;

            case OP_SUBCOMMAND_STOP:
                body.put((byte)0x2);  // session stop sub-command (2)
                break;

            default:
                throw new ProtocolCoderException();
            }

            addNewOperationToTransaction(transaction, ProtocolLayer.COMMAND, tp.getData());
        }
    }

    /**
     * CommandResponse Implementation of the Self Test message.
     *
     */
    public class Cmd_SelfTest extends TransactionCoder {

        @Override
        public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {

            SelfTest data = new SelfTest();

            NikeRequest msg = (NikeRequest)transaction.getRequest();

            final CommandResponseOperation op =
                (CommandResponseOperation)transaction.getCurrentOperation();

            final CopperheadPacket packet = new CopperheadPacket(op.getResponseData());

            msg.status = packet.getResponseStatus();

            // With SUBCMD 0 only the status is returned and responseData is left unchanged.
            if (msg.status == 0 && msg.getParams().getInt("SUBCMD") != 0) {

                // A reply must hold at least one payload byte beyond the 3-byte header.
                if (packet.getSize() < 4) {
                    throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE, transaction);
                }

                ByteBuffer payloadBuffer = packet.getPayloadBuffer();

                // skip the first payload byte
                payloadBuffer.get();

                byte[] moduleStatus = new byte[packet.getSize() - 3];
                payloadBuffer.get(moduleStatus);
                data.moduleStatus = moduleStatus;
                msg.responseData = data;
            }

            return msg;
        }

        @Override
        public void encode(NikeTransaction transaction) throws ProtocolCoderException {

            NikeRequest msg = (NikeRequest)transaction.getRequest();
            // 9 bytes: the header, a mode byte, a 4-byte zero and a trailing zero byte.
            CopperheadPacket tp = new CopperheadPacket(9);
            tp.setOpcode(OPCODE_SELF_TEST);

            ByteBuffer buf = tp.getPayloadBuffer();

            // SUBCMD 1 sends mode byte 0 and every other value, including a missing SUBCMD read as
            // 0, sends 1.
            if (msg.getParams().getInt("SUBCMD") == 1) {
                buf.put((byte) 0);
            } else {
                buf.put((byte) 1);
            }

            buf.putInt(0);
            buf.put((byte) 0);

            addNewOperationToTransaction(transaction, ProtocolLayer.COMMAND, tp.getData());
        }
    }

    public class Cmd_MetricNotificationIntervalUpdate {

    }

    /**
     * CommandResponse Implementation of the Version message.
     *
     */
    public class Cmd_Version extends TransactionCoder {

        @Override
        public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {

            NikeRequest msg = (NikeRequest)transaction.getRequest();

            final CommandResponseOperation op =
                (CommandResponseOperation)transaction.getCurrentOperation();

            final CopperheadPacket packet = new CopperheadPacket(op.getResponseData());

            msg.status = packet.getResponseStatus();

            if (msg.status == 0) {

                // The fixed fields take 17 bytes: 3 header, mode 1, major 1, minor 1, build 4,
                // subcode 1 and hash 6; whatever follows is the model text.
                if (packet.getSize() < 17) {
                    throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE, transaction);
                }

                Version data = new Version();

                final ByteBuffer payloadBuffer = packet.getPayloadBuffer();

                // The 4-byte build number sits between the minor version and the subcode, so the
                // field order here must match the reply exactly.
                data.mode = payloadBuffer.get();
                data.majorVersion = payloadBuffer.get();
                data.minorVersion = payloadBuffer.get();
                data.buildNumber = payloadBuffer.getInt();
                data.subCode = payloadBuffer.get();

                // The hash is 6 raw bytes turned into a String with the platform default charset.
                final byte[] githash = new byte[6];
                payloadBuffer.get(githash);

                data.gitHash = new String(githash);
                // A 25-byte reply leaves 8 bytes for the model; a 17-byte reply gives an empty
                // model string.
                final byte[] model =
                    new byte[packet.getSize() - 17];
                payloadBuffer.get(model);
                data.model = new String(model);
                msg.responseData = data;
            }

            return msg;
        }

        @Override
        public void encode(NikeTransaction transaction) throws ProtocolCoderException {

            // 3 bytes: the header only.
            CopperheadPacket tp = new CopperheadPacket(3);
            tp.setOpcode(OPCODE_VERSION);
            addNewOperationToTransaction(transaction, ProtocolLayer.COMMAND, tp.getData());
        }
    }

    /**
     * CommandResponse Implementation of a Reset Message.
     *
     */
    public class Cmd_Reset extends TransactionCoder {

        @Override
        public NikeMessage decode(final NikeTransaction transaction) throws ProtocolCoderException {

            NikeRequest req = (NikeRequest)transaction.getRequest();
            processGenericResponse(transaction, req);

            return req;
        }

        @Override
        public void encode(final NikeTransaction transaction) throws ProtocolCoderException {

            // Send sub-command 0x01.
            CopperheadPacket tp = new CopperheadPacket(4);
            // 4 bytes: the header plus sub-command byte 1.
            tp.setOpcode(OPCODE_RESET);

            ByteBuffer buf = tp.getPayloadBuffer();
            buf.put((byte) 1);

            addNewOperationToTransaction(transaction, ProtocolLayer.COMMAND, buf.array());
        }
    }

    /**
     * CommandResponse Implementation of a Reset Status Message.
     *
     */
    public class Cmd_ResetStatus extends TransactionCoder {

        @Override
        public NikeMessage decode(final NikeTransaction transaction) throws ProtocolCoderException {

            NikeRequest msg = (NikeRequest)transaction.getRequest();

            final CommandResponseOperation op =
                (CommandResponseOperation)transaction.getCurrentOperation();

            CopperheadPacket packet = new CopperheadPacket(op.getResponseData());

            // A reset-status reply must be exactly 7 bytes: the 3-byte header and the 4-byte
            // reason.
            if (packet.getData().length != 7) {
                throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE, transaction);
            }

            msg.status = packet.getResponseStatus();
            if (msg.status == 0) {

                Reset data = new Reset();

                ByteBuffer payloadBuffer = packet.getPayloadBuffer();
                // The reason is one 4-byte integer from the payload.
                data.reason = payloadBuffer.getInt();

                msg.responseData = data;
            }

            return msg;
        }

        @Override
        public void encode(final NikeTransaction transaction) throws ProtocolCoderException {

            // 3 bytes: the header only.
            CopperheadPacket tp = new CopperheadPacket(3);

            tp.setOpcode(OPCODE_RESET_STATUS);
            addNewOperationToTransaction(transaction, ProtocolLayer.COMMAND, tp.getData());
        }
    }

    public class Cmd_BatteryState extends TransactionCoder {

        /**
         * Sub-command values sent as the single payload byte and matched against the SUBCMD
         * parameter.
         */
        private static final byte SUBCMD_QUERY_BATTERY = 0;
        private static final byte SUBCMD_ENABLE_CHARGER = 1;
        private static final byte SUBCMD_DISABLE_CHARGER = 2;
        private static final byte SUBCMD_DISCONNECT_BATTERY = 3;

        @Override
        public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {

            NikeRequest msg = (NikeRequest) transaction.getRequest();

            final CommandResponseOperation op =
                (CommandResponseOperation) transaction.getCurrentOperation();

            final CopperheadPacket packet = new CopperheadPacket(op.getResponseData());

            msg.status = packet.getResponseStatus();
            // Only the query sub-command's reply carries battery data; the charger and disconnect
            // commands return just their status.
            int subcmd = msg.getSubcommand();

            // Copy battery data from message response
            if (msg.status == 0) {
                if (subcmd == SUBCMD_QUERY_BATTERY) {
                    // The reply must be at least 14 bytes long before the battery fields are read.
                    if (packet.getSize() < 14) {
                        throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE,
                                transaction);
                    }
                    ByteBuffer payloadBuffer = packet.getPayloadBuffer();
                    // Two payload bytes are skipped; the charging flag, charge level and charge
                    // percentage follow.
                    payloadBuffer.position(payloadBuffer.position() + 2);
                    BatteryState data = new BatteryState();
                    // Only a byte of exactly 1 means charging; any other value reads as not
                    // charging.
                    data.isCharging = (payloadBuffer.get() == 1);
                    data.chargeLevel = payloadBuffer.getShort();
                    data.chargePct = payloadBuffer.getShort();
                    msg.responseData = data;
                }
            }
            return msg;
        }

        @Override
        public void encode(NikeTransaction transaction) throws ProtocolCoderException {

            NikeRequest msg = (NikeRequest) transaction.getRequest();
            CopperheadPacket tp = new CopperheadPacket(4);

            tp.setOpcode(OPCODE_BATTERY_STATE);

            ByteBuffer buf = tp.getPayloadBuffer();

            // Bundle.getInt returns 0 when SUBCMD is missing, so such a request is sent as a
            // battery query.
            switch(msg.getParams().getInt("SUBCMD")) {
            case SUBCMD_QUERY_BATTERY:
                buf.put(SUBCMD_QUERY_BATTERY);
                break;

            case SUBCMD_ENABLE_CHARGER:
                buf.put(SUBCMD_ENABLE_CHARGER);
                break;

            case SUBCMD_DISABLE_CHARGER:
                buf.put(SUBCMD_DISABLE_CHARGER);
                break;

            case SUBCMD_DISCONNECT_BATTERY:
                buf.put(SUBCMD_DISCONNECT_BATTERY);
                break;

            // Values outside 0-3 are rejected before any operation is queued.
            default:
                // subcmd not present or unknown
                throw new ProtocolCoderException( MSG_INVALID_PARAMETER, transaction);
            }

            addNewOperationToTransaction(transaction, ProtocolLayer.COMMAND, buf.array());
        }
    }

    /**
     * Base coder for memory blocks that are read or written in chunks.
     * Each chunk carries the sub-command, address, and length.
     *
     */
    private abstract class Cmd_GenericMemoryBlock extends TransactionCoder {

        /**
         * Highest starting address accepted by encode; negative addresses are rejected too.
         */
        private static final int MAX_ADDRESS = 0x10000;

        /**
         * Each subclass supplies the opcode that every packet of its transaction carries.
         */
        abstract byte getOpCode();

        /**
         * Sub-commands written as the first payload byte of every packet, which decode reads back
         * from index 3 of the command data.
         */
        private static final byte SUBCMD_READ_CHUNK = 0;
        private static final byte SUBCMD_WRITE_CHUNK = 1;
        private static final byte SUBCMD_START_WRITE = 2;
        private static final byte SUBCMD_END_TRANSACTION = 3;
        private static final byte SUBCMD_START_READ = 4;

        /**
         * Texts that decodeError assigns for band statuses 1 to 7.
         */
        private static final String MSG_ERR1 = "Request packet does not contain all required fields";
        private static final String MSG_ERR2 = "Request fields contain invalid values";
        private static final String MSG_ERR3 = "Transaction already in progress";
        private static final String MSG_ERR4 = "Request does not belong to a transaction";
        private static final String MSG_ERR5 = "Failed to open a transaction";
        private static final String MSG_ERR6 = "Failed to close a transaction";
        private static final String MSG_ERR7 = "I/O failed";

        @Override
        public NikeMessage decode(final NikeTransaction transaction) throws ProtocolCoderException {

            NikeRequest nikeRequest = (NikeRequest) transaction.getRequest();
            CommandResponseOperation op;

            // The first operation is the start_* operation, and will have been responded to first.
            transaction.resetCurrentOperation();
            // The first operation is always the start command added by encode; its status is
            // checked before any chunk is looked at.
            op = (CommandResponseOperation) transaction.getNextOperation();

            CopperheadPacket pkt = new CopperheadPacket(op.getResponseData());
            nikeRequest.status = pkt.getResponseStatus();

            if (decodeError(nikeRequest)) {
                // There has been an error, so return.
                return nikeRequest;
            }

            // Index 3 is the start command's sub-command byte, which tells whether this
            // transaction is a read or a write.
            byte subCommand = op.getCommandData()[3];

            switch (subCommand) {
            case SUBCMD_START_WRITE:

                // A write returns no data; each chunk and the end command only have their status
                // checked, and the first failure is returned at once.
                while (transaction.hasNextOperation()) {
                    op = (CommandResponseOperation) transaction.getNextOperation();
                    pkt = new CopperheadPacket(op.getResponseData());

                    nikeRequest.status = pkt.getResponseStatus();

                    if (decodeError(nikeRequest)) {
                        // On error simply return, no other processing required.
                        return nikeRequest;
                    }
                }

                // Returned response will contain just status code
                break;

            case SUBCMD_START_READ:

                // Chunk payloads are collected in order into one byte array.
                Memory respData = new Memory();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                while (transaction.hasNextOperation()) {
                    op = (CommandResponseOperation) transaction.getNextOperation();
                    pkt = new CopperheadPacket(op.getResponseData());

                    // Perform response error checking
                    nikeRequest.status = pkt.getResponseStatus();
                    if (decodeError(nikeRequest)) {
                        return nikeRequest;
                    }

                    // The end command's reply carries no data, so it ends the loop instead of
                    // being appended.
                    subCommand = op.getCommandData()[3];
                    if (subCommand == SUBCMD_END_TRANSACTION) {
                        break;
                    }

                    // The first payload byte is the echoed sub-command and is left out, so for 130
                    // bytes read in chunks of 60, 60 and 10 the stream ends up holding exactly 130
                    // bytes.
                    pkt.writePayloadTo(stream, 1); // Strip off subcommand byte
                }

                respData.bytes = stream.toByteArray();
                nikeRequest.responseData = respData;
                break;

            default:
                throw new ProtocolCoderException("Unknown memory operation", transaction);
            }

            return nikeRequest;
        }

        /**
         * Returns false only for status 0; every other status sets statusErrMsg on the message and
         * returns true.
         */
        private boolean decodeError(NikeMessage resp) {
            switch (resp.status) {
            case 0:
                return false;

            case 1:
                resp.statusErrMsg = MSG_ERR1;
                break;

            case 2:
                resp.statusErrMsg = MSG_ERR2;
                break;

            case 3:
                resp.statusErrMsg = MSG_ERR3;
                break;

            case 4:
                resp.statusErrMsg = MSG_ERR4;
                break;

            case 5:
                resp.statusErrMsg = MSG_ERR5;
                break;

            case 6:
                resp.statusErrMsg = MSG_ERR6;
                break;

            case 7:
                resp.statusErrMsg = MSG_ERR7;
                break;

            // Statuses above 7 all share one generic text.
            default:
                resp.statusErrMsg = "Unknown error";
                break;
            }

            return true;
        }

        @Override
        public void encode(NikeTransaction transaction) throws ProtocolCoderException {

            NikeRequest nikeRequest = (NikeRequest)transaction.getRequest();

            // The request data must be a Memory, which gives the address, the size and, for
            // writes, the bytes.
            if (!(nikeRequest.requestData instanceof Memory)) {
                throw new IllegalArgumentException(
                    "request data is type " + nikeRequest.requestData.getClass().getSimpleName()
                     + ". Expected type Memory.");
            }

            final Memory data = (Memory) nikeRequest.requestData;
            // Both values are copied because the chunk loops advance them while the Memory object
            // keeps its original values.
            int byteCount = data.size;
            int address = data.address;

            // Validate input parameters
            if (data.address > MAX_ADDRESS || data.address < 0) {
                throw new ProtocolCoderException(MSG_INVALID_PARAMETER);
            }

            ByteBuffer buf;
            CopperheadPacket pkt;

            // SUBCMD 1 reads and 2 writes; any other value, including a missing one read as 0, is
            // rejected.
            switch(nikeRequest.getParams().getInt("SUBCMD")) {

            // A read needs a non-zero size; the transaction becomes start-read, the chunk reads,
            // then end.
            case 1: // read request
                // Validate input param
                if (0 == data.size) {
                    throw new ProtocolCoderException(MSG_INVALID_PARAMETER);
                }

                // Add start read operation
                addStartOperation(transaction, SUBCMD_START_READ);

                // Add read chunk operations
                while (byteCount > 0) {

                    // Limit chunk size to 60 bytes
                    int chunkSize = byteCount > 60 ? 60 : byteCount;

                    // Store the address and data size
                    pkt = new CopperheadPacket(8);
                    // Chunks are at most 60 bytes: a 130-byte read at address 0x100 asks for 60 at
                    // 0x100, 60 at 0x13C and 10 at 0x178, so the transaction has five operations
                    // in all.
                    pkt.setOpcode(getOpCode());

                    buf = pkt.getPayloadBuffer();
                    buf.put(SUBCMD_READ_CHUNK);
                    // Address and chunk size are each sent as 16-bit values.
                    buf.putShort((short) address);
                    buf.putShort((short) chunkSize);

                    addNewOperationToTransaction(transaction,
                            CommandResponseOperation.ProtocolLayer.COMMAND, buf.array());

                    // Prepare for next chunk
                    byteCount -= chunkSize;
                    address += chunkSize;
                }
                break;

            case 2: // write request

                // A write needs the bytes to send; the transaction becomes start-write, the chunk
                // writes, then end.
                byte [] bytesToWrite = data.bytes;

                // Validate params
                if (null == bytesToWrite) {
                    throw new ProtocolCoderException(MSG_INVALID_PARAMETER);
                }

                int bytesWritten = 0;

                // Add start write operation
                addStartOperation(transaction, SUBCMD_START_WRITE);

                // Add write chunk operations
                while (bytesWritten < bytesToWrite.length) {

                    // Limit chunk size to 55 bytes
                    int chunkSize = bytesToWrite.length - bytesWritten;
                    // Chunks are at most 55 bytes: 120 bytes go out as 55, 55 and 10.
                    chunkSize = chunkSize > 55 ? 55 : chunkSize;

                    // 8 fixed bytes, 3 header, sub-command 1, address 2 and size 2, plus the
                    // chunk's data.
                    pkt = new CopperheadPacket(chunkSize + 8);
                    pkt.setOpcode(getOpCode());

                    buf = pkt.getPayloadBuffer();
                    buf.put(SUBCMD_WRITE_CHUNK);
                    // Each chunk's address is the start address plus the bytes already sent, so
                    // the chunks land back to back.
                    buf.putShort((short)(address + bytesWritten));
                    buf.putShort((short)chunkSize);
                    buf.put(bytesToWrite, bytesWritten, chunkSize);

                    addNewOperationToTransaction(transaction,
                        CommandResponseOperation.ProtocolLayer.COMMAND, buf.array());

                    bytesWritten += chunkSize;
                }
                break;

            default:
                throw new ProtocolCoderException(MSG_INVALID_PARAMETER);
            }

            // Add end transaction operation
            pkt = new CopperheadPacket(4);
            // The end command is added after either branch, so every read or write transaction
            // ends with it.
            pkt.setOpcode(getOpCode());

            buf = pkt.getPayloadBuffer();
            buf.put(SUBCMD_END_TRANSACTION);

            addNewOperationToTransaction(transaction,
                CommandResponseOperation.ProtocolLayer.COMMAND, buf.array());
        }

        /**
         * Adds the 6-byte start command: the header, the given start sub-command and a 2-byte
         * value of 1.
         */
        private void addStartOperation(final NikeTransaction transaction, byte startCommand) {

            ByteBuffer buf;
            CopperheadPacket pkt;

            // Add start operation
            pkt = new CopperheadPacket(6);
            pkt.setOpcode(getOpCode());

            buf = pkt.getPayloadBuffer();
            buf.put(startCommand);
            buf.putShort((short) 1);

            addNewOperationToTransaction(transaction,
                CommandResponseOperation.ProtocolLayer.COMMAND, buf.array());
        }
    }

    /**
     * Reads the band's event log; each event in a successful reply becomes a NikeDeviceEvent in a
     * DeviceEventLog.
     */
    public class Cmd_EventLog extends TransactionCoder {

        @Override
        public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {

            final NikeRequest msg = (NikeRequest) transaction.getRequest();

            final CommandResponseOperation op =
                (CommandResponseOperation) transaction.getCurrentOperation();

            final CopperheadPacket packet = new CopperheadPacket(op.getResponseData());

            msg.status = packet.getResponseStatus();

            // Copy event data from message response
            if (msg.status == 0) {

                ByteBuffer payloadBuffer = packet.getPayloadBuffer();

                // The payload must hold at least the event count byte.
                if (payloadBuffer.remaining() < 1) {
                    throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE, transaction);
                }

                // The count is widened as unsigned, and every event takes 17 bytes: 3 events need
                // at least 51 bytes after the count.
                int numberOfEvents = Convert.unsignedByteToInt(payloadBuffer.get());

                // each event takes 17 bytes
                if (payloadBuffer.remaining() < numberOfEvents * 17) {
                    throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE, transaction);
                }

                DeviceEventLog deviceEvents = new DeviceEventLog();

                deviceEvents.events = new ArrayList<NikeDeviceEvent>();

                for (int eventCount = 0; eventCount < numberOfEvents; eventCount++) {
                    // The same buffer is passed to every event; the length check above assumes
                    // each one takes 17 bytes.
                    deviceEvents.events.add(new NikeDeviceEvent(payloadBuffer));
                }

                msg.responseData = deviceEvents;
            }

            return msg;
        }

        @Override
        public void encode(NikeTransaction transaction) throws ProtocolCoderException {

            // 3 bytes: the header only.
            CopperheadPacket tp = new CopperheadPacket(3);

            tp.setOpcode(OPCODE_EVENT_LOG);

            addNewOperationToTransaction(transaction, ProtocolLayer.COMMAND, tp.getData());
        }
    }

    /**
     * CommandResponse Handles Desktop Data
     *
     */
    public class Cmd_DesktopData extends Cmd_GenericMemoryBlock {

        /**
         * Decoding is inherited from the generic memory block coder, but encoding any request
         * throws.
         */
        @Override
        byte getOpCode() {

            return OPCODE_DESKTOP_DATA;
        }

        @Override
        public void encode(NikeTransaction transaction) throws ProtocolCoderException {

            throw new ProtocolCoderException("desktop data functionality is not supported");
        }
    }

    /**
     * CommandResponse Uploads a graphics pack as a chunked memory block.
     *
     */
    public class Cmd_UploadGraphicsPack extends Cmd_GenericMemoryBlock {

        /**
         * Sends a graphics pack with the chunked read and write flow of the generic memory block
         * coder, using this opcode on every packet.
         */
        @Override
        byte getOpCode() {

            return OPCODE_UPLOAD_GRAPHICS_PACK;
        }
    }

    /**
     * Decodes unsolicited packets from the band. The notification code picks a parser, and each
     * branch builds a new message around its own data object. Encoding is not supported.
     */
    public class NotificationCoder extends TransactionCoder {

        /**
         * decodeToNotification will convert the response object from
         * the copperhead packet to a notification object
         * @param transaction a valid Nike Transaction
         * @return a valid Nike message object
         * @throws com.jalsalix.nikerf.protocol.ProtocolCoderException upon an error
         */
        private NikeMessage decodeToNotification(NikeTransaction transaction) {

            // Each branch builds its own message, so nothing from the pending request is reused.
            NikeMessage nikeMessage;
            CopperheadPacket packet;
            final CommandResponseOperation op =
                (CommandResponseOperation) transaction.getCurrentOperation();
            packet = new CopperheadPacket(op.getResponseData());
            final int notificationCode = packet.getNotificationCode();
            final ByteBuffer payloadBuf = packet.getPayloadBuffer();

            switch (notificationCode) {

            // Push notifications carry a second opcode in the payload, which
            // processPushNotification decodes.
            case OPCODE_PUSH_NOTIFICATION:
                nikeMessage = processPushNotification(transaction, payloadBuf);
                break;

            case OPCODE_BATTERY_STATE:
                BatteryStateNotification batteryStateData = new BatteryStateNotification(
                            TAG + ".NotificationCoder$decode OPCODE_BATTERY_STATE");

                // Same layout as the battery query reply: two skipped bytes, the charging flag,
                // then the 16-bit level and percentage.
                payloadBuf.position(payloadBuf.position() + 2);
                batteryStateData.isCharging = (payloadBuf.get()
                        == 1);
                batteryStateData.chargeLevel = payloadBuf.getShort();
                batteryStateData.chargePct = payloadBuf.getShort();
                LogManager.logD(ZONE, TAG, "Notification received " + batteryStateData.toString());

                NikeRequest batteryRequest = new NikeRequest(transaction.getCoder(), batteryStateData, null);
                nikeMessage = batteryRequest;
                nikeMessage.responseData = batteryStateData;
                break;

            case OPCODE_SETTING_GET:
                Notification notification = new Notification(TAG
                    + ".NotificationCoder$decode OPCODE_SETTING_GET",
                    NotificationType.ActivityUpdate);
                nikeMessage = new NikeMessage(transaction.getCoder(), notification);

                // The settings notification carries no timestamp, so the phone's current UTC time
                // is used and isBandTimestamp is false.
                Time time = new Time(Time.TIMEZONE_UTC);
                time.setToNow();
                notification.timestampUtcMillis = time.toMillis(true);
                notification.isBandTimestamp = false;
                // The payload uses the same code/size/value entry layout as a SETTING_GET reply.
                processGetSettingsResponse(nikeMessage, payloadBuf);
                break;

                //
                // handles the sample store updates received from the Copperhead.
                //
            case OPCODE_SAMPLE_STORE:
                Notification storeUpdateMsg =
                    new Notification(TAG + ".NotificationCoder$decode OPCODE_SAMPLE_STORE",
                                     NotificationType.SampleStoreUpdate);

                NikeRequest msg = new NikeRequest(transaction.getCoder(), storeUpdateMsg, null);
                // The sample store notification is decoded exactly like a direct sample store read
                // reply, replacing the Notification given to the constructor.
                processSampleStoreReadResponse(msg, packet);

                nikeMessage = msg;
                break;

            case OPCODE_SESSION_CONTROL:
                notification = new SessionNotification(TAG
                                     + ".NotificationCoder$decode "
                                     + "OPCODE_SESSION_CONTROL",
                                     NotificationType.SessionUpdate);

                msg = new NikeRequest(transaction.getCoder(), notification, null);
                // The payload is parsed into a new SessionNotification, which replaces the one
                // passed to the constructor as responseData.
                processSessionNotificationResponse(msg, payloadBuf);
                nikeMessage = msg;

                break;
            // Unknown codes are logged and then end decoding with an exception.
            default:
                LogManager.logW(ZONE, TAG, MSG_UNKNOWN_NOTIFICATION + " : "
                        + notificationCode);
                throw new ProtocolCoderException("Unknown notification (" + notificationCode
                        + ")", transaction);
            }

            return nikeMessage;
        }



        @Override
        public NikeMessage decode(final NikeTransaction transaction) throws ProtocolCoderException {

            NikeMessage nikeMessage = decodeToNotification(transaction);

            // Every decoded notification must end with a Notification as response data; anything
            // else is a state error, not a protocol error.
            if (!(nikeMessage.responseData instanceof Notification)) {
                throw new IllegalStateException("response data is class type "
                                               + nikeMessage.responseData.getClass().getName()
                                               + ". Expected Notification");
            }

            return nikeMessage;
        }

        @Override
        public void encode(final com.jalsalix.nikerf.link.NikeTransaction transaction) throws ProtocolCoderException {

            // Notifications only come from the band, so asking this coder to encode always throws.
            throw new ProtocolCoderException(
                "this coder does not support encoding");
        }

        private NikeMessage processPushNotification(NikeTransaction transaction,
                                                    ByteBuffer payloadBuffer) {

            // the push notification types vary in field length

            if (payloadBuffer.remaining() < 1) {
                throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE, transaction);
            }

            NikeMessage msg = null;

            // The first payload byte selects the push kind; the remaining fields vary in length by
            // kind.
            byte opCode = payloadBuffer.get();

            Notification data;
            switch (opCode) {
            case PUSH_NOTIFICATION_ENVELOPE_CLOSED:

                LogManager.logD(ZONE, TAG, "PUSH_NOTIFICATION_ENVELOPE_CLOSED");

                data = new Notification(
                    TAG + ".NotificationCoder$processPushNotification, "
                    + "PUSH_NOTIFICATION_ENVELOPE_CLOSED",
                        NotificationType.EnvelopeClosed);

                msg = new NikeMessage(transaction.getCoder(), data);

                // 9 bytes must follow: the 4-byte envelope id, a type byte and a 4-byte packed
                // timestamp.
                if (payloadBuffer.remaining() < 9) {
                    throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE, transaction);
                }

                data.envelopeId = payloadBuffer.getInt();
                data.envelopeType = Notification.EnvelopeType.fromByteValue(
                                        payloadBuffer.get());

                // -1 in either inherited offset means the offsets are unknown; the timestamp is
                // then converted with zero offsets and flagged as invalid.
                if ((mDstMinutes == -1) || (mTzSecsWestOfGmt == -1)) {
                    // time offsets are unknown, fall back to zero offsets
                    data.timeOffsetsInvalid = true;

                    data.timestampUtcMillis = Convert.packedTimestampToMillis(
                                                  payloadBuffer.getInt(), 0, 0);

                    data.tzSecondsWestOfGmt = 0;
                    data.dstMinutes = 0;
                } else {

                    data.timestampUtcMillis = Convert.packedTimestampToMillis(
                                                  payloadBuffer.getInt(), mTzSecsWestOfGmt,
                                                  mDstMinutes);

                    data.tzSecondsWestOfGmt = mTzSecsWestOfGmt;
                    data.dstMinutes         = mDstMinutes;
                }

                // the timestamp comes from the band
                data.isBandTimestamp = true;

                if (msg.status != 0) {
                    LogManager.logD(ZONE, TAG, "closed status != 0");
                }

                break;

            case PUSH_NOTIFICATION_ENVELOPE_READ_COMPLETE:
                LogManager.logD(ZONE, TAG, "PUSH_NOTIFICATION_ENVELOPE_READ_COMPLETE");
                DataStoreAsync sse = new DataStoreAsync(
                    TAG + ".NotificationCoder$processPushNotification",
                    NotificationType.SampleStoreUpdateComplete);

                // skip fields
                payloadBuffer.position(payloadBuffer.position() + 2);
                // After skipping two bytes, a single byte gives the number of envelopes.
                sse.numEnvelopes = payloadBuffer.get();

                msg = new NikeMessage(transaction.getCoder(), sse);
                break;

            // Button presses and raw accelerometer pushes leave msg null, so they end in the
            // exception below.
            case PUSH_NOTIFICATION_BUTTON_PRESSED:
                LogManager.logD(ZONE, TAG, "PUSH_NOTIFICATION_BUTTON_PRESSED");
                break;

            case PUSH_NOTIFICATION_RAW_ACCELEROMETER:
                LogManager.logD(ZONE, TAG, "PUSH_NOTIFICATION_RAW_ACCELEROMETER");
                break;

            case PUSH_NOTIFICATION_MOVE_REMINDER:

                LogManager.logD(ZONE, TAG, "PUSH_NOTIFICATION_MOVE_REMINDER");

                // 5 bytes must follow: the 4-byte packed timestamp and the reminder level byte.
                if (payloadBuffer.remaining() < 5) {
                    throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE, transaction);
                }

                MoveReminder moveReminder =
                    new MoveReminder(TAG + ".NotificationCoder$processPushNotification, "
                                     + "PUSH_NOTIFICATION_MOVE_REMINDER");

                // As with envelopes, unknown offsets fall back to zero and set timeOffsetsInvalid.
                if ((mDstMinutes == -1) || (mTzSecsWestOfGmt == -1)) {
                    // time offsets are unknown, fall back to zero offsets
                    moveReminder.timeOffsetsInvalid = true;

                    moveReminder.timestampUtcMillis = Convert.packedTimestampToMillis(
                                                          payloadBuffer.getInt(), 0, 0);

                    moveReminder.tzSecondsWestOfGmt = 0;
                    moveReminder.dstMinutes = 0;
                } else {
                    moveReminder.timestampUtcMillis = Convert.packedTimestampToMillis(
                                                          payloadBuffer.getInt(),
                                                          mTzSecsWestOfGmt, mDstMinutes);

                    moveReminder.tzSecondsWestOfGmt = mTzSecsWestOfGmt;
                    moveReminder.dstMinutes         = mDstMinutes;
                }

                moveReminder.isBandTimestamp = true;
                // The level byte follows the timestamp, so it must be read after the timestamp
                // branch.
                moveReminder.reminderLevel = payloadBuffer.get();

                msg = new NikeMessage(transaction.getCoder(), moveReminder);
                break;

            case PUSH_NOTIFICATION_DISCONNECTING:
                LogManager.logD(ZONE, TAG, "PUSH_NOTIFICATION_DISCONNECTING");
                data = new Notification(
                    TAG + ".NotificationCoder$processPushNotification, PUSH_NOTIFICATION_DISCONNECTING",
                        NotificationType.Disconnect);

                // The disconnect push carries no time, so the phone's current UTC time is used
                // with zero offsets.
                Time time = new Time(Time.TIMEZONE_UTC);
                time.setToNow();
                data.timestampUtcMillis = time.toMillis(true);
                data.tzSecondsWestOfGmt = 0;
                data.dstMinutes = 0;
                data.isBandTimestamp = false;

                msg = new NikeMessage(transaction.getCoder(), data);
                break;

            // Unknown push kinds are only logged, so they also leave msg null.
            default:
                LogManager.logW(ZONE, TAG,
                                 MSG_UNKNOWN_NOTIFICATION);
                break;
            }

            // Every kind that produces no message ends here with an exception naming the push
            // opcode.
            if (msg == null) {
                throw new ProtocolCoderException("no result was produced for type " + opCode +
                                                  ". Are you missing a case statement in your switch?",
                                                  transaction);
            }

            return msg;
        }
    }

    /**
     * processMoveRemindersResponse deserializes the move reminder hours setting
     * into a MoveReminder object.
     * @param msg a valid NikeRequest
     * @param buf the payload buffer of the response
     * @throws com.jalsalix.nikerf.protocol.ProtocolCoderException if the buffer is not valid
     */
    public void processMoveRemindersResponse(NikeRequest msg, ByteBuffer buf) {

        // The first byte is the value count; zero or a negative byte means there is no value to
        // read.
        if (buf.get() <= 0) {
            throw new ProtocolCoderException(MSG_DECODING_ERROR);
        }

        // skip the setting code
        buf.get();

        // The value must be exactly 4 bytes, the packed hours word.
        if (buf.get() != 4) {
            throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE);
        }

        MoveReminder data = new MoveReminder(
            "NikeProtocolCoder_Copperhead.NotificationCoder$processMoveRemindersResponse");
        msg.responseData = data;

        // responseData is replaced only after the count, code and size bytes have been checked.
        data.reminderHours = buf.getInt();
        // Bit 31 clear means reminders are on: 0x80000000 reads as off, and a word with bit 31
        // clear reads as on.
        data.reminderOn = (data.reminderHours & MOVE_REMINDER_ON_BITMASK) == 0;

        // The lower 31 bits hold the window; when they are all zero no window is set and both
        // dates stay null.
        if ((data.reminderHours & 0x7fffffff) != 0) {
            try {
                GregorianCalendar start = new GregorianCalendar();
                GregorianCalendar stop = new GregorianCalendar();
                // Converter fills both calendars from the word and throws ConversionException for
                // words it cannot convert, which is rethrown as a ProtocolCoderException.
                Converter.hoursToCals(data.reminderHours, start, stop);
                data.start = start.getTime();
                data.stop = stop.getTime();
            } catch (ConversionException e) {
                LogManager.logW(ZONE, TAG, "Hours = " + Integer.toHexString(data.reminderHours));
                throw new ProtocolCoderException(e.getMessage());
            }
        } else {
            data.start = null;
            data.stop = null;
        }
    }

    /**
     *
     * processSessionControlResponse deserializes a given application provided buffer
     * into a session object. the only valid position in the buffer is the beginning
     * @param msg a valid NikeRequest
     * @param buf a valid session payload buffer (always starts at position 0)
     * @throws com.jalsalix.nikerf.protocol.ProtocolCoderException if the buf does not contain the right amount of bytes.
     */
    private void processSessionControlResponse(NikeRequest msg, final ByteBuffer buf){

        // The buffer must hold at least 14 bytes before the session fields are read.
        if(buf.remaining() < 14){
            throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE);
        }

        //deserialize the session
        Session data = new Session(TAG + "$processSessionControlResponse");
        msg.responseData = data;

        data.sessionActive = buf.get() != 0;
        data.sessionTag = buf.get();
        // The start time uses the inherited offsets as they are, without the -1 check that the
        // notification variant makes.
        data.startTimestampUtcMillis = Convert.packedTimestampToMillis(buf.getInt(), mTzSecsWestOfGmt, mDstMinutes);

        // Fuel, calories, steps and fuel rate are 16-bit fields in that order, followed by the
        // 4-byte elapsed seconds.
        data.fuel = buf.getShort();
        data.calories = buf.getShort();
        data.steps = buf.getShort();
        data.fuelRate = buf.getShort();
        data.elapsedSeconds = buf.getInt();
    }

    /**
     * processSessionNotificationResponse converts a given buffer to a valid notification
     * object.
     * @param buf a valid session notification buffer
     */
    private void processSessionNotificationResponse(NikeRequest nikeMessage, final ByteBuffer buf) {

        // The buffer must hold at least 14 bytes before the session fields are read.
        if (buf.remaining() < 14) {
            throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE);
        }

        SessionNotification data =
            new SessionNotification(TAG + "$processSessionNotificationResponse",
                    NotificationType.SessionUpdate);

        // The new SessionNotification replaces whatever responseData the message was built with.
        nikeMessage.responseData = data;

        data.sessionActive = buf.get() != 0;
        data.sessionTag = buf.get();

        // Unknown offsets (-1) fall back to zero and set timeOffsetsInvalid, as for the other band
        // timestamps.
        if ((mDstMinutes == -1) || (mTzSecsWestOfGmt == -1)) {
            // time offsets are unknown, fall back to zero offsets
            data.timeOffsetsInvalid = true;

            data.startTimestampUtcMillis = Convert.packedTimestampToMillis(buf.getInt(), 0, 0);
        } else {
            data.startTimestampUtcMillis = Convert.packedTimestampToMillis(
                                               buf.getInt(), mTzSecsWestOfGmt, mDstMinutes);
        }

        // The start time comes from the band, unlike the phone-time notifications.
        data.isBandTimestamp = true;
        data.fuel = buf.getShort();
        data.calories = buf.getShort();
        data.steps = buf.getShort();
        data.fuelRate = buf.getShort();
        data.elapsedSeconds = buf.getInt();
    }

    /** Decodes a sample store read response into a DataStoreAsync object, including its
     * read state and token */
    private void processSampleStoreReadResponse(final NikeRequest resp, final CopperheadPacket pkt) {

        // At least 8 bytes are needed: the 3-byte header, the read state byte and the 4-byte
        // token.
        if (pkt.getData().length < 8) {
            throw new ProtocolCoderException(MSG_INVALID_BUFFER_SIZE);
        }

        DataStoreAsync data = new DataStoreAsync(
            TAG + "$processSampleStoreReadResponse", NotificationType.SampleStoreUpdate);

        resp.responseData = data;
        ByteBuffer payloadBuffer = pkt.getPayloadBuffer();

        // The read state byte is read first; the 4-byte token follows it.
        data.readState = payloadBuffer.get();

        // Widened as unsigned, so 0xFFFFFFFF becomes 4294967295.
        data.token = Convert.unsignedIntToLong(payloadBuffer.getInt());

        // An error read state leaves byteData unset, while the token is still returned.
        if (data.readState != SAMPLE_STORE_READ_STATE_ERROR) {
            // The sample bytes start after the 5 bytes of read state and token.
            data.byteData = pkt.getPayload(5);
        }
    }
}
