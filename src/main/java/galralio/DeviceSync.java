/*
 * Pulls the device list and each device's last sync offset from a remote service and writes them
 * into the local device table through a ContentResolver. syncDevices waits on a RequestFuture for
 * the list, then hands the JSON to saveDevices. saveDevices skips rows that are dirty locally,
 * keeps the newest createDate for each serial number, and inserts each record or falls back to an
 * update. syncLastSyncOffsets queues one request per matching device row, then waits on every
 * future and writes last_sample_offset. Both sync methods block the calling thread while they
 * wait, and they count failures in the SyncResult stats instead of throwing them, apart from
 * InterruptedException.
 */
package galralio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.jalsalix.fuel.data.DeviceTable;

public class DeviceSync {

    private static final String TAG = DeviceSync.class.getSimpleName();

    /**
     * InterruptedException from future.get() propagates to the caller. An ExecutionException,
     * which is how an error delivered to the error listener surfaces, increments numIoExceptions,
     * and nothing is saved.
     */
    public static void syncDevices(Context context, SyncResult result, String token)
            throws InterruptedException {
        Logger.info(TAG, "Downloading MSP device list");

        // blocking get of the device list, the future blocks until the response arrives
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // The same future is both listener and error listener, so get() either returns the parsed
        // object or throws ExecutionException.
        JsonObjectRequest request = ProfileRequests.createProfileRequest(
                token, "galralio", "api.service.example", future, future);
        // The request must be queued before get() is called; get() without a timeout would
        // otherwise wait with nothing in flight.
        VolleyProvider.getRequestQueue(context).add(request);

        //Store the result, save it
        try {
            saveDevices(context.getContentResolver(), result, future.get());
        } catch (ExecutionException e) {
            Logger.error(TAG, "ExecutionException while downloading devices from MSP", e);
            result.stats.numIoExceptions++;
        }
    }

    /**
     * Expects a "userDeviceList" array in jsonObject. If the key is missing, a JSONException is
     * counted in numParseExceptions and no rows are written.
     */
    static void saveDevices(ContentResolver cr, SyncResult result, JSONObject jsonObject) {

        // devices marked dirty locally are not overwritten
        Cursor dirtyDevices = cr.query(
                DeviceTable.devicesUri,
                new String[]{"serial_number"},
                "dirty = 1",
                null,
                null);

        Set<String> ignoreSerialNumbers = new HashSet<String>();
        // With a null cursor the whole save is skipped, because all of the download processing
        // sits in the else branch.
        if (dirtyDevices == null) {
            Logger.warn(TAG, "Cursor is null when retrieving dirty devices");
        } else {
            while (dirtyDevices.moveToNext()) {
                ignoreSerialNumbers.add(dirtyDevices.getString(
                        dirtyDevices.getColumnIndexOrThrow(
                                "serial_number")));
            }
            // The cursor is closed before any writes, so it is not held open during the inserts
            // and updates.
            dirtyDevices.close();
            Logger.info(TAG, "Number of dirty devices from DB:  " + ignoreSerialNumbers.size());

            try {
                JSONArray msp_array = jsonObject.getJSONArray("userDeviceList");
                Logger.info(TAG, "Number of devices downloaded from MSP:  " + msp_array.length());
                // Keyed by serial number, so each serial is written at most once per sync.
                Map<String, DeviceRecord> records = new HashMap<String, DeviceRecord>();
                for (int i = 0; i < msp_array.length(); i++) {
                    // fromJson throws if serialNumber or deviceId is missing, which stops the
                    // loop. All writes happen after the loop, so in that case no device from this
                    // download is stored.
                    DeviceRecord record =
                            DeviceRecord.fromJson(msp_array.getJSONObject(i));
                    if (!ignoreSerialNumbers.contains(record.serialNumber)) {
                        if (!records.containsKey(record.serialNumber)) {
                            Logger.info(TAG, "Adding device for update: " + record.serialNumber);
                            records.put(record.serialNumber, record);
                        } else {
                            // The later creation wins whatever the order: entries for serial A
                            // with createDate 200 and then 100 keep the 200 one. Equal dates keep
                            // the first seen, and a missing date (-1) loses to any dated copy.
                            if (records.get(record.serialNumber).createDate < record.createDate) {
                                Logger.info(TAG,
                                        "Replacing device: " + record.serialNumber +
                                                " created at: " + records.get(record.serialNumber).createDate +
                                                " With instance created at: " + record.createDate
                                );
                                records.put(record.serialNumber, record);
                            } else {
                                Logger.info(TAG,
                                        "Skipping device instance: " + record.serialNumber +
                                                " created at: " + record.createDate);
                            }
                        }
                    } else {
                        Logger.info(TAG, "Skipping dirty device with serial: " + record.serialNumber);
                    }
                }
                // Writes start only after deduplication is complete, so a replaced entry is never
                // written.
                for (DeviceRecord record : records.values()) {
                    ContentValues up = record.toContentValues();
                    // A null Uri from insert is taken to mean the row already exists, so the same
                    // values are applied as an update keyed by serial_number.
                    Uri result_uri = cr.insert(DeviceTable.devicesUri, up);
                    if (result_uri != null) {
                        Logger.info(TAG, "Inserted new device from MSP with serial number: " +
                                record.serialNumber);
                    } else {
                        Logger.info(TAG, "Update existing device from MSP with serial number: " +
                                record.serialNumber);
                        int update_count = cr.update(
                                DeviceTable.devicesUri, up,
                                "serial_number = ? ",
                                new String[]{record.serialNumber}
                        );
                        // A failed update is only logged; it is not added to the SyncResult stats.
                        if (update_count == 0) {
                            Logger.warn(TAG, "Device update from MSP failed for serial number:  " +
                                    record.serialNumber);
                        }
                    }
                    up.clear();

                }
            } catch (JSONException e) {
                Logger.error(TAG, "JSONException while saving device list to DB", e);
                result.stats.numParseExceptions++;
            }
        }
    }

    /**
     * Stores each galralio's last sync offset in last_sample_offset. All requests are queued
     * before any result is awaited, so they run together and are then read one by one.
     */
    public static void syncLastSyncOffsets(Context context, SyncResult result, String token)
            throws InterruptedException {

        Uri maxUpdate = DeviceTable.maxUpdateDateUri();
        ContentResolver cr = context.getContentResolver();
        // The selection is null; the single argument "%GALRALIO%" is passed through for the
        // provider behind maxUpdateDateUri to apply.
        Cursor fuelbands = cr.query(
                maxUpdate, null, null, new String[]{"%GALRALIO%"}, null);

        if (fuelbands == null) {
            Logger.warn(TAG, "Null cursor returned when trying to retrieve devices");
        } else {
            // Keyed by the value in column 0, which is later passed to DeviceTable.deviceUri. If
            // two rows share a key, the later future replaces the earlier, and the earlier
            // response is never awaited.
            Map<Long, RequestFuture<JSONObject>> requests =
                    new HashMap<Long, RequestFuture<JSONObject>>();

            while (fuelbands.moveToNext()) {
                RequestFuture<JSONObject> future = RequestFuture.newFuture();

                // The row's uuid column is sent as the xid, and the response is expected to carry
                // lastSyncOffset.
                JsonObjectRequest request = FlagRequestFactory.createExtendedRequest(
                        token, "galralio", "api.service.example",
                        fuelbands.getString(fuelbands.getColumnIndexOrThrow("uuid")),
                        future, future);

                VolleyProvider.getRequestQueue(context).add(request);
                requests.put(fuelbands.getLong(0), future);
            }

            fuelbands.close();

            // One ContentValues is reused and cleared on every pass, so only last_sample_offset is
            // ever written.
            ContentValues update = new ContentValues();
            for (Map.Entry<Long, RequestFuture<JSONObject>> pair : requests.entrySet()) {
                try {
                    // The futures are read in map order, which need not match cursor order; since
                    // every request is already queued, the wait is about as long as the slowest
                    // response.
                    JSONObject result_obj = pair.getValue().get();

                    // set result
                    long result_long = result_obj.getLong("lastSyncOffset");
                    update.clear();
                    update.put(
                            "last_sample_offset",
                            result_long
                    );

                    // do update
                    int update_count = cr.update(
                            DeviceTable.deviceUri(pair.getKey()),
                            update,
                            null,
                            null);

                    // Any count other than exactly one is logged as a warning only; for example,
                    // an offset of 255 is logged as "0xff".
                    if (1 == update_count) {
                        Logger.info(TAG, "Updated LSO for device " + pair.getKey()
                                + " to 0x" + Long.toHexString(result_long));
                    } else {
                        Logger.warn(TAG, "Could not update LSO for device "
                                + pair.getKey());
                    }
                } catch (ExecutionException e) {
                    Logger.error(TAG, "ExecutionException while downloading LSO", e);
                    result.stats.numIoExceptions++;
                } catch (JSONException e) {
                    Logger.error(TAG, "JSONException while downloading LSO", e);
                    result.stats.numParseExceptions++;
                }
            }
        }
    }

    /**
     * Immutable values parsed from one element of userDeviceList and turned into the ContentValues
     * that are written to the device table.
     */
    private static class DeviceRecord {
        public final String serialNumber;
        public final String uuid;
        public final String firmwareVersion;
        public final String softwareVersion;
        public final String manufacturerName;
        public final String name;
        public final String type;
        public final String din;
        /**
         * Used only to pick between duplicate serials and never written to the table; -1 when the
         * JSON has no createDate.
         */
        public final long createDate;
        /**
         * -1 when absent, which toContentValues treats as "do not write".
         */
        public final long updateDate;

        public DeviceRecord(String serialNumber,
                            String uuid,
                            String firmwareVersion,
                            String softwareVersion,
                            String manufacturerName,
                            String name,
                            String type,
                            String din,
                            long createDate,
                            long updateDate) {
            this.serialNumber = serialNumber;
            this.uuid = uuid;
            this.firmwareVersion = firmwareVersion;
            this.softwareVersion = softwareVersion;
            this.manufacturerName = manufacturerName;
            this.name = name;
            this.type = type;
            this.din = din;
            this.createDate = createDate;
            this.updateDate = updateDate;
        }

        /**
         * serial_number and uuid are always put. The other strings are put only when non-null, and
         * values from fromJson are non-null because optString falls back to an empty string.
         * update_date is put only when positive, so -1 or 0 leaves the stored column as it was on
         * update.
         */
        public ContentValues toContentValues() {
            ContentValues up = new ContentValues();
            up.put("serial_number", serialNumber);
            up.put("uuid", uuid);
            if (firmwareVersion != null) {
                up.put("firmware_version", firmwareVersion);
            }
            if (softwareVersion != null) {
                up.put("software_version", softwareVersion);
            }
            if (manufacturerName != null) {
                up.put("manufacturer_name", manufacturerName);
            }
            if (name != null) {
                up.put("name", name);
            }
            if (type != null) {
                up.put("type", type);
            }
            if (din != null) {
                up.put("din", din);
            }
            if (updateDate > 0) {
                up.put("update_date", updateDate);
            }
            return up;
        }

        /**
         * Only serialNumber and deviceId are required. The JSON keys map as deviceId to uuid,
         * deviceString to name, manufacturer to manufacturerName and deviceType to type.
         */
        public static DeviceRecord fromJson(JSONObject json) throws JSONException {
            String nameKey = "deviceString";
            String manufacturerKey = "manufacturer";
            String typeKey = "deviceType";

            return new DeviceRecord(
                    json.getString("serialNumber"),
                    json.getString("deviceId"),
                    json.optString("firmwareVersion"),
                    json.optString("softwareVersion"),
                    json.optString(manufacturerKey),
                    json.optString(nameKey),
                    json.optString(typeKey),
                    json.optString("din"),
                    json.optLong("createDate", -1),
                    json.optLong("updateDate", -1));
        }
    }
}
