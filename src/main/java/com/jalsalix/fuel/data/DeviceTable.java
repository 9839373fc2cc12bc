/*
 * Wraps content-provider access to the devices table. It builds device URIs, maps an AuthResult
 * onto device columns for insert or update, looks devices up by serial number through provider
 * call methods, and records sync outcomes, names and visibility. Lookups that find nothing return
 * sentinels rather than throwing: -1 for ids, 0 for offsets, times and counts, and null for the
 * din.
 */
package com.jalsalix.fuel.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.BaseColumns;

import com.jalsalix.fb.R;
import com.jalsalix.fuel.device.AuthResult;

import galralio.Logger;
import galralio.TimeUtils;

public final class DeviceTable {
	private static String tag = DeviceTable.class.getSimpleName();

	public static final Uri devicesUri = FuelUris.baseUri.buildUpon()
			.appendPath("devices").build();

	public static Uri deviceUri(long deviceId) {
		return devicesUri.buildUpon().appendPath(Long.toString(deviceId))
				.build();
	}

	public static Uri visibleDevicesUri() {
		return devicesUri.buildUpon().appendPath("visible")
				.build();
	}

	/**
	 * insertDevice feeds the URI returned by insert here; for devices/12, segment 1 is "12".
	 */
	public static int parseDeviceId(Uri uri) {
		return Integer.parseInt(uri.getPathSegments().get(1));
	}

	public static int modelNameResId(String model) {
		// Comparing from the constant side means a null model falls through to the unknown-name
		// string instead of throwing.
		if("FBSE".equals(model)) {
			return R.string.model_name_fbse;
		} else {
			return R.string.model_name_unknown;
		}
	}

	public static long getDeviceIdBySerial(Context context, String serialNumber) {
		Logger.debug(tag, "Getting device for serial number: " + serialNumber);
		final ContentResolver resolver = context.getContentResolver();
		// check for existing device via bundled content provider method.
		final Bundle extras = new Bundle();
		extras.putString("serial_number", serialNumber);
		// The id_lookup provider method answers with the row id under BaseColumns._ID; -1 is
		// returned when no bundle comes back or the key is absent.
		final Bundle result = resolver.call(FuelUris.baseUri,
				"com.jalsalix.fuel.devices.method.id_lookup", null, extras);
		return (result != null) ? result.getLong(BaseColumns._ID, -1) : -1;
	}

	public static long insertDevice(Context context, AuthResult deviceInfo) {
		Logger.debug(tag, "Creating new device record.");
		final ContentValues values = toContentValues(deviceInfo);
		final Uri record = context.getContentResolver().insert(devicesUri,
				values);
		// -1 when the provider returns no URI for the new row.
		return (record != null) ? parseDeviceId(record) : -1;
	}

	public static int updateDevice(Context context, long deviceId,
			AuthResult deviceInfo) {
		Logger.debug(tag, "Updating existing device record.");
		final ContentValues values = toContentValues(deviceInfo);
		final Uri dUri = DeviceTable.deviceUri(deviceId);
		return context.getContentResolver().update(dUri, values, null, null);
	}

	/**
	 * Shared by insertDevice and updateDevice, so an update rewrites all six columns from the
	 * AuthResult, including any null fields.
	 */
	public static ContentValues toContentValues(AuthResult deviceInfo) {
		final ContentValues values = new ContentValues();
		values.put("firmware_version",
				deviceInfo.firmwareVersion);
		values.put("hardware_version",
				deviceInfo.hardwareVersion);
		values.put("manufacturer_name",
				deviceInfo.manufacturerName);
		values.put("model", deviceInfo.model);
		values.put("serial_number",
				deviceInfo.serialNumber);
		values.put("software_version",
				deviceInfo.softwareVersion);
		return values;
	}

	public static Cursor queryDevice(ContentResolver resolver, long deviceId,
			String[] projection) {
		return resolver.query(deviceUri(deviceId), projection, null, null, null);
	}

	public static void updateLastSyncSuccess(Context context, long deviceId,
			long lastSampleOffset) {
		Logger.debug(tag,
				"Setting last sync success for device: " + deviceId
						+ " to now: " + SystemClock.elapsedRealtime());
		final ContentValues values = new ContentValues();
		// -1 means no new offset, so the stored last_sample_offset is left unchanged rather than
		// overwritten.
		if (lastSampleOffset != -1) {
			Logger.debug(tag, "Storing local sync offset for device: " + deviceId
					+ " offset: 0x" + Long.toHexString(lastSampleOffset));
			values.put("last_sample_offset", lastSampleOffset);
		}
		// Stores both a wall-clock UTC time and SystemClock.elapsedRealtime, which counts from
		// boot and ignores clock changes; the latter is read again here, so it can differ slightly
		// from the logged value.
		values.put("last_sync_idealized_millis", TimeUtils.nowUtc().toMillis(false));
		values.put("last_sync_status", 1);
		values.put("last_sync_elapsed_realtime", SystemClock.elapsedRealtime());

		final ContentResolver resolver = context.getContentResolver();
		final int updated = resolver.update(deviceUri(deviceId), values, null,
				null);
		// Each device URI should match one row; any other count is only logged, not thrown.
		if (updated != 1) {
			Logger.error(tag, "Device info update failed: " + updated
					+ " rows updated.");
		}
	}

	/**
	 * Changes only last_sync_status, leaving the sync times and offset as they were.
	 */
	public static void updateLastSyncStatus(ContentResolver resolver, long deviceId, int status) {
		Logger.debug(tag, "Setting last sync status " + status + " for device: " + deviceId+ " to now: " + SystemClock.elapsedRealtime());
		ContentValues values = new ContentValues();
		values.put("last_sync_status", status);

		int updated = resolver.update(deviceUri(deviceId), values, null, null);
		if(updated != 1) {
			Logger.error(tag, "Failed to update device "+deviceId+" last sync status to "+status);
		}
	}

	/**
	 * Closes the cursor on both paths; a missing device yields offset 0 with an error log.
	 */
	public static long getLastSampleOffset(Context context, long deviceId) {
		final ContentResolver resolver = context.getContentResolver();
		final Cursor cursor = resolver.query(deviceUri(deviceId),
                new String[]{"last_sample_offset"}, null, null, null);
		long lastOffset;
		if (cursor != null && cursor.moveToFirst()) {
			lastOffset = cursor.getLong(0);
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
			Logger.error(tag, "No device with id: " + deviceId);
			lastOffset = 0;
		}
		return lastOffset;
	}

	/**
	 * Same pattern as getLastSampleOffset, returning 0 when the device is missing.
	 */
	public static long getLastSyncElapsedRealtime(Context context, long deviceId) {
		final ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(deviceUri(deviceId),
                new String[]{"last_sync_elapsed_realtime"}, null, null, null);
		long lastElapsed = 0;
		if (cursor != null && cursor.moveToFirst()) {
            lastElapsed = cursor.getLong(0);
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
			Logger.error(tag, "No device with id: " + deviceId);
		}
		return lastElapsed;
	}

	public static int setVisible(Context context, long deviceId, boolean visible) {
		Logger.debug(tag, "Setting device visibility. id: "+deviceId+" visible: "+visible);
		final ContentValues values = new ContentValues();
		final ContentResolver resolver = context.getContentResolver();
		values.put("visible", visible);
		return resolver.update(DeviceTable.deviceUri(deviceId), values,
				null, null);
	}

	/**
	 * No selection, so every device row gets visible cleared; the return is the count of rows
	 * changed.
	 */
	public static int resetVisibility(Context context) {
		Logger.debug(tag, "Resetting device visibility.");
		final ContentValues values = new ContentValues();
		values.put("visible", false);
		return context.getContentResolver().update(devicesUri, values,
				null, null);
	}

	public static long countDevices(Context context) {
		final Bundle results = context.getContentResolver().call(devicesUri, "com.jalsalix.fuel.devices.method.count", null, null);
		// 0 if the count method returns no bundle.
		return (results != null) ? results.getLong("count", 0) : 0;
	}

	public static Cursor querySyncedDevices(Context context) {
		// Selects devices whose last_sync_status is 1, the value updateLastSyncSuccess writes.
		return context.getContentResolver().query(devicesUri,
				new String[]{BaseColumns._ID, "last_sample_offset", "uuid",
				"model", "type", "serial_number"},
				"last_sync_status = ?",
				new String[]{Integer.toString(1)}, null);
	}

	public static int renameDevice(ContentResolver resolver, long deviceId, String newName) {
		Logger.debug(tag, "Updating device id : " + deviceId + " to:" + newName);
		ContentValues values = new ContentValues();
		values.put("name", newName);
		// Renaming also flags the row dirty; setDirty below can clear the flag.
		values.put("dirty", true);
		return resolver.update(deviceUri(deviceId), values, null, null);
	}
	public static int setDirty(ContentResolver resolver, long deviceId, boolean dirty) {
		Logger.debug(tag, "Setting dirty field for device: "+deviceId+" to:"+dirty);
		ContentValues values = new ContentValues();
		values.put("dirty", dirty);
		return resolver.update(deviceUri(deviceId), values, null, null);
	}


	public static String getDinBySerial(ContentResolver resolver, String serialNumber) {
		Logger.debug(tag, "Getting din for serial number: " + serialNumber);
		final Bundle extras = new Bundle();
		extras.putString("serial_number", serialNumber);
		final Bundle result = resolver.call(FuelUris.baseUri, "com.jalsalix.fuel.devices.method.din_lookup", null, extras);
		// null when the din_lookup method returns no bundle or no din value.
		return (result != null) ? result.getString("din", null) : null;
	}

	public static Cursor queryDinBySerial(ContentResolver resolver, String serialNumber) {

		// din NOT NULL drops rows without one, and update_date DESC puts the most recently updated
		// match first, so callers can read only the first row.
		return resolver.query(devicesUri,
				new String[]{"din"},
				"serial_number = ? AND din NOT NULL",
				new String[]{serialNumber}, "update_date DESC");
	}



	public static Uri maxUpdateDateUri() {
		return devicesUri.buildUpon().appendPath("max_update_date").build();
	}
}
