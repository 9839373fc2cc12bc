package galralio;

import android.database.Cursor;
import android.util.SparseArray;

import java.util.HashMap;

/**
 * Responsible for assembling sets of Session objects from a list of devices and sessions
 */
public class SessionPayloadBuilder {

    public static final String TAG = SessionPayloadBuilder.class.getSimpleName();

    /**
     * This method takes Cursor objects for sessions and devices and returns a HashMap of SessionPayload objects.
     * The SessionPayload objects contain all the data necessary for a JSON Object to be constructed for the upload.
     * The HashMap is keyed by the local session ID. Sessions that are not of the session type, not dirty,
     * marked deleted, without a matching device or without a positive duration are skipped.
     * If the device Cursor is null or empty, an empty map is returned.
     *
     * @param sessionCursor cursor containing the sessions
     * @param deviceCursor  cursor containing the devices
     * @return a HashMap from local session ID to the assembled session
     */
    public static HashMap<Long, SessionPayload> buildSessions(Cursor sessionCursor, Cursor deviceCursor) {

        HashMap<Long, SessionPayload> sessions = new HashMap<>();

        // moveToFirst both rejects an empty device cursor and leaves it on its first row before
        // DeviceMapper reads it. Either failure case returns an empty map, so callers never get
        // null.
        if (deviceCursor == null || !deviceCursor.moveToFirst()) {
            Logger.info(TAG, "Null or empty devices cursor for parameter");
        } else {

            // Both builders are reused for every row. sessionBuilder is reset after each build and
            // buildDevice resets the device builder, so no value from one session carries into the
            // next. Skipped rows leave the loop before any setter runs, so they need no reset.
            final SessionPayload.Builder sessionBuilder = new SessionPayload.Builder();
            final DeviceSummary.DeviceConfigBuilder deviceConfigBuilder = new DeviceSummary.DeviceConfigBuilder();
            final SparseArray<DeviceData> devices = DeviceMapper.fromCursor(deviceCursor);

            final int idIndex = sessionCursor.getColumnIndexOrThrow("_id");
            final int deviceIdIndex = sessionCursor.getColumnIndexOrThrow("device_id");
            final int uuidIndex = sessionCursor.getColumnIndex("msp_uuid");
            final int bandUuidIndex = sessionCursor.getColumnIndexOrThrow("band_uuid");

            final int typeIndex = sessionCursor.getColumnIndexOrThrow("type");
            final int isModifiedIndex = sessionCursor.getColumnIndexOrThrow("calibrated");
            final int deletedIndex = sessionCursor.getColumnIndexOrThrow("deleted");
            final int timestampIndex = sessionCursor.getColumnIndex("gmt_timestamp");
            final int timezoneIndex = sessionCursor.getColumnIndexOrThrow("timezone_offset");
            final int dstOffsetIndex = sessionCursor.getColumnIndexOrThrow("dst_offset");

            final int totalFuelIndex = sessionCursor.getColumnIndexOrThrow("fuel");
            final int totalCaloriesIndex = sessionCursor.getColumnIndexOrThrow("calories");
            final int totalStepsIndex = sessionCursor.getColumnIndexOrThrow("steps");
            final int totalDistanceIndex = sessionCursor.getColumnIndexOrThrow("distance");
            final int totalFuelRateIndex = sessionCursor.getColumnIndexOrThrow("fuel_rate");
            final int sessionNameIndex = sessionCursor.getColumnIndexOrThrow("session_type_tag");
            final int durationIndex = sessionCursor.getColumnIndexOrThrow("duration");
            final int dirtyIndex = sessionCursor.getColumnIndexOrThrow("dirty");
            final int labelIndex = sessionCursor.getColumnIndexOrThrow("session_intensity");
            final int originalFuelIndex = sessionCursor.getColumnIndexOrThrow("original_fuel");

            // The loop starts with moveToNext, so the session cursor must sit before its first
            // row, as a fresh query result does. Otherwise the current row is skipped.
            while (sessionCursor.moveToNext()) {

                // Type 1 is SESSION in ActivityParser.parseActivityType. The three checks below
                // repeat SessionSyncer's query selection (type 1, not deleted, dirty), so rows
                // from a wider cursor are still filtered.
                final long sessionId = sessionCursor.getLong(idIndex);

                // Ignore anything but Session activities
                if (sessionCursor.getInt(typeIndex) != 1) {
                    Logger.info(TAG, "Dropping SportActivity with local ID of " + sessionId +
                            ".  Invalid type of " + sessionCursor.getInt(typeIndex));
                    continue;
                }

                // Ignore anything not dirty
                if (sessionCursor.getInt(dirtyIndex) == 0) {
                    Logger.info(TAG, "Dropping SportActivity with local ID of " + sessionId +
                            ".  Not dirty");
                    continue;
                }

                // Ignore anything marked deleted
                if (sessionCursor.getInt(deletedIndex) == 1) {
                    Logger.info(TAG, "Dropping SportActivity with local ID of " + sessionId +
                            ".  Marked deleted");
                    continue;
                }

                int deviceId = sessionCursor.getInt(deviceIdIndex);

                // Sessions without a device fall back to the first known device
                if (deviceId < 1) {
                    // SparseArray keeps its keys in ascending order, so this picks the lowest
                    // known device id.
                    deviceId = devices.keyAt(0);
                }

                DeviceData deviceData = devices.get(deviceId);

                // If we find it, cool, if not, skip this activity.
                if (deviceData == null) {
                    Logger.info(TAG, "No device info object found for deviceId: " + deviceId + ". Skipping this session. " +
                            " Most likely due to a failed sync for deviceId: " + deviceId);
                    continue;
                }

                // Skip sessions without a positive duration
                final long duration = sessionCursor.getLong(durationIndex);
                // Zero and negative durations are both dropped here.
                if (duration < 1) {
                    Logger.info(TAG, "Duration cannot be zero. Skipping this session.  Most likely due to corrupted data in DB");
                    continue;
                }

                // msp_uuid goes into name. SessionJsonWriter sends a non-blank name as "id", and
                // SessionSyncer then sends the session as a PUT update instead of a create.
                // calibrated becomes active, which decides whether original_fuel (level) is sent.
                sessionBuilder.setName(sessionCursor.getString(uuidIndex))
                        .setExternalId(sessionCursor.getString(bandUuidIndex))
                        .setActive(sessionCursor.getInt(isModifiedIndex) == 1)
                        .setStartTime(sessionCursor.getLong(timestampIndex))
                        .setTimezoneOffset(sessionCursor.getInt(timezoneIndex))
                        .setDstOffset(sessionCursor.getInt(dstOffsetIndex))
                        .setFuel(sessionCursor.getInt(totalFuelIndex))
                        .setCalories(sessionCursor.getInt(totalCaloriesIndex))
                        .setSteps(sessionCursor.getInt(totalStepsIndex))
                        .setDistance(sessionCursor.getDouble(totalDistanceIndex))
                        .setFuelRate(sessionCursor.getDouble(totalFuelRateIndex))
                        .setType(sessionCursor.getString(sessionNameIndex))
                        .setDuration(sessionCursor.getLong(durationIndex))
                        .setLabel(sessionCursor.getString(labelIndex))
                        .setLevel(sessionCursor.getInt(originalFuelIndex))
                        .setNote(TimeZones.findTimeZoneId(sessionCursor.getLong(timestampIndex),
                                sessionCursor.getInt(timezoneIndex),
                                sessionCursor.getInt(dstOffsetIndex)));

                SessionPayload session = sessionBuilder.setSummary(buildDevice(deviceConfigBuilder, deviceData)).build();
                // Keyed by local _id so each response can be written back to the same row.
                sessions.put(sessionId, session);
                sessionBuilder.reset();
            }
        }

        return sessions;
    }

    private static DeviceSummary buildDevice(DeviceSummary.DeviceConfigBuilder deviceConfigBuilder, DeviceData deviceData) {
        // The builder is shared across sessions. Resetting it first keeps each summary to this one
        // device component.
        deviceConfigBuilder.reset();

        DeviceComponent component = new DeviceComponent(new DeviceConfig(deviceData.name,
                DeviceMapper.normalizeModel(deviceData.manufacturer, deviceData.model), deviceData.serialNumber));
        return deviceConfigBuilder.setLastOffset(deviceData.lastOffset).addComponent(component).build();
    }

}
