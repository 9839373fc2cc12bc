/*
 * Turns one raw device envelope into a list of NikeRecord objects. parse wraps the bytes in a
 * CopperheadEnvelope, and the envelope type selects one of two paths: the fault path reads fixed
 * 14-byte event entries, and the metrics path decodes four compressed per-minute streams. The
 * fault path and the compressed metrics path verify a CRC-16 before building records. Fault
 * envelopes and non-empty metrics envelopes both report to the CopperheadEnvelopeDecodeState
 * passed as marker through updateState. In the metrics path, the flags that updateState returns go
 * to performAction, which adds session start and end records.
 */
package com.jalsalix.nikerf.protocol.impl;

import com.jalsalix.nikerf.NikeRecord;
import com.jalsalix.nikerf.protocol.CoderMarker;
import com.jalsalix.nikerf.protocol.EnvelopeCRCMismatchException;
import com.jalsalix.nikerf.protocol.EnvelopeParserException;
import com.jalsalix.nikerf.util.ArithmeticDecoder;
import com.jalsalix.nikerf.util.Convert;
import com.jalsalix.nikerf.util.Crc16_CCITT;
import com.jalsalix.nikerf.util.LogManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class CopperheadEnvelopeParser {
    private static final String ZONE = "Service";
    private static final String TAG = CopperheadEnvelopeParser.class.getSimpleName();

    private static final int MODULE_ID_APPLICATION = 21;
    private static final int MODULE_ID_METRICS_ANALYSIS = 38;

    private static final int EVENT_ID_APP_TIME_SET = 13;
    private static final int EVENT_ID_METRICS_ANALYSIS_HOUR_WON = 1;

    private static final int FLAG_IN_SESSION = 2;
    private static final int FLAG_UNCOMPRESSED = 1;

    /**
     * Created on first use by logEnvelopeData, then cleared and reused for each dump.
     */
    private StringBuilder mStrBldr;
    /**
     * logEnvelopeData appends this number to each dump line and then increments it.
     */
    private int mEnvelopeNum = 0;
    /**
     * Used as the suffix of the session IDs put on start-session records.
     */
    private String mSerialNumber;

    public CopperheadEnvelopeParser(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    /**
     * Returns null, not an empty list, when the envelope's millis is negative or its type is 0, 1
     * or 12, so callers must handle null. For types 13 and 14 the marker is cast to
     * CopperheadEnvelopeDecodeState, so any other CoderMarker implementation fails there with
     * ClassCastException.
     */
    public ArrayList<NikeRecord> parse(byte[] data, int secondsWestOfGmt, int dstMinutes, long deviceTime, CoderMarker marker) {
        ArrayList<NikeRecord> retVal = null;
        CopperheadEnvelope envelope = new CopperheadEnvelope(data, secondsWestOfGmt, dstMinutes);
        if (envelope.millis >= 0L) {
            switch (envelope.getType()) {
                case 0:
                case 1:
                case 12:
                    LogManager.logD(ZONE, TAG, "Skipping envelope");
                    break;
                case 13: // FAULT
                    retVal = parseFault(envelope, secondsWestOfGmt, dstMinutes, deviceTime, (CopperheadEnvelopeDecodeState) marker);
                    break;
                case 14: // METRICS
                    retVal = parseMetrics(envelope, secondsWestOfGmt, dstMinutes, deviceTime, (CopperheadEnvelopeDecodeState) marker);
                    break;
                // Any unlisted type, for example 2, throws instead of being skipped.
                default:
                    throw new EnvelopeParserException();
            }
        }

        return retVal;
    }

    /**
     * Writes each byte as a signed decimal in a brace-enclosed, comma-separated list, followed by
     * the running envelope number, to the debug log.
     */
    private void logEnvelopeData(byte[] data, int secondsWestOfGmt, int dstMinutes, long deviceTime) {
        if (mStrBldr == null) {
            mStrBldr = new StringBuilder(300);
        }

        mStrBldr.setLength(0);
        mStrBldr.append("\n{");
        for (int i = 0; i < data.length; i++) {
            mStrBldr.append(Byte.toString(data[i]));
            mStrBldr.append(',');
        }
        mStrBldr.append("}, // ");
        mStrBldr.append(Integer.toString(mEnvelopeNum));

        LogManager.logD("Dump", "Log", mStrBldr.toString());
        mEnvelopeNum+=1;
    }

    /**
     * Entries start at byte 11 and take 14 bytes each: a 4-byte timestamp, two 1-byte codes and an
     * 8-byte payload. The CRC therefore covers numEntries * 14 bytes from there.
     */
    private void verifyFaultEnvelopeCrc(int expectedChecksum, int envelopeLength, byte[] data) throws EnvelopeCRCMismatchException {
        Crc16_CCITT crc = new Crc16_CCITT();
        crc.add(data, 11, envelopeLength * 14);
        if (expectedChecksum != crc.getResult()) {
            LogManager.logE(ZONE, TAG, "verifyFaultEnvelopeCRC got crc " + crc.getResult() + " expected " + expectedChecksum);
            throw new EnvelopeCRCMismatchException("CRC error parsing event envelope");
        }
    }

    /**
     * The CRC is read and checked before any record is built. The state is updated with zero fuel,
     * steps and calories and no session, and the return value of updateState is ignored, so fault
     * envelopes never add session records.
     */
    private ArrayList<NikeRecord> parseFault(CopperheadEnvelope envelope, int secondsWestOfGmt, int dstMinutes, long deviceTime, CopperheadEnvelopeDecodeState envelopeState) throws EnvelopeCRCMismatchException {
        int crc = envelope.reader.readBits(16);
        verifyFaultEnvelopeCrc(crc, envelope.numEntries, envelope.getData());
        ArrayList<NikeRecord> records = new ArrayList<>();
        envelopeState.updateState(deviceTime, envelope.getType(), envelope.numEntries, envelope.millis, secondsWestOfGmt, dstMinutes, 0, 0, 0, false);
        for (int i = 0; i < envelope.numEntries; i++) {
            // Each entry is read as a 32-bit timestamp and then two 8-bit codes. The 8-byte
            // payload is copied straight from the array at 17 + i*14 (entry 1 gives bytes 31..38),
            // and skipBits(64) below keeps the reader aligned with the next entry.
            long rawTimestamp = Convert.packedTimestampToMillis(envelope.reader.readBits(32), secondsWestOfGmt, dstMinutes);
            int moduleTag = envelope.reader.readBits(8);
            int moduleId = envelope.reader.readBits(8);
            ByteBuffer buffer = ByteBuffer.wrap(Arrays.copyOfRange(envelope.reader.getData(), 17 + (i * 14), 17 + (i * 14) + 8));
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            NikeRecord record;

            // The first code is matched against module constants and the second against event
            // constants. The payloads of the two known events are read as two little-endian 32-bit
            // ints.
            if (moduleTag == MODULE_ID_METRICS_ANALYSIS && moduleId == EVENT_ID_METRICS_ANALYSIS_HOUR_WON) {
                record = new NikeRecord(4, rawTimestamp);
                long hoursWonBitmap = buffer.getInt();
                long currentHourWon = buffer.getInt();
                record.putInt("HOURSWONBITMAP", (int) hoursWonBitmap);
                record.putInt("CURRENTHOURWON", (int) currentHourWon);
            } else if (moduleTag == MODULE_ID_APPLICATION && moduleId == EVENT_ID_APP_TIME_SET) {
                record = new NikeRecord(5, rawTimestamp);
                long timeZoneData = buffer.getInt();
                long dstData = buffer.getInt();
                record.putInt("PREVZONEOFFSET", (int) timeZoneData);
                record.putInt("PREVDSTOFFSET", (int) dstData);
            } else {
                record = new NikeRecord(0, rawTimestamp);
                record.putInt("MODULEID", moduleTag);
                record.putInt("EVENTID", moduleId);
                record.putData(buffer.array());
            }

            record.secsWestOfGmt = secondsWestOfGmt;
            record.dstMinutes = dstMinutes;
            records.add(record);
            envelope.reader.skipBits(64);
        }

        // Puts the last entry read at index 0, the same order parseMetrics produces by walking its
        // arrays backwards.
        Collections.reverse(records);
        return records;
    }

    /**
     * For each entry, the CRC is fed three unsigned 16-bit values: fuel, calories and the rebuilt
     * step count. On a mismatch every triplet is logged before the exception is thrown.
     */
    private void verifyMetricsEnvelopeCrc(int expectedChecksum, int len, short[] FUEL, short[] CALORIE, short[] STEPS_top, short[] STEPS_bottom) throws EnvelopeCRCMismatchException {
        Crc16_CCITT crc = new Crc16_CCITT();

        for (int i = 0; i < len; i++) {
            int fuelValue = Convert.unsignedShortToInt(FUEL[i]);
            int calorieValue = Convert.unsignedShortToInt(CALORIE[i]);
            // Steps arrive as a high part times 32 plus a low part, so top 3 and bottom 5 give
            // 101. This must match the formula used in parseMetrics.
            int stepValue = (STEPS_top[i] * 32) + STEPS_bottom[i];
            crc.add_uint16(fuelValue);
            crc.add_uint16(calorieValue);
            crc.add_uint16(stepValue);
        }
        int calculatedCRC = crc.getResult();

        if (calculatedCRC != expectedChecksum) {
            LogManager.logE(ZONE, TAG, "verifyMetricsEnvelopeCRC readCRC: " + expectedChecksum + " calculated: " + calculatedCRC);
            LogManager.logE(ZONE, TAG, "data was " + len );
            for (int i = 0; i < len; i++) {
                int fuelValue = Convert.unsignedShortToInt(FUEL[i]);
                int calorieValue = Convert.unsignedShortToInt(CALORIE[i]);
                int stepValue = (STEPS_top[i] * 32) + STEPS_bottom[i];
                LogManager.logE(ZONE, TAG, fuelValue + " " + calorieValue + " " + " " + stepValue);
            }
            throw new EnvelopeCRCMismatchException("CRC error in metrics envelope");
        }

    }

    private ArrayList<NikeRecord> parseMetrics(CopperheadEnvelope envelope, int secondsWestOfGmt, int dstMinutes, long deviceTime, CopperheadEnvelopeDecodeState envelopeState) throws EnvelopeCRCMismatchException {
        ArrayList<NikeRecord> records = new ArrayList<>();
        int dataLength = envelope.getData().length;
        // A 9-byte envelope returns an empty list without updating the decode state.
        if (dataLength == 9) {
            return records;
        }
        if (dataLength < 22) {
            throw new EnvelopeParserException("Bad data length: expected 22, actual " + dataLength);
        }
        // The header holds 8 flag bits, 16 CRC bits, 52 skipped bits and four 7-bit stream
        // lengths, 13 bytes in all. The compressed streams begin at byte 22.
        int flags = envelope.reader.readBits(8);
        int crc = 0;
        boolean inSession = (flags & FLAG_IN_SESSION) != 0;
        boolean uncompressed = (flags & FLAG_UNCOMPRESSED) != 0;
        crc = envelope.reader.readBits(16);
        envelope.reader.skipBits(52);
        int fuelSum = 0, caloriesSum = 0, stepsSum = 0;
        // Uncompressed envelopes yield no per-minute records and zero totals, but they still
        // update the decode state below.
        if (uncompressed) {
            LogManager.logW(ZONE, TAG, "Got an uncompressed metrics envelope");
        } else {
            int fuelLength = envelope.reader.readBits(7);
            int calorieLength = envelope.reader.readBits(7);
            int stepsTopLength = envelope.reader.readBits(7);
            int stepsBottomLength = envelope.reader.readBits(7);
            // The stream lengths must account for the envelope exactly: lengths 10, 8, 6 and 4
            // require 50 bytes.
            if (envelope.getData().length != (fuelLength + calorieLength + stepsTopLength + stepsBottomLength + 22)) {
                throw new EnvelopeParserException();
            }

            short[] FUEL = ArithmeticDecoder.decodeStream(Arrays.copyOfRange(envelope.getData(), 22, 22 + fuelLength), 128, envelope.numEntries);
            int total = 22 + fuelLength;
            short[] CALORIE = ArithmeticDecoder.decodeStream(Arrays.copyOfRange(envelope.getData(), total, total + calorieLength), 64, envelope.numEntries);
            total += calorieLength;
            short[] STEPS_top = ArithmeticDecoder.decodeStream(Arrays.copyOfRange(envelope.getData(), total, total + stepsTopLength), 64, envelope.numEntries);
            total += stepsTopLength;
            short[] STEPS_bottom = ArithmeticDecoder.decodeStream(Arrays.copyOfRange(envelope.getData(), total, total + stepsBottomLength), 32, envelope.numEntries);

            verifyMetricsEnvelopeCrc(crc, envelope.numEntries, FUEL, CALORIE, STEPS_top, STEPS_bottom);
            // one record per minute, newest entry last
            long recordOffset = 60000 * (envelope.numEntries - 1);
            // The loop runs from the last entry backwards with a shrinking offset, so with 3
            // entries the records get millis + 120000, + 60000 and + 0.
            for (int i = envelope.numEntries-1; i >= 0; i--) {
                int fuelValue = Convert.unsignedShortToInt(FUEL[i]);
                int calorieValue = Convert.unsignedShortToInt(CALORIE[i]);
                int stepValue = (STEPS_top[i] * 32) + STEPS_bottom[i];
                NikeRecord record = new NikeRecord(1, envelope.millis + recordOffset);
                fuelSum += fuelValue;
                caloriesSum += calorieValue;
                stepsSum += stepValue;
                record.putInt("FUEL", fuelValue);
                record.putInt("CALORIES", calorieValue);
                record.putInt("STEPS", stepValue);
                record.secsWestOfGmt = secondsWestOfGmt;
                record.dstMinutes = dstMinutes;
                records.add(record);
                recordOffset -= 60000;
            }
        }

        int sessionFlags = envelopeState.updateState(deviceTime, envelope.getType(), envelope.numEntries, envelope.millis, secondsWestOfGmt, dstMinutes, fuelSum, stepsSum, caloriesSum, inSession);
        performAction(sessionFlags, records, envelopeState, mSerialNumber);

        return records;
    }

    /**
     * Bit 2 inserts an end-session record with zero metrics at index 0. Bit 1 appends a
     * start-session record with the starting totals, the average fuel rate and an ID. Both bits
     * can be set in one call, and each record takes its time zone and DST from the session
     * metrics.
     */
    public static void performAction(int sessionFlags, ArrayList<NikeRecord> records, CopperheadEnvelopeDecodeState envelopeState, String serialNumber) {
        if ((sessionFlags & FLAG_IN_SESSION) != 0) {
            CopperheadEnvelopeDecodeState.SessionMetrics sessionMetrics = envelopeState.getSessionMetrics();
            NikeRecord endSessionRecord = new NikeRecord(3, sessionMetrics.endSession.utcMillis);
            endSessionRecord.secsWestOfGmt = sessionMetrics.endSession.tzSecondsWestOfGmt;
            endSessionRecord.dstMinutes = sessionMetrics.endSession.dstMinutes;
            endSessionRecord.putInt("FUEL", 0);
            endSessionRecord.putInt("STEPS", 0);
            endSessionRecord.putInt("CALORIES", 0);
            records.add(0, endSessionRecord);
        }
        if ((sessionFlags & FLAG_UNCOMPRESSED) != 0) {
            CopperheadEnvelopeDecodeState.SessionMetrics sessionMetrics = envelopeState.getSessionMetrics();
            NikeRecord startSessionRecord = new NikeRecord(2, sessionMetrics.startSession.utcMillis);
            startSessionRecord.putString("SESSION_ID", createSessionId(serialNumber, sessionMetrics.startSession.utcMillis, sessionMetrics.startSession.tzSecondsWestOfGmt, sessionMetrics.startSession.dstMinutes));
            startSessionRecord.putInt("FUEL", sessionMetrics.startSession.fuel);
            startSessionRecord.putInt("STEPS", sessionMetrics.startSession.steps);
            startSessionRecord.putInt("CALORIES", sessionMetrics.startSession.calories);
            startSessionRecord.putInt("FUEL_RATE", sessionMetrics.averageFuelRate);
            startSessionRecord.secsWestOfGmt = sessionMetrics.startSession.tzSecondsWestOfGmt;
            startSessionRecord.dstMinutes = sessionMetrics.startSession.dstMinutes;
            records.add(startSessionRecord);
        }
    }

    /**
     * Shifts UTC into local time before packing. With 18000 seconds west and 60 DST minutes, it
     * subtracts 18,000,000 ms and adds 3,600,000 ms, a net four hours earlier.
     */
    private static String createSessionId(String serialNumber, long timestamp, int secondsWestOfGmt, int dstMinutes) {
        return ((long) Convert.millisToPackedTimestamp(timestamp - (secondsWestOfGmt * 1000) + (dstMinutes * 60000)) + "-" + serialNumber);
    }
}
