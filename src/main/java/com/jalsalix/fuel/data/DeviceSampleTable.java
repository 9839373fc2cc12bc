/*
 * Builds content URIs for devices and their samples under the fuel provider's base URI, reads ids
 * back out of path segments, and wraps the ContentResolver calls used in sample syncing. Sample
 * rows move through sync_status values by update: markPendingSamplesQueued turns 1 into 2, and
 * markSamplesUploaded turns 2 into 3 within a timestamp range. Queueing therefore has to run
 * before rows can be marked uploaded.
 */
package com.jalsalix.fuel.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import galralio.Logger;

public final class DeviceSampleTable {
    private static final String tag = DeviceSampleTable.class.getSimpleName();

    /**
     * Updates through deviceSamplesUri below select only by status and timestamp, so they touch
     * samples of every device.
     */
    public static final Uri devicesUri = FuelUris.baseUri.buildUpon().appendPath("devices").build();
    public static final Uri deviceSamplesUri = FuelUris.baseUri.buildUpon().appendPath("device_samples").build();

    public static Uri samplesUri(long deviceId) {
        return devicesUri.buildUpon().appendPath(Long.toString(deviceId))
                .appendPath("samples").build();
    }

    public static Uri inMemorySamplesUri(long deviceId) {
        return devicesUri.buildUpon().appendPath(Long.toString(deviceId))
                .appendPath("samples")
                .appendPath("in_memory").build();
    }

    public static Uri sampleUri(long deviceId, long sampleId) {
        return devicesUri.buildUpon().appendPath(Long.toString(deviceId))
                .appendPath("samples")
                .appendPath(Long.toString(sampleId)).build();
    }

    public static Uri prepUnsyncedSamplesUri(long deviceId) {
        return devicesUri.buildUpon().appendPath(Long.toString(deviceId))
                .appendPath("prep_unsynced_samples")
                .build();
    }

    /**
     * For sampleUri(5, 7) the path segments are devices, 5, samples, 7, so index 3 yields 7; a
     * shorter path throws IndexOutOfBoundsException.
     */
    public static long parseSampleId(Uri uri) {
        return Long.parseLong(uri.getPathSegments().get(3));
    }

    public static long parseDeviceIdFromUri(Uri uri) {
        return Long.parseLong(uri.getPathSegments().get(2));
    }

    public static long parseUnsyncedSampleId(Uri uri) {
        return Long.parseLong(uri.getPathSegments().get(3));
    }


    public static int deleteInMemorySamples(Context context, long deviceId) {
        final ContentResolver resolver = context.getContentResolver();
        int deleted = resolver.delete(DeviceSampleTable.inMemorySamplesUri(deviceId), null, null);
        Logger.debug(tag, "Deleted " + deleted + " in memory samples");
        return deleted;
    }

    /**
     * Rows come ordered by device, time zone offset, DST offset and then gmt_timestamp, which is
     * sorted on but not returned, so each device's samples for one offset pair arrive together in
     * time order.
     */
    public static Cursor queryUnsyncedSamples(Context context, long deviceId) {
        final ContentResolver resolver = context.getContentResolver();
        return resolver.query(DeviceSampleTable.prepUnsyncedSamplesUri(deviceId),
                new String[]{"device_id", "timezone_offset", "dst_offset",
                        "binned_timestamp", "fuel", "calories", "steps", "distance", "stars"},
                null, null,
                "device_id, timezone_offset, dst_offset, gmt_timestamp");
    }

    public static void markPendingSamplesQueued(Context context) {
        ContentValues values = new ContentValues();
        values.put("sync_status", 2);
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.update(DeviceSampleTable.deviceSamplesUri, values, "sync_status = ?", new String[]{Integer.toString(1)});
    }

    /**
     * Returns the number of rows the provider reports changed; BETWEEN includes both endpoints, so
     * samples exactly at startTimestamp or endTimestamp are marked too.
     */
    public static int markSamplesUploaded(ContentResolver resolver, long startTimestamp, long endTimestamp) {
        ContentValues values = new ContentValues();
        values.put("sync_status", 3);
        String where = "idealized_timestamp BETWEEN ? AND ? AND sync_status = ?";
        String[] selectionArgs = new String[]{Long.toString(startTimestamp), Long.toString(endTimestamp), Integer.toString(2)};
        return resolver.update(deviceSamplesUri, values, where, selectionArgs);
    }

    public static long getEarliestSampleTime(ContentResolver resolver, long deviceId){
        final Bundle extras = new Bundle();
        extras.putLong("device_id", deviceId);
        final Bundle result = resolver.call(DeviceSampleTable.devicesUri,
                "com.jalsalix.fuel.device_samples.method.earliest_sample", null, extras);
        // Falls back to 0 when the provider returns no bundle or the bundle lacks
        // idealized_timestamp.
        return (result != null) ? result.getLong("idealized_timestamp", 0) : 0;

    }

}
