/*
 * Groups device-sample rows from a cursor into upload payloads for MSP. Rows are walked in cursor
 * order. A new payload starts whenever the device ID, timezone offset or DST offset changes, or
 * after 10000 samples. Within a payload, a new data stream starts when two consecutive samples are
 * more than one minute apart. Three builders are reused and reset for each payload or stream, and
 * rows from the devices cursor supply each payload's summary. A payload whose start time fails
 * validation is dropped instead of emitted.
 */
package galralio;

import android.database.Cursor;
import android.util.SparseArray;

import galralio.DataStream.DataStreamBuilder;
import galralio.DeviceSummary.DeviceConfigBuilder;
import galralio.SyncPayload.SyncPayloadBuilder;

import java.util.ArrayList;
import java.util.List;

public class DeviceSamplePayloadBuilder {
    public static final String TAG = DeviceSamplePayloadBuilder.class.getSimpleName();

    /**
     * Builds the payloads required by MSP to sync a set of device samples based the contents of
     * two cursors.
     *
     * @param deviceSamples a cursor containing device sample rows
     * @param devices       a cursor containing device rows
     * @return a List of {@link SyncPayload} containing the DeviceSamples data as a list of {@link
     * DataStream} objects, or null if either cursor is null or empty
     */
    public static List<SyncPayload> buildPayloads(Cursor deviceSamples, Cursor devices) {
        List<SyncPayload> payloads = null;
        // moveToFirst both tests for an empty cursor and rewinds it, which matters because the
        // uploader passes a devices cursor it has already iterated.
        if (deviceSamples != null && deviceSamples.moveToFirst()) {
            if (devices != null && devices.moveToFirst()) {
                //Variables for loop iteration control
                int lastDeviceId = -1;
                // These start values lie outside the ranges SyncPayloadBuilder accepts for
                // timezone (-43200..50400) and DST (0..120). A row with valid offsets therefore
                // cannot match them, and the first such row opens a payload.
                int lastTimeZone = -13 * 3600;
                int lastDst = -2 * 3600;
                // While a payload is open, these hold the previous and current sample timestamps;
                // the first row overwrites both start values.
                long periodStartTime = 1;
                long periodEndTime = 0;
                // payloadStarted stops the first row from flushing an empty payload. payloadError
                // marks the current payload as dropped after a validation failure; it is cleared
                // when the next payload starts.
                boolean payloadStarted = false;
                boolean payloadError = false;
                int payloadSampleCount = 0;

                //Collections for data parsed from cursors
                payloads = new ArrayList<>();
                List<DataStream> dataStreamList = new ArrayList<>();
                // Looked up later with get(lastDeviceId), so its keys must be the values found in
                // the samples' device_id column.
                SparseArray<DeviceData> deviceObjs = DeviceMapper.fromCursor(devices);

                //Needed Builder objects for data creation
                SyncPayloadBuilder payloadBuilder = new SyncPayloadBuilder();
                DataStreamBuilder dataStreamBuilder = new DataStreamBuilder();
                DeviceConfigBuilder deviceConfigBuilder = new DeviceConfigBuilder();

                //Cursor column indices
                int idIndex = deviceSamples.getColumnIndexOrThrow("device_id");
                int tzIndex = deviceSamples.getColumnIndexOrThrow("timezone_offset");
                int dstIndex = deviceSamples.getColumnIndexOrThrow("dst_offset");
                int tsIndex = deviceSamples.getColumnIndexOrThrow("binned_timestamp");
                int fuelIndex = deviceSamples.getColumnIndexOrThrow("fuel");
                int energyIndex = deviceSamples.getColumnIndexOrThrow("calories");
                int stepIndex = deviceSamples.getColumnIndexOrThrow("steps");
                int starIndex = deviceSamples.getColumnIndexOrThrow("stars");
                do {
                    // Example: a row for device 3 at tz 3600 followed by a row for device 3 at tz
                    // 7200 closes the first payload and starts a second, even when the timestamps
                    // are contiguous.
                    if (lastDeviceId != deviceSamples.getInt(idIndex) ||
                            lastTimeZone != deviceSamples.getInt(tzIndex) ||
                            lastDst != deviceSamples.getInt(dstIndex) ||
                            payloadSampleCount >= 10000) {
                        //If this row is different from the last row (or the payload is full),
                        //then finish the current payload
                        if (payloadStarted && !payloadError) {//Skip if error occurred on this payload
                            // The open stream is added first so that the payload's last stream is
                            // included.
                            dataStreamList.add(dataStreamBuilder.build());
                            payloads.add(buildPayload(payloadBuilder,
                                    periodEndTime,
                                    dataStreamList,
                                    buildSummary(deviceConfigBuilder,
                                            periodEndTime,
                                            deviceObjs.get(lastDeviceId))));
                        }
                        // These are overwritten only after the flush above, because that flush
                        // still needs the previous device ID for its summary.
                        periodStartTime = deviceSamples.getLong(tsIndex);
                        lastDeviceId = deviceSamples.getInt(idIndex);
                        lastTimeZone = deviceSamples.getInt(tzIndex);
                        lastDst = deviceSamples.getInt(dstIndex);

                        //Reset the builders for the next set of data
                        payloadBuilder = configurePayloadBuilder(payloadBuilder,
                                lastDst, lastTimeZone);
                        dataStreamBuilder = configureSampleBuilder(dataStreamBuilder);

                        payloadError = false;
                        try {//Try needed for payload because ranges are validated
                            // A start time below SyncPayloadBuilder's minimum throws here. The
                            // payload is then marked bad; its samples are still walked, but it is
                            // never added to payloads.
                            payloadBuilder.setStartTime(periodStartTime);
                            dataStreamBuilder.setStartTime(periodStartTime);
                        } catch (IllegalArgumentException e) {
                            payloadError = true;
                            Logger.error(TAG, "IllegalArgumentException caused by bad payload default " +
                                    "data: " + lastDst + " " + lastTimeZone + " " +
                                    periodStartTime, e);
                        }
                        // The previous list was passed into the payload built above, so a new list
                        // is started rather than clearing that one.
                        dataStreamList = new ArrayList<>();

                        payloadStarted = true;
                        payloadSampleCount = 0;
                    } else {
                        // Same payload: the previous sample's timestamp becomes the start for the
                        // gap check below.
                        periodStartTime = periodEndTime;
                    }
                    periodEndTime = deviceSamples.getLong(tsIndex);
                    //A gap of more than one minute since the previous sample starts a new data stream
                    if (periodStartTime + 60000 < periodEndTime) {
                        if (!payloadError) {//Skip if error occurred on this payload
                            dataStreamList.add(dataStreamBuilder.build());
                        }
                        dataStreamBuilder = configureSampleBuilder(dataStreamBuilder);
                        try {//Try needed for datastream because ranges are validated
                            dataStreamBuilder.setStartTime(periodEndTime);
                        } catch (IllegalArgumentException e) {
                            payloadError = true;
                            Logger.error(TAG, "IllegalArgumentException caused by bad payload default " +
                                    "data: " + lastDst + " " + lastTimeZone + " " +
                                    periodEndTime, e);
                        }
                    }
                    // Values go in the order calories, fuel, steps, stars, matching the metric
                    // order set in configureSampleBuilder.
                    dataStreamBuilder.addValues(
                            deviceSamples.getInt(energyIndex),
                            deviceSamples.getInt(fuelIndex),
                            deviceSamples.getInt(stepIndex),
                            deviceSamples.getInt(starIndex));
                    payloadSampleCount++;
                } while (deviceSamples.moveToNext());
                //Get last stream
                if (!payloadError) {//Skip if error occurred on this payload
                    // The final payload is still open when the loop ends, so it is flushed here
                    // under the same error rule.
                    dataStreamList.add(dataStreamBuilder.build());
                    payloads.add(buildPayload(payloadBuilder,
                            periodEndTime,
                            dataStreamList,
                            buildSummary(deviceConfigBuilder,
                                    periodEndTime, deviceObjs.get(lastDeviceId))));
                }
            } else {
                Logger.debug(TAG, "Null or empty devices cursor for parameter");
            }
        } else {
            Logger.debug(TAG, "Null or empty device samples cursor for parameter");
        }
        // null when either cursor is null or empty; otherwise a list, which is empty if every
        // payload was dropped.
        return payloads;
    }

    private static SyncPayload buildPayload(SyncPayloadBuilder payloadBuilder,
                                            long periodEndTime,
                                            List<DataStream> dataStreams,
                                            DeviceSummary summary) {
        ArrayList<DataSet> details = new ArrayList<>();
        details.add(new DataSet(dataStreams));
        // Duration runs from the payload's start to its last sample's timestamp: start S and end
        // S+120000 give 120000. A single-sample payload gives 0, which build() rejects, so that
        // case is reported as 60000.
        long duration = periodEndTime - payloadBuilder.getStartTime();
        if(duration == 0){
            duration = 60000L;
        }
        return payloadBuilder.setDuration(duration)
                .setDetails(details)
                .setSummary(summary).build();
    }

    /**
     * Resets the shared stream builder and sets one-minute time intervals with the four metrics in
     * the order addValues supplies them.
     */
    private static DataStreamBuilder configureSampleBuilder(DataStreamBuilder sampleBuilder) {
        sampleBuilder.reset();
        return sampleBuilder.setIntervalMetric(1)
                .setIntervalType("time")
                .setIntervalUnit("min")
                .addMetric("calories")
                .addMetric("fuel")
                .addMetric("steps")
                .addMetric("stars");
    }

    /**
     * Resets the shared payload builder and sets the range-checked offsets, which may throw
     * IllegalArgumentException. Also sets the "all_day" sync type, which build() requires.
     */
    private static SyncPayloadBuilder configurePayloadBuilder(SyncPayloadBuilder payloadBuilder,
                                                              int dst,
                                                              int tz) {
        payloadBuilder.reset();
        return payloadBuilder.setDstOffset(dst)
                .setTimezoneOffset(tz)
                .setSyncType("all_day");
    }

    /**
     * Builds a summary from the device's last offset and the payload's last sample timestamp. It
     * adds one component holding the device's name, normalized model and serial number.
     */
    private static DeviceSummary buildSummary(DeviceConfigBuilder configBuilder, long lastTimestamp, DeviceData device) {
        configBuilder.reset();
        configBuilder.setLastOffset(device.lastOffset).setLastTimeStamp(lastTimestamp);
        return configBuilder.addComponent(new DeviceComponent(
                new DeviceConfig(device.name,
                        DeviceMapper.normalizeModel(device.manufacturer, device.model),
                        device.serialNumber))).build();
    }
}
