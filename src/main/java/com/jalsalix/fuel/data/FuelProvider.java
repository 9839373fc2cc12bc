/*
 * Serves a SQLite database of devices, per-minute device samples, activity samples, activities,
 * session types and groups, goal changes, supergoals and sync stats through Android's
 * ContentProvider interface. The methods query, getType, insert, bulkInsert, delete and update
 * each match the URI against URI_MATCHER and switch on the integer code, so a path added there
 * also needs a case in each method that should serve it; unmatched codes throw
 * IllegalArgumentException. Simple reads use SQLiteQueryBuilder on one table, while the
 * build*Query helpers emit SQL that sums samples per device and minute, keeps the largest device
 * total, merges it with activity samples and can regroup into wider bins. Writes notify observer
 * URIs through the cached contentResolver, and call() offers single-value lookups and a full wipe
 * keyed by method name.
 */
package com.jalsalix.fuel.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;

import galralio.TimeUtils;
import galralio.Logger;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FuelProvider extends ContentProvider
{
    /**
     * Log tag passed to Logger by every debug, warn and error message in this provider.
     */
    private static final String TAG = FuelProvider.class.getSimpleName();

    /**
     * NO_MATCH makes unregistered paths return -1, which reaches the default branch of each URI
     * switch and throws. The codes are bare numbers repeated in the switch statements below, so
     * renumbering one here means changing each matching case as well.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // The # wildcard matches one numeric path segment; id-bearing paths are parsed later by
        // helper methods on the contract classes rather than by the matcher.
        URI_MATCHER.addURI("com.jalsalix.fuel", "/activities", 301);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/activities/#", 302);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/activities/summary/averages", 303);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/activities/summary/totals", 304);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/activity_samples", 3);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/activity_samples/#", 4);
        // Served by queryActivitySampleRange, which reads path segments 2 and 3 as the start and
        // end of an inclusive time range.
        URI_MATCHER.addURI("com.jalsalix.fuel", "/activity_samples/summary/#/#", 10);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/activities_with_samples", 305);
        // 605 and 606 carry three date numbers plus a bin width in segment 5; 607 carries two date
        // numbers and a bin width in segment 4; 609 carries bin width, start and end, as parsed by
        // query and queryAggregateDay.
        URI_MATCHER.addURI("com.jalsalix.fuel", "/aggregate_samples/date/#/#/#/#", 605);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/aggregate_samples/week/#/#/#/#", 606);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/aggregate_samples/month/#/#/#", 607);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/aggregate_samples/#/#/#", 609);

        URI_MATCHER.addURI("com.jalsalix.fuel", "/devices", 100);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/devices/visible", 101);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/devices/#", 102);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/devices/#/samples", 103);
        // Only delete serves this code, removing a device's samples whose source is 0; query and
        // update throw for it.
        URI_MATCHER.addURI("com.jalsalix.fuel", 
                "/devices/#/samples/in_memory/",
                203);
        URI_MATCHER.addURI("com.jalsalix.fuel", 
                "/devices/#/samples/#", 
                201);
        // Served by query, but the read also writes: queryUnsyncedDeviceSamples moves the device's
        // samples from sync_status 0 to 1.
        URI_MATCHER.addURI("com.jalsalix.fuel", "/devices/#/prep_unsynced_samples", 111);
        // Served only by query, which ignores projection and selection and needs one LIKE argument
        // in selectionArgs.
        URI_MATCHER.addURI("com.jalsalix.fuel", "/devices/max_update_date", 104);
        
        URI_MATCHER.addURI("com.jalsalix.fuel", "/device_samples", 204);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/device_samples/binned", 205);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/device_samples/binned_maxed/#/#", 206);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/device_samples/binned/#/#", 202);
        // Served by query with one-hour bins; the bulk inserts notify the stars and aggregate date
        // URIs for each day they touch.
        URI_MATCHER.addURI("com.jalsalix.fuel", "/stars/date/#/#/#", 410);

        URI_MATCHER.addURI("com.jalsalix.fuel", "/session_types", 501);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/session_groups", 502);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/session_group", 503);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/goal_changes", 600);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/goal_changes/#", 601);

        URI_MATCHER.addURI("com.jalsalix.fuel", "/supergoals", 700);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/supergoals/#", 701);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/sync_stats", 800);
        URI_MATCHER.addURI("com.jalsalix.fuel", "/sync_stats/#", 801);
    }

    /**
     * Each entry point asks this helper for a readable or writable database and treats a null
     * result as failure, returning null, 0 or -1 depending on the method.
     */
    private FuelDatabaseHelper dbHelper;
    /**
     * Cached once in onCreate and reused for every setNotificationUri and notifyChange call in
     * this class.
     */
    private ContentResolver    contentResolver;

    @Override
    public boolean onCreate()
    {
        dbHelper = new FuelDatabaseHelper(getContext(),
                                          "fuel.db",
                                          null,
                                          8);
        contentResolver = getContext().getContentResolver();
        return true;
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
    }

    /**
     * Dispatches on the exact method string, so method must be non-null; an unknown method, a null
     * database or a lookup with no matching row all give a null Bundle. Lookups that read extras
     * need a non-null extras, while count, earliest activity sample and wipe never touch it.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras)
    {
        Bundle response = null;

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if (db != null)
        {
            if (method.equals("com.jalsalix.fuel.devices.method.id_lookup")) {
                // extras must contain serial_number, because SQLiteProgram.bindString rejects a
                // null value with IllegalArgumentException.
                response = lookupDeviceIdBySerial(extras, db);
            } else if (method.equals("com.jalsalix.fuel.devices.method.din_lookup")) {
                response = lookupDeviceDinBySerial(extras, db);
            } else if (method.equals("com.jalsalix.fuel.devices.method.count")) {
                response = countDevices(db);
            } else if (method.equals("com.jalsalix.fuel.activity.method.id_lookup")) {
                response = lookupActivityId(extras, db);
            } else if (method.equals("com.jalsalix.fuel.activity_samples.method.earliest_sample")) {
                response = earliestActivitySample(db);
            } else if (method.equals("com.jalsalix.fuel.device_samples.method.earliest_sample")) {
                response = earliestDeviceSample(extras, db);
            } else if (method.equals("com.jalsalix.fuel.goal_changes.method.lookup")) {
                response = lookupLatestGoal(extras, db);
            } else if (method.equals("com.jalsalix.fuel.sync_stats.method.lookup")) {
                response = lookupLatestSync(extras, db);
            } else if (method.equals("com.jalsalix.fuel.method.wipe")) {
                response = wipeAll(db);
            }
        }

        return response;
    }

    /**
     * Empties all nine tables in one transaction and then reseeds session_types through
     * SessionTypeSeeder, so after a wipe the seeded session types exist again. If any delete or
     * the seeding throws, setTransactionSuccessful is skipped and endTransaction rolls back,
     * leaving every table as it was. No observer is notified and the result is null.
     */
    private Bundle wipeAll(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.delete("activity_samples", null, null);
            db.delete("session_types", null, null);
            db.delete("device_samples", null, null);
            db.delete("activities", null, null);
            db.delete("devices", null, null);
            db.delete("session_groups", null, null);
            db.delete("goal_changes", null, null);
            db.delete("supergoals", null, null);
            db.delete("sync_stats", null, null);

            // Seeding runs after session_types was cleared but before the commit, so the restored
            // rows and the deletions become visible together.
            SessionTypeSeeder.seed(db);

            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }
        return null;
    }

    /**
     * simpleQueryForLong reads the first column of the first row, and ORDER BY update_date DESC
     * makes that the most recently updated device when several rows share a serial number.
     * SQLiteDoneException means zero rows and leaves b null.
     */
    private Bundle lookupDeviceIdBySerial(Bundle extras, SQLiteDatabase db) {
        Bundle b = null;

        SQLiteStatement prepare = db.compileStatement("SELECT _id FROM devices WHERE serial_number = ? ORDER BY update_date DESC;");
        prepare.bindString(1, extras.getString("serial_number"));
        try {
            long _id = prepare.simpleQueryForLong();
            b = new Bundle();
            b.putLong("_id", _id);
        } catch (SQLiteDoneException e) {
            // No matching row.
        }
        return b;
    }

    /**
     * Same lookup as lookupDeviceIdBySerial but returns the din column as a string under the key
     * din; again the newest row per serial number wins.
     */
    private Bundle lookupDeviceDinBySerial(Bundle extras, SQLiteDatabase db) {
        Bundle b = null;

        SQLiteStatement prepare = db.compileStatement("SELECT din FROM devices WHERE serial_number = ? ORDER BY update_date DESC;");
        prepare.bindString(1, extras.getString("serial_number"));
        try {
            String din = prepare.simpleQueryForString();
            b = new Bundle();
            b.putString("din", din);
        } catch (SQLiteDoneException e) {
            // No matching row.
        }
        return b;
    }

    /**
     * COUNT(1) without GROUP BY always yields one row, so an empty devices table gives a Bundle
     * with count 0 rather than null.
     */
    private Bundle countDevices(SQLiteDatabase db) {
        Bundle b = null;
        SQLiteStatement prepare = db.compileStatement("SELECT COUNT(1) FROM devices");
        try {
            long num = prepare.simpleQueryForLong();
            b = new Bundle();
            b.putLong("count", num);
        } catch (SQLiteDoneException e) {
            // No matching row.
        }
        return b;
    }

    /**
     * No ORDER BY here, so if several activities share an msp_uuid the row SQLite happens to
     * return first supplies the id.
     */
    private Bundle lookupActivityId(Bundle extras, SQLiteDatabase db) {
        Bundle b = null;

        SQLiteStatement prepare = db.compileStatement("SELECT _id FROM activities WHERE msp_uuid = ? ;");
        prepare.bindString(1, extras.getString("msp_uuid"));
        try {
            long _id = prepare.simpleQueryForLong();
            b = new Bundle();
            b.putLong("_id", _id);
        } catch (SQLiteDoneException e) {
            // No matching row.
        }
        return b;
    }

    /**
     * Earliest idealized_timestamp over every activity sample, stored under the column's own name
     * as the Bundle key.
     */
    private Bundle earliestActivitySample(SQLiteDatabase db) {
        Bundle b = null;
        SQLiteStatement prepare = db.compileStatement("SELECT MIN(idealized_timestamp) FROM activity_samples");
        try {
            long earliest = prepare.simpleQueryForLong();
            b = new Bundle();
            b.putLong("idealized_timestamp", earliest);
        } catch (SQLiteDoneException e) {
            // No matching row.
        }
        return b;
    }

    /**
     * Bundle.getLong returns 0 for a missing device_id key, so a caller that omits it queries
     * device 0 instead of failing.
     */
    private Bundle earliestDeviceSample(Bundle extras, SQLiteDatabase db) {
        Bundle b = null;
        SQLiteStatement prepare = db.compileStatement("SELECT MIN(idealized_timestamp) FROM device_samples WHERE device_id = ?");

        prepare.bindLong(1, extras.getLong("device_id"));
        try {
            long earliest = prepare.simpleQueryForLong();
            b = new Bundle();
            b.putLong("idealized_timestamp", earliest);
        } catch (SQLiteDoneException e) {
            // No matching row.
        }
        return b;
    }

    /**
     * Returns the goal in force on a date: new_goal of the latest change whose date is not after
     * the requested one. Example: changes on dates 10 and 20 with goals 3000 and 4000 and a
     * request for 15 select date 10 and return 3000; a request for 5 finds no row and returns
     * null.
     */
    private Bundle lookupLatestGoal(Bundle extras, SQLiteDatabase db) {
        Bundle b = null;

        SQLiteStatement prepare = db.compileStatement("SELECT new_goal"
                + " FROM goal_changes"
                + " WHERE date <= ? "
                + " ORDER BY date DESC LIMIT 1;");
        // The date travels as an int in extras, with a missing key read as 0, and is bound as a
        // long; the stored goal is narrowed back to int for the Bundle.
        prepare.bindLong(1, extras.getInt("date"));
        try {
            int new_goal = (int) prepare.simpleQueryForLong();
            b = new Bundle();
            b.putInt("new_goal", new_goal);
        } catch (SQLiteDoneException e) {
            // No matching row.
        }

        return b;
    }

    /**
     * Start time of the latest sync_stats row for one account, authority id and status, chosen by
     * ORDER BY ... DESC LIMIT 1, or null when none match.
     */
    private Bundle lookupLatestSync(Bundle extras, SQLiteDatabase db) {
        Bundle b = null;

        SQLiteStatement prepare = db.compileStatement("SELECT sync_start_utc_millis"
                + " FROM sync_stats"
                + " WHERE account_name = ? AND "
                        + "sync_authority_id = ? AND "
                        + "sync_status = ?"
                + " ORDER BY sync_start_utc_millis DESC LIMIT 1;");

        prepare.bindString(1, extras.getString("account_name"));
        // Authority id and status are read as ints, a missing key reading as 0, and bound as
        // longs; account_name must be present because bindString rejects null.
        prepare.bindLong(2, extras.getInt("sync_authority_id"));
        prepare.bindLong(3, extras.getInt("sync_status"));
        try {
            long new_time = prepare.simpleQueryForLong();
            b = new Bundle();
            b.putLong("sync_start_utc_millis", new_time);
        } catch (SQLiteDoneException e) {
            // No matching row.
        }

        return b;
    }

    /**
     * Maps the URI code to a table read or a hand-built SQL query on the readable database and
     * returns the cursor, or null when no database is available. Most branches attach a
     * notification URI so observers reload when the matching notifyChange fires. Codes 4, 203, 701
     * and 801 are registered but have no case here, so they throw like unknown URIs.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor       cursor = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        if (db == null)
            return null;

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        Logger.debug(TAG, uri.toString() + ", " + selection + ", " + Arrays.toString(selectionArgs));
        switch (URI_MATCHER.match(uri))
        {
            case 100:
                qb.setTables("devices");
                // Caller projection, selection, arguments and sort order pass straight through; no
                // grouping or limit is added.
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                if (cursor != null) {
                    cursor.setNotificationUri(contentResolver, DeviceTable.devicesUri);
                }
                break;
            case 101:
                qb.setTables("devices");
                // SQLiteQueryBuilder ANDs appendWhere text with any caller selection, so this
                // branch can only return devices whose visible column is 1.
                qb.appendWhere("visible=1");
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                if (cursor != null) {
                    cursor.setNotificationUri(contentResolver, DeviceTable.visibleDevicesUri());
                }
                break;
            case 102:
                qb.setTables("devices");
                // The parsed id is concatenated into the WHERE text, and the same id also builds
                // the item URI that observers of this single device listen on.
                long deviceId = DeviceTable.parseDeviceId(uri);
                qb.appendWhere("_id=" + deviceId);
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                if (cursor != null) {
                    cursor.setNotificationUri(contentResolver, DeviceTable.deviceUri(deviceId));
                }
                break;
            case 103:
                qb.setTables("device_samples");
                long deviceId2 = DeviceTable.parseDeviceId(uri);
                // Restricts device samples to one device; observers register on that device's
                // samples URI.
                qb.appendWhere("device_id=" + deviceId2);
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                if (cursor != null) {
                    cursor.setNotificationUri(contentResolver, DeviceSampleTable.samplesUri(deviceId2));
                }
                break;
            case 201:
                qb.setTables("device_samples");
                long sampleDeviceId = DeviceTable.parseDeviceId(uri);
                qb.appendWhere("device_id=" + sampleDeviceId);
                long sampleId = DeviceSampleTable.parseSampleId(uri);
                qb.appendWhere("_id=" + sampleId);
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                if (cursor != null) {
                    // Observers register on the single-sample URI built from both ids parsed from
                    // the path.
                    cursor.setNotificationUri(contentResolver, DeviceSampleTable.sampleUri(sampleDeviceId, sampleId));
                }
                break;
            case 205:
                // Rows are summed per device and timestamp; the projection must include device_id
                // and exactly one timestamp column, or buildBinnedDeviceQuery throws.
                cursor = queryBinnedSamples(db, projection, selection, selectionArgs, sortOrder);
                break;
            case 202:
                // Only the projection comes from the caller; selection, range bounds and sort
                // order are derived from the URI.
                cursor = queryBinnedDeviceSamples(db, uri, projection);
                break;
            case 204:
                qb.setTables("device_samples");
                // Raw device sample rows with no grouping and no notification URI.
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 206:
                // Keeps the largest per-device total for each timestamp; selectionArgs must be
                // non-null because its length is logged before the query.
                cursor = queryBinnedSamplesWithArgs(db, projection, selection, selectionArgs, sortOrder);
                break;
            case 410:
                // Path segments 2, 3 and 4 give the date, and the day is regrouped into one-hour
                // bins.
                cursor = queryDailyAggregate(db,
                        FuelContract.parseSegment2AsInt(uri),
                        FuelContract.parseSegment3AsInt(uri),
                        FuelContract.parseSegment4AsInt(uri),
                        projection, DateUtils.HOUR_IN_MILLIS);
                cursor.setNotificationUri(contentResolver, uri);
                break;

            case 605:
                // Same daily query as the stars path, but the bin width comes from path segment 5
                // instead of being fixed at one hour.
                cursor = queryDailyAggregate(db,
                        FuelContract.parseYear(uri),
                        FuelContract.parseMonth(uri),
                        FuelContract.parseDay(uri),
                        projection,
                        FuelContract.parseSegment5AsInt(uri));

                cursor.setNotificationUri(contentResolver, uri);
                break;

            case 606:
                // Covers the week around the given day, with its bounds taken from
                // TimeUtils.startOfWeek and TimeUtils.endOfWeek.
                cursor = queryWeeklyAggregate(db,
                        FuelContract.parseYear(uri),
                        FuelContract.parseMonth(uri),
                        FuelContract.parseDay(uri),
                        projection,
                        FuelContract.parseSegment5AsInt(uri));

                cursor.setNotificationUri(contentResolver, uri);
                break;

            case 607:
                // parseWeekYear and parseWeekNumber results are passed as the year and month of a
                // whole-month range; segment 4 supplies the bin width.
                cursor = queryMonthlyAggregate(db,
                        FuelContract.parseWeekYear(uri),
                        FuelContract.parseWeekNumber(uri),
                        projection,
                        FuelContract.parseSegment4AsLong(uri));

                cursor.setNotificationUri(contentResolver, uri);
                break;

            case 609:
                // Arbitrary range with bin width, start and end taken from the path;
                // queryAggregateDay already attached the same notification URI.
                cursor = queryAggregateDay(db, uri, projection);
                cursor.setNotificationUri(contentResolver, FuelContract.activitySamplesUri);
                break;

            case 111:
                // Path segment 1 of /devices/#/prep_unsynced_samples is the device id; the
                // projection must satisfy buildBinnedDeviceQuery.
                cursor = queryUnsyncedDeviceSamples(Long.parseLong(uri.getPathSegments().get(1)), projection, sortOrder);
                break;

            case 104:
                // For each non-null uuid whose type matches the LIKE pattern in selectionArgs,
                // returns one row; SQLite fills the bare _id column from the row holding
                // MAX(update_date), so each uuid yields its most recently updated device.
                cursor = db.rawQuery("SELECT _id,uuid,MAX(update_date) FROM DEVICES WHERE uuid"
                        +" IS NOT NULL "+" AND type LIKE ? GROUP BY uuid", selectionArgs);
                break;
            case 301:
                qb.setTables("activities");
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                if (cursor != null) {
                    cursor.setNotificationUri(contentResolver, ActivityContract.ACTIVITIES_URI);
                }
                break;
            case 10:
                // Sums metric columns over an inclusive time range taken from the path; the
                // caller's selection and sort order are ignored.
                cursor = queryActivitySampleRange(db, uri, projection);
                break;
            case 303:
                // One row per session_type_tag with averaged metric columns; 304 below is
                // identical except it uses SUM.
                cursor = db.rawQuery(buildSessionTypeQuery(projection, selection, sortOrder, "AVG").toString(), selectionArgs);
                if (cursor != null) {
                    cursor.setNotificationUri(contentResolver, ActivityContract.ACTIVITIES_URI);
                }
                break;

            case 304:
                cursor = db.rawQuery(buildSessionTypeQuery(projection, selection, sortOrder, "SUM").toString(), selectionArgs);
                if (cursor != null) {
                    cursor.setNotificationUri(contentResolver, ActivityContract.ACTIVITIES_URI);
                }
                break;

            case 302:
                qb.setTables("activities");
                long activityId = ActivityContract.getActivityIdFromUri(uri);
                // Any caller selection is ANDed with the _id match, so at most one activity row
                // comes back.
                qb.appendWhere("_id=" + activityId);
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

                if (cursor != null) {
                    cursor.setNotificationUri(contentResolver, ActivityContract.getActivityUri(activityId));
                }
                break;

            case 305:
                // Pairs each activity with every activity sample whose timestamp lies between the
                // activity start and start plus duration, both inclusive, filtered further by the
                // resolution and type tests in the ON clause. The caller's selection and arguments
                // are not passed on; only projection and sort order apply.
                qb.setTables("activities JOIN activity_samples" +
                        " ON (activity_samples.idealized_timestamp" +
                        " BETWEEN activities.idealized_timestamp AND (" +
                        "activities.idealized_timestamp + activities.duration) AND " +
                        "resolution = 96 AND " +
                        "type = 1)");

                cursor = qb.query(db, projection, null, null, null, null, sortOrder);
                break;

            case 3:
                qb.setTables("activity_samples");
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case 501:
                qb.setTables("session_types");
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case 502:
                qb.setTables("session_groups");
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case 503:
                // Joins each session type to its group row through group_id, so a group with no
                // types yields no rows.
                qb.setTables("session_groups JOIN session_types" +
                        " ON (session_groups._id" +
                        " = session_types.group_id)");

                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case 600:
                qb.setTables("goal_changes");
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case 601:
                qb.setTables("goal_changes");

                qb.appendWhere("_id = " + GoalChanges.getDateFromUri(uri));
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case 700:
                qb.setTables("supergoals");
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                if (cursor != null) {
                    // Observers are registered on the exact URI queried, which insert and update
                    // for supergoals notify.
                    cursor.setNotificationUri(contentResolver, uri);
                }
                break;

            case 800:
                qb.setTables("sync_stats");
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                if (cursor != null) {
                    cursor.setNotificationUri(contentResolver, uri);
                }
                break;

            default:
                // Also reached by registered codes that have no case here.
                throw new IllegalArgumentException("Invalid Query URI: " + uri);
        }

        return cursor;
    }

    /**
     * Sums eligible metrics over activity samples whose idealized_timestamp lies between path
     * segments 2 and 3, inclusive. Example: /activity_samples/summary/1000/5000 with projection
     * {steps} runs SELECT SUM(steps) steps FROM activity_samples WHERE idealized_timestamp BETWEEN
     * ? AND ? with arguments 1000 and 5000.
     */
    private Cursor queryActivitySampleRange(SQLiteDatabase db, Uri uri, String[] projection) {
        // An empty projection is refused because it would produce a SELECT with no columns; a null
        // projection fails earlier on its length.
        if (projection.length == 0) {
            throw new IllegalArgumentException("Projection cannot be null");
        }

        List<String> paths = uri.getPathSegments();
        long startTime = Long.parseLong(paths.get(2));
        long endTime = Long.parseLong(paths.get(3));

        StringBuilder sb = buildSummaryQuery(projection, " WHERE idealized_timestamp BETWEEN ? AND ?");
        return db.rawQuery(sb.toString(), new String[] {Long.toString(startTime), Long.toString(endTime)});
    }

    /**
     * Emits SUM(column) aliased back to the column name, so cursor column names match the
     * requested projection; metric names are fuel, calories, steps, stars and distance. The
     * selection string is appended verbatim, so it must carry its own leading space and WHERE
     * keyword.
     */
    private StringBuilder buildSummaryQuery(String[] projection, String selection) {
        StringBuilder sb = new StringBuilder();

        sb.append("SELECT ");

        int size = projection.length;
        for(int i = 0; i < size; i++) {
            String s = projection[i];
            if(s.equals("fuel") || s.equals("calories") ||
                    s.equals("steps") || s.equals("stars") ||
                    s.equals("distance")) {

                sb.append("SUM(").append(s).append(") ").append(s);
            } else {
                Logger.debug(TAG, s + " is not a eligible summary column");
            }

            if(i < (size - 1)) {
                sb.append(", ");
            }
        }

        sb.append(" FROM ").append("activity_samples");

        if (selection != null) {
            sb.append(selection);
        }

        return sb;
    }


    /**
     * Prepares a device's pending samples in one write transaction: it reads the binned_timestamp
     * span of samples with sync_status 0 or 1, moves status 0 rows to 1, and returns the grouped
     * sums over that span. Example: samples at minutes 10 (status 1) and 12 (status 0) give min 10
     * and max 12, and the minute-12 row becomes status 1. If any step throws, the status change
     * rolls back.
     */
    private Cursor queryUnsyncedDeviceSamples(long deviceId, String[] projection, String sortOrder)
    {
        // Writable because of the update below, even though this is reached through query.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db == null) return null;

        Cursor unsyncedSamples = null;

        try
        {
            db.beginTransaction();

            // Get unsynced range
            String[] args = { Long.toString(deviceId) };

            unsyncedSamples = db.rawQuery("SELECT MIN(binned_timestamp), MAX(binned_timestamp) FROM device_samples WHERE device_id = ? AND (sync_status == 0 OR sync_status == 1)", args);

            // An aggregate without GROUP BY always yields one row, so moveToFirst lands on it even
            // when the device has no pending samples.
            unsyncedSamples.moveToFirst();
            long min = unsyncedSamples.getLong(0);
            long max = unsyncedSamples.getLong(1);
            // Closed before the variable is reused for the returned cursor.
            unsyncedSamples.close();

            // Mark unsynced samples as syncing
            ContentValues values = new ContentValues();
            values.put("sync_status", 1);

            // Update sync state to syncing
            db.update("device_samples",
                    values,
                    "sync_status = ? AND device_id = ?",
                    new String[] { Integer.toString(0),
                            Long.toString(deviceId)});



            // Bounds are inclusive and compare binned_timestamp, the raw GMT minute, rather than
            // the offset-adjusted idealized timestamp.
            unsyncedSamples = queryBinnedSamples(db, projection,
                    "binned_timestamp >= ?"
                            + " AND binned_timestamp <= ?"
                            + " AND device_id = ?",
                    new String[] { String.valueOf(min),
                            String.valueOf(max),
                            String.valueOf(deviceId)
                    },
                    sortOrder);

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        return unsyncedSamples;
    }


    /**
     * Only device, device sample, activity and aggregate-by-range codes have MIME types; every
     * other code, including many that query serves, throws IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri)
    {
        String type;

        switch (URI_MATCHER.match(uri))
        {
            case 100:
            case 101:
                // dir types describe multi-row results and item types a single row, following the
                // platform's vnd.android.cursor convention.
                type = "vnd.android.cursor.dir/vnd.nike.fuel.device";
                break;

            case 102:
                type = "vnd.android.cursor.item/vnd.nike.fuel.device";
                break;

            case 204:
            case 202:
            case 103:
                type = "vnd.android.cursor.dir/vnd.nike.fuel.device_sample";
                break;

            case 201:
                type = "vnd.android.cursor.item/vnd.nike.fuel.device_sample";
                break;

            case 301:
                type = "vnd.android.cursor.dir/vnd.nike.fuel.activity";
                break;

            case 302:
                type = "vnd.android.cursor.item/vnd.nike.fuel.activity";
                break;

            case 609:
                type = "vnd.android.cursor.dir/vnd.nike.fuel.activity_sample";
                break;

            default:
                throw new IllegalArgumentException("Invalid URI: " + uri);
        }

        return type;
    }

    /**
     * Inserts one row for a collection URI and returns the new row's URI, or null when no database
     * is available or the insert fails. SQLiteDatabase.insert reports failure as -1, which the
     * checks against 0 treat as no insert, so no observer is notified then.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        Uri          uriInserted = null;
        SQLiteDatabase db            = dbHelper.getWritableDatabase();

        if (db == null) return null;

        switch (URI_MATCHER.match(uri))
        {
            case 100:
            {
                long insertedIndex = db.insert("devices", null, values);
                if (insertedIndex > 0)
                {
                    uriInserted = DeviceTable.deviceUri(insertedIndex);
                    // Only the collection URI is notified, not the new row's item URI; false means
                    // the change is not sent to a sync adapter.
                    contentResolver.notifyChange(uri, null, false);
                }
                break;
            }

            case 301:
            {
                long insertedIndex = db.insert("activities", null, values);
                if (insertedIndex > 0)
                {
                    uriInserted = ActivityContract.getActivityUri(insertedIndex);
                    
                    // getAsInteger and getAsBoolean return null for absent keys, so session
                    // observers hear about the insert only when type is 1 and dirty is explicitly
                    // true.
                    Integer type = values.getAsInteger("type");
                    
                    Boolean dirty = values.getAsBoolean("dirty");
                    if (type != null && type == 1 && dirty != null && dirty)
                    {
                        // notifyForDescendants true on the base URI reaches observers of any child
                        // session URI; the new session's own URI is notified as well.
                        contentResolver.notifyChange(FuelUris.sessionBaseUri, null, true);
                        contentResolver.notifyChange(Uri.parse(FuelUris.sessionBaseUri + "/" + insertedIndex), null, false);
                    }

                    // Every successful activity insert refreshes the activity list and the totals
                    // summary, whatever its type.
                    contentResolver.notifyChange(ActivityContract.ACTIVITIES_URI, null, false);
                    contentResolver.notifyChange(ActivityContract.TOTALS_URI, null, false);
                }
                break;
            }

            case 501:
            {
                long insertedIndex = db.insert("session_types", null, values);
                if (insertedIndex > 0)
                {
                    uriInserted = SessionType.getUriForId(insertedIndex);
                    contentResolver.notifyChange(uri, null, false);
                }
                break;
            }

            case 600:
            {
                Logger.debug(TAG, "Inserting goal: " + values.getAsInteger("new_goal")
                            + " For date: " + values.getAsInteger("date"));
                long insertedIndex = db.insert("goal_changes", null, values);
                if (insertedIndex > 0)
                {
                    uriInserted = GoalChanges.getUriForId(insertedIndex);
                    contentResolver.notifyChange(uri, null, false);
                }
                break;
            }

            case 700:
            {
                long insertedIndex = db.insert("supergoals", null, values);
                if (insertedIndex > 0) {
                    uriInserted = SupergoalContract.getSupergoalUri(insertedIndex);
                    contentResolver.notifyChange(uri, null, false);
                }
                break;
            }

            case 800:
            {
                long insertedIndex = db.insert("sync_stats", null, values);
                if (insertedIndex > 0) {
                    uriInserted = SyncStatsContract.getSyncStatsUri(insertedIndex);
                    contentResolver.notifyChange(uri, null, false);
                }
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid Insert URI: " + uri);
        }

        return uriInserted;
    }

    /**
     * Routes bulk inserts for activity samples (3) and device samples (204) to prepared-statement
     * loops. Returns -1 without a database, -1 from a helper when the first ContentValues has the
     * wrong number of keys, otherwise the count of rows inserted.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] bulk) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rows = -1;
        if (db == null) {
            Logger.error(TAG, "Could not open database");
        } else {
            switch (URI_MATCHER.match(uri)) {
                case 3:
                    rows = bulkInsertActivitySamples(bulk, db);
                    break;
                case 204:
                    rows = bulkInsertDeviceSamples(bulk, db);
                    break;

                default:
                    throw new IllegalArgumentException("Invalid Bulk Insert URI: " + uri);
            }
        }

        return rows;
    }

    /**
     * Inserts every non-null ContentValues with one compiled statement inside a single
     * transaction; all eight parameters are rebound on each pass, so no value carries over from
     * the previous row. After the loop it notifies each distinct day's aggregate and stars URI
     * once.
     */
    private int bulkInsertActivitySamples(ContentValues[] bulk, SQLiteDatabase db) {
        int rows = 0;
        String SQL = "INSERT INTO activity_samples (" +
                "activity_id, "                      +
                "idealized_timestamp, "              +
                "fuel, "                             +
                "calories, "                         +
                "steps, "                            +
                "stars, "                            +
                "distance, "                         +
                "resolution"                         +
                ") VALUES (?,?,?,?,?,?,?,?);";

        // An empty array returns 0 before any transaction is opened.
        if (bulk.length == 0) {
            return rows;
        }
        try {
            db.beginTransaction();
            SQLiteStatement q = db.compileStatement(SQL);
            if (q == null) {
                Logger.error(TAG, "Could not compile bulk insert activity sample statement");
                return -1;
            }

            // Only the first element is checked: it must hold exactly eight keys, one per column.
            // Returning here skips setTransactionSuccessful, so endTransaction in finally rolls
            // back the empty transaction.
            if (bulk[0].keySet().size() != 8) {
                Logger.warn(TAG, "Bulk insert query not valid for given content values", new Throwable());
                return -1;
            }

            String utc = "UTC";
            // One UTC Time is reused to split each timestamp into year, month and monthDay;
            // android.text.format.Time counts months from 0.
            Time now = new Time(utc);
            long idealized_timestamp;
            // The set keeps one URI per day, so a batch of 1,440 samples from one day sends two
            // notifications, not 2,880.
            Set<Uri> dateUris = new HashSet<Uri>();
            for (int i = 0; i < bulk.length; i++) {
                ContentValues cv = bulk[i];
                if (cv != null) {
                    // getAsLong returns null for a missing key and unboxing it throws
                    // NullPointerException; setTransactionSuccessful has not run, so the whole
                    // batch rolls back.
                    idealized_timestamp = cv.getAsLong("idealized_timestamp");

                    q.bindString(1, cv.getAsString("activity_id"));
                    q.bindLong(2, idealized_timestamp);
                    q.bindLong(3, cv.getAsLong("fuel"));
                    q.bindLong(4, cv.getAsLong("calories"));
                    q.bindLong(5, cv.getAsLong("steps"));
                    q.bindLong(6, cv.getAsLong("stars"));
                    q.bindDouble(7, cv.getAsDouble("distance"));
                    q.bindLong(8, cv.getAsLong("resolution"));

                    now.set(idealized_timestamp);
                    // The day is the UTC calendar day of the sample's idealized_timestamp.
                    dateUris.add(FuelContract.aggregateDateUri(now.year, now.month, now.monthDay));
                    dateUris.add(FuelContract.starsDateUri(now.year, now.month, now.monthDay));
                    // executeInsert returns -1 on failure, so rows counts only inserts that
                    // produced a row id.
                    if (q.executeInsert() > 0) rows++;
                }
            }

            db.setTransactionSuccessful();

            for (Uri uri : dateUris) {
                contentResolver.notifyChange(uri, null, false);
            }
        } finally {
            db.endTransaction();
        }

        return rows;
    }

    /**
     * Same pattern as the activity sample loop, but callers supply ten columns and the last two,
     * idealized_timestamp and binned_timestamp, are derived here from gmt_timestamp and the two
     * offsets.
     */
    private int bulkInsertDeviceSamples(ContentValues[] bulk, SQLiteDatabase db) {
        int rows = 0;

        String SQL = "INSERT INTO device_samples (" +
                "device_id, "                       +
                "gmt_timestamp, "                   +
                "fuel, "                            +
                "calories, "                        +
                "steps, "                           +
                "stars, "                           +
                "source, "                          +
                "envelope_offset, "                 +
                "timezone_offset, "                 +
                "dst_offset, "                      +
                "idealized_timestamp, "             +
                "binned_timestamp"                  +
                ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?);";

        if (bulk.length == 0) {
            return rows;
        }
        try
        {
            db.beginTransaction();
            SQLiteStatement q = db.compileStatement(SQL);
            if (q == null) {
                Logger.error(TAG, "Could not compile bulk insert device sample statement");
                return -1;
            }

            // The first element must hold exactly the ten caller-supplied columns; passing either
            // derived timestamp column makes the count eleven or more and rejects the batch.
            if (bulk[0].keySet().size() != 10) {
                Logger.warn(TAG, "Bulk insert query not valid for given content values", new Throwable());
                return -1;
            }

            String utc = "UTC";
            Time now = new Time(utc);
            long GMT, TIMEZONE, DST, idealized;

            Set<Uri> dateUris = new HashSet<Uri>();

            for (int i = 0; i < bulk.length; i++) {
                ContentValues cv = bulk[i];
                if (cv != null) {
                    GMT         = cv.getAsLong("gmt_timestamp");
                    TIMEZONE    = cv.getAsLong("timezone_offset");
                    DST         = cv.getAsLong("dst_offset");

                    q.bindLong(1, cv.getAsLong("device_id"));
                    q.bindLong(2, GMT);
                    q.bindLong(3, cv.getAsLong("fuel"));
                    q.bindLong(4, cv.getAsLong("calories"));
                    q.bindLong(5, cv.getAsLong("steps"));
                    q.bindLong(6, cv.getAsLong("stars"));
                    q.bindLong(7, cv.getAsLong("source"));
                    q.bindLong(8, cv.getAsLong("envelope_offset"));
                    q.bindLong(9, TIMEZONE);
                    q.bindLong(10,DST);

                    // Idealized timestamp, truncated to the minute
                    idealized = ((TimeUtils.toMillisWithOffset(GMT, TIMEZONE, DST) / DateUtils.MINUTE_IN_MILLIS) * DateUtils.MINUTE_IN_MILLIS);
                    // Integer division then multiplication drops seconds and milliseconds: an
                    // adjusted time of 125,000 ms gives 125,000 / 60,000 = 2, times 60,000 =
                    // 120,000. binned_timestamp below is truncated the same way but from raw GMT,
                    // without offsets.
                    q.bindLong(11, idealized);

                    // Binned timestamp, truncated to the minute
                    q.bindLong(12, (GMT / DateUtils.MINUTE_IN_MILLIS) * DateUtils.MINUTE_IN_MILLIS);

                    // Day URIs come from the offset-adjusted time read as UTC fields, matching the
                    // day that idealized_timestamp falls in rather than the GMT day.
                    now.set(TimeUtils.toMillisWithOffset(GMT, TIMEZONE, DST));
                    dateUris.add(FuelContract.aggregateDateUri(now.year, now.month, now.monthDay));
                    dateUris.add(FuelContract.starsDateUri(now.year, now.month, now.monthDay));
                    if (q.executeInsert() > 0) rows++;
                }
            }

            db.setTransactionSuccessful();

            for (Uri uri : dateUris) {
                contentResolver.notifyChange(uri, null, false);
            }
        }
        finally
        {
            db.endTransaction();
        }

        return rows;
    }


    /**
     * Removes or flags rows by URI and returns the count, or -1 when the database cannot be
     * opened; only the single-activity branch notifies observers.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int numDeleted = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        if (db == null) {
            Logger.error(TAG, "Could not open database");
            numDeleted = -1;
        } else {
            switch (URI_MATCHER.match(uri))
            {

                // Removes one device's samples whose source is 0; the device id comes from the
                // path and caller selection is ignored.
                case 203: {
                    numDeleted = db.delete(
                            "device_samples",
                            "device_id = ? AND "
                                    + "source=0",
                            new String[] { Long.toString(DeviceTable.parseDeviceId(uri)) });
                    break;
                }

                case 3:
                    // Caller selection goes straight to SQLiteDatabase.delete, where a null
                    // selection removes every row.
                    numDeleted = 
                            db.delete("activity_samples",
                                            selection,
                                            selectionArgs);
                    break;

                // Activities are not removed: the row is flagged deleted and dirty, and the count
                // returned is the number of rows updated.
                case 302:
                    ContentValues markDeleted = new ContentValues();
                    markDeleted.put("deleted", true);

                    markDeleted.put("dirty", true);

                    numDeleted  = db.update("activities",
                                            markDeleted,
                                            "_id = ?",
                                            new String[] { Integer.toString(ActivityContract.getActivityIdFromUri(uri)) });

                    if (numDeleted > 0) {
                        // Because dirty is now 1, notifyActivityChange also notifies session
                        // observers when the activity's type is 1.
                        notifyActivityChange(uri);
                    }
                    break;

                case 600:
                    // No notification is sent here, unlike update and insert for goal_changes.
                    numDeleted  = db.delete("goal_changes", selection, selectionArgs);
                    break;

                default:
                    throw new IllegalArgumentException("Invalid Delete URI: " + uri);
            }
        }

        return numDeleted;
    }

    /**
     * Updates rows for the URI's table and returns the count; a null database gives 0, where
     * delete gives -1. Single-item URIs replace any caller selection with an _id match.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        int            numUpdated = 0;
        SQLiteDatabase db         = dbHelper.getWritableDatabase();

        if (db == null)
            numUpdated = 0;
        else
        {
            switch (URI_MATCHER.match(uri))
            {
                case 100:
                    numUpdated = db.update("devices",
                                           values,
                                           selection,
                                           selectionArgs);

                    // The device list is notified even when no row changed; the visible list only
                    // when the visible column was written and at least one row changed.
                    contentResolver.notifyChange(DeviceTable.devicesUri, null, false);

                    if(values.containsKey("visible") && numUpdated > 0) {
                        contentResolver.notifyChange(DeviceTable.visibleDevicesUri(), null, false);
                    }

                    break;
                case 204:
                    numUpdated = db.update("device_samples",
                            values,
                            selection,
                            selectionArgs);

                    if(numUpdated > 0)
                        contentResolver.notifyChange(DeviceSampleTable.devicesUri, null, false);

                    break;

                case 102:
                    numUpdated = db.update("devices",
                                           values,
                                           "_id = ?",
                                           new String[] { Integer.toString(DeviceTable.parseDeviceId(uri)) });

                    contentResolver.notifyChange(DeviceTable.devicesUri, null, false);
                    // Both the device list and this device's item URI are notified, whatever the
                    // row count.
                    contentResolver.notifyChange(uri, null, false);

                    if(values.containsKey("visible") && numUpdated > 0) {
                        contentResolver.notifyChange(DeviceTable.visibleDevicesUri(), null, false);
                    }

                    break;
                case 301:
                    numUpdated = db.update("activities",
                                           values,
                                           selection,
                                           selectionArgs);

                    if(numUpdated > 0) {
                        contentResolver.notifyChange(uri, null, false);
                    }

                    break;
                case 302:
                    numUpdated = db.update("activities",
                                           values,
                                           "_id = ?",
                                           new String[] { Integer.toString(ActivityContract.getActivityIdFromUri(uri)) });

                    if (numUpdated > 0)
                        notifyActivityChange(uri);

                    break;

                case 600:
                    numUpdated = db.update("goal_changes", values, selection, selectionArgs);
                    if (numUpdated > 0) {
                        contentResolver.notifyChange(uri, null, false);
                    }
                    break;

                case 700:
                    numUpdated = db.update("supergoals", values, selection, selectionArgs);
                    if (numUpdated > 0) {
                        contentResolver.notifyChange(uri, null, false);
                    }
                    break;

                case 701:
                    numUpdated = db.update("supergoals",
                                       values,
                                       "_id = ?",
                                       new String[] { Integer.toString(SupergoalContract.getSupergoalIdFromUri(uri)) });

                    if (numUpdated > 0) {
                        contentResolver.notifyChange(uri, null, false);
                    }
                    break;

                case 801:
                    numUpdated = db.update("sync_stats",
                                           values,
                                           "_id = ?",
                                           new String[] { Integer.toString(SyncStatsContract.getSyncStatsIdFromUri(uri)) });

                    if (numUpdated > 0) {
                        contentResolver.notifyChange(uri, null, false);
                    }
                    break;

                default:
                    throw new IllegalArgumentException("Invalid Update URI: " + uri);
            }
        }

        return numUpdated;
    }

    /**
     * Notifies the activity's own URI, then reads its type and dirty columns back through query
     * (code 302) and, when both are 1, notifies the session base URI with descendants. uri must
     * therefore be a single-activity URI, and only the first row of the read-back is examined.
     */
    private void notifyActivityChange(Uri uri) {
        contentResolver.notifyChange(uri, null, false);

        // Get activity type and dirty state
        String[] colomnsToRetrieve = { "type", "dirty" };
        Cursor cursor = query(uri, colomnsToRetrieve, null, null, null);

        // No row, for example when no activity has the given id, sends no session notification.
        if (cursor.moveToNext() && cursor.getInt(0) == 1 && cursor.getInt(1) == 1)
        {
            Logger.debug(TAG, "Notifying session change");
            contentResolver.notifyChange(FuelUris.sessionBaseUri, null, true);
        }
        cursor.close();
    }

    /**
     * The two numbers parsed from /device_samples/binned/#/# become the inclusive lower and upper
     * bounds of the timestamp range. binned_timestamp is used when the projection holds it; with
     * neither timestamp column, selection stays null and buildBinnedDeviceQuery throws for the
     * missing timestamp.
     */
    private Cursor queryBinnedDeviceSamples(SQLiteDatabase db, Uri uri, String[] projection) {
        // Range bounds come from the uri
        String[] selectionArgs = new String[] {
                Long.toString(DeviceSampleTable.parseDeviceIdFromUri(uri)),
                Long.toString(DeviceSampleTable.parseUnsyncedSampleId(uri))
            };

        String selection = null;
        String sortOrder = null;

        List<String> projectionList = Arrays.asList(projection);
        if(projectionList.indexOf("binned_timestamp") >= 0) {
            selection = "binned_timestamp BETWEEN ? AND ? ";
            sortOrder = "binned_timestamp ASC";
        } else if(projectionList.indexOf("idealized_timestamp") >= 0) {
            selection = "idealized_timestamp BETWEEN ?  AND ? ";
            sortOrder = "idealized_timestamp ASC";
        } else {
            Logger.error(TAG, "No projection provided" + Arrays.toString(projection));
        }

        return queryBinnedSamples(db, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Runs the per-device, per-timestamp SUM query; selection placeholders and selectionArgs must
     * match in count, and cursors listen on deviceSamplesUri.
     */
    private Cursor queryBinnedSamples(SQLiteDatabase db, String[] projection,
                                      CharSequence selection, String[] selectionArgs,
                                      CharSequence sortOrder) {

        if (projection == null) throw new IllegalArgumentException("Invalid projection");

        StringBuilder queryBuilder = buildBinnedDeviceQuery(projection, selection, sortOrder);

        Logger.debug(TAG, "Running binned query: " + queryBuilder.toString() + " with "
                + (selectionArgs != null ? selectionArgs.length : 0) + " args.");
        Cursor cursor = db.rawQuery(queryBuilder.toString(), selectionArgs);

        cursor.setNotificationUri(contentResolver, DeviceSampleTable.deviceSamplesUri);

        return cursor;
    }

    /**
     * Like queryBinnedSamples, but keeps the largest per-device value for each timestamp instead
     * of one row per device.
     */
    private Cursor queryBinnedSamplesWithArgs(SQLiteDatabase db,
                                             String[] projection,
                                             CharSequence selection, String[] selectionArgs,
                                             CharSequence sortOrder) {

        if (projection == null) throw new IllegalArgumentException("Invalid projection");
        StringBuilder queryBuilder = buildBinnedMaxQuery(projection, selection, sortOrder);
        Logger.debug(TAG, "Running binned query: " + queryBuilder.toString() + " with " + selectionArgs.length + " args.");
        Cursor cursor = db.rawQuery(queryBuilder.toString(), selectionArgs);

        cursor.setNotificationUri(contentResolver, DeviceSampleTable.deviceSamplesUri);

        return cursor;
    }

    // Assumes that there's only one timestamp. This in general is not safe.
    private StringBuilder buildBinnedMaxQuery(String[] projection,
                                              CharSequence selection,
                                              CharSequence sortOrder) {

        // Wraps the per-device sum query so that each timestamp keeps the largest per-device value
        // of each metric. Example: at one binned minute device A sums to 10 steps and device B to
        // 7; the inner query yields rows 10 and 7, and the outer MAX(i.steps) grouped by the
        // timestamp returns 10, not 17.
        if (projection == null) throw new IllegalArgumentException("Invalid projection");

        StringBuilder queryBuilder = new StringBuilder();

        queryBuilder.append("SELECT ");
        int projectionSize = projection.length;

        String timestampColumn = null;
        // Only metric and timestamp columns are accepted; any other name, device_id included,
        // throws, because device_id is added to the inner projection below.
        for(int i = 0; i < projectionSize; i++) {
            String p = projection[i];
            if(p.equals("fuel") || p.equals("calories")
                    || p.equals("steps") || p.equals("stars")
                    || p.equals("distance")) {
                queryBuilder.append("MAX(i.").append(p).append(") ").append(p);
            } else if(p.equals("binned_timestamp")) {
                queryBuilder.append("i.").append("binned_timestamp")
                        .append(" ").append("binned_timestamp");
                timestampColumn = "binned_timestamp";
            } else if(p.equals("idealized_timestamp")) {
                queryBuilder.append("i.").append("idealized_timestamp")
                        .append(" ")
                        .append("idealized_timestamp");
                timestampColumn = "idealized_timestamp";
            } else {
                throw new IllegalArgumentException("Invalid projection: " + p);
            }

            if(i < (projectionSize - 1)) {
                queryBuilder.append(", ");
            }
        }

        if (timestampColumn == null) throw new IllegalArgumentException("Projection must include BINNED_TIMESTAMP or IDEALIZED_TIMESTAMP");

        // device_id is appended for the inner query only, which needs it to group per device; the
        // outer select does not return it.
        String[] projectionPlusDeviceId = Arrays.copyOf(projection, projection.length+1);
        projectionPlusDeviceId[projection.length] = "device_id";

        // Build internal query
        StringBuilder internalQuery = buildBinnedDeviceQuery(projectionPlusDeviceId, selection, null);

        // Append to outer query structure
        queryBuilder.append(" FROM (")
                    .append(internalQuery).append(") i")
                    .append(" GROUP BY ").append(timestampColumn);

        // Finally append order by clause
        if (sortOrder != null) {
            // The sort order applies to the outer query only; the inner query is built with none.
            queryBuilder.append(" ORDER BY ").append(sortOrder);
        }

        return queryBuilder;
    }

    /**
     * Builds SELECT ... FROM device_samples [WHERE selection] GROUP BY device_id, timestamp,
     * summing metric columns so each device yields one row per timestamp value. Other names are
     * copied into the select list verbatim. Example: {device_id, binned_timestamp, steps} with
     * selection X gives SELECT device_id, binned_timestamp, SUM(steps) steps FROM device_samples
     * WHERE X GROUP BY device_id, binned_timestamp.
     */
    private StringBuilder buildBinnedDeviceQuery(String[] projection, CharSequence selection, CharSequence sortOrder) {
        if (projection == null) throw new IllegalArgumentException("Invalid projection");

        StringBuilder queryBuilder = new StringBuilder();

        queryBuilder.append("SELECT ");
        int projectionSize = projection.length;

        String timestampColumn = null;

        boolean deviceIdPresent = false;
        for(int i = 0; i < projectionSize; i++) {
            String p = projection[i];
            if(p.equals("fuel") || p.equals("calories")
                    || p.equals("steps") || p.equals("stars")
                    || p.equals("distance")) {
                queryBuilder.append("SUM(").append(p).append(") ").append(p);
            } else if(p.equals("idealized_timestamp")) {
                // A second timestamp column throws, because the grouping below uses exactly one
                // timestamp.
                if (timestampColumn != null)
                    throw new IllegalArgumentException("Only one timestamp column may be present");

                queryBuilder.append("idealized_timestamp");
                timestampColumn = "idealized_timestamp";
            } else if(p.equals("binned_timestamp")) {
                if (timestampColumn != null)
                    throw new IllegalArgumentException("Only one timestamp column may be present");

                queryBuilder.append("binned_timestamp");
                timestampColumn = "binned_timestamp";
            } else if(p.equals("device_id")) {
                queryBuilder.append("device_id");
                deviceIdPresent = true;
            }
            else {
                queryBuilder.append(p);
            }

            if(i < (projectionSize - 1)) {
                queryBuilder.append(", ");
            }
        }

        if (timestampColumn == null) throw new IllegalArgumentException("Projection must include BINNED_TIMESTAMP or IDEALIZED_TIMESTAMP");
        if (!deviceIdPresent) throw new IllegalArgumentException("Projection must include DEVICE_ID");

        queryBuilder.append(" FROM ").append("device_samples");

        // The selection is appended without parentheses, so its placeholders count toward the
        // caller's selectionArgs in text order.
        if (selection != null)
            queryBuilder.append(" WHERE ").append(selection);

        queryBuilder.append(" GROUP BY ")
                .append("device_id")
                .append(", ")
                .append(timestampColumn);

        if (sortOrder != null)
            queryBuilder.append(" ORDER BY ").append(sortOrder);

        return queryBuilder;
    }


    /**
     * Builds one row per session_type_tag from activities: metric, active_time and duration
     * columns use the given aggregate, timestamps take MAX, count becomes COUNT(1), and other
     * names pass through. Example: {session_type_tag, calories, count} with SUM gives SELECT
     * session_type_tag, SUM(calories) calories, COUNT(1) count FROM activities GROUP BY
     * session_type_tag.
     */
    private StringBuilder buildSessionTypeQuery(String[] projection, CharSequence selection, 
            CharSequence sortOrder, CharSequence aggregateOperation) {

        if (projection == null) throw new IllegalArgumentException("Invalid projection");
        if (aggregateOperation == null) throw new IllegalArgumentException("Invalid projection");

        StringBuilder queryBuilder = new StringBuilder();

        queryBuilder.append("SELECT ");
        int projectionSize = projection.length;

        boolean sessionTypePresent = false;
        for(int i = 0; i < projectionSize; i++) {
            String p = projection[i];
            if(p.equals("fuel") || p.equals("calories")
                    || p.equals("steps") || p.equals("stars")
                    || p.equals("distance") || p.equals("active_time")
                    || p.equals("duration")) {
                queryBuilder.append(aggregateOperation).append("(").append(p).append(") ").append(p);
            } else if(p.equals("session_type_tag")) {
                queryBuilder.append(p);
                sessionTypePresent = true;
            } else if(p.equals("idealized_timestamp") || p.equals("gmt_timestamp")) {
                queryBuilder.append("MAX(").append(p).append(") ").append(p);
            }
            else if(p.equals("count")) {
                queryBuilder.append("COUNT(1) ").append(p);
            }
            else
                queryBuilder.append(p);

            if(i < (projectionSize - 1)) {
                queryBuilder.append(", ");
            }
        }

        // Without the tag column the grouped rows could not be told apart, so the projection is
        // rejected.
        if (!sessionTypePresent) throw new IllegalArgumentException("Projection must include SESSION_TYPE_TAG");

        queryBuilder.append(" FROM ").append("activities");

        if (selection != null)
            queryBuilder.append(" WHERE ").append(selection);

        queryBuilder.append(" GROUP BY ").append("session_type_tag");

        if (sortOrder != null)
            queryBuilder.append(" ORDER BY ").append(sortOrder);

        return queryBuilder;
    }

    /**
     * Path segment 1 is the bin width and segments 2 and 3 the start and end, all in milliseconds,
     * passed straight to queryAggregateSamples.
     */
    private Cursor queryAggregateDay(SQLiteDatabase db, Uri uri, String[] projection) {

        long start_time = FuelContract.parseSegment2AsLong(uri);
        long end_time = FuelContract.parseSegment3AsLong(uri);
        long interval = FuelContract.parseSegment1AsLong(uri);
        Cursor cursor = queryAggregateSamples(db, start_time, end_time, projection, interval);

        cursor.setNotificationUri(contentResolver, FuelContract.activitySamplesUri);

        return cursor;
    }

    /**
     * Start is midnight UTC of the given date, with normalize rolling out-of-range fields over and
     * returning the millis; end comes from TimeUtils.setToEndOfDay on the same Time. aggregates is
     * the bin width in milliseconds.
     */
    private Cursor queryDailyAggregate(SQLiteDatabase db, int year, int month, int day,
                                       String[] projection, long aggregates) {

        Time time = new Time(Time.TIMEZONE_UTC);
        time.set(0,0,0, day, month, year);
        long start_time = time.normalize(false);
        TimeUtils.setToEndOfDay(time);
        long end_time = time.toMillis(false);
        return queryAggregateSamples(db, start_time, end_time, projection, aggregates);
    }

    /**
     * The given day is normalized first, then moved to the week start and end by TimeUtils; both
     * bounds are read from the same Time.
     */
    private Cursor queryWeeklyAggregate(SQLiteDatabase db, int year, int month, int day,
                                        String[] projection, long aggregates) {

        Time time = new Time(Time.TIMEZONE_UTC);
        time.set(0, 0, 0, day, month, year);
        time.normalize(false);

        TimeUtils.startOfWeek(time);
        long start_time = time.toMillis(false);

        TimeUtils.endOfWeek(time);
        long end_time = time.toMillis(false);

        return queryAggregateSamples(db, start_time, end_time, projection, aggregates);
    }

    /**
     * Runs from midnight UTC on day 1 of the month to the instant TimeUtils.endOfMonth sets.
     */
    private Cursor queryMonthlyAggregate(SQLiteDatabase db, int year, int month, String[] projection, long aggregates) {
        Time time = new Time(Time.TIMEZONE_UTC);
        time.set(0, 0, 0, 1, month, year);
        long start_time = time.normalize(false);
        TimeUtils.endOfMonth(time);
        long end_time = time.toMillis(false);

        return queryAggregateSamples(db,
                start_time,
                end_time,
                projection,
                aggregates);
    }

    /**
     * Merges device and activity samples for [startTime, endTime] and, unless bins is one minute,
     * regroups them into bins of that width aligned to startTime. A full outer join on
     * idealized_timestamp is built from two LEFT JOINs and a UNION: device rows come from
     * buildBinnedMaxQuery, excluding sync_status 3, and each metric takes the larger of the device
     * and activity value, a missing side counting as 0.
     */
    private Cursor queryAggregateSamples(SQLiteDatabase db,
                                         long startTime,
                                         long endTime,
                                         String[] projection,
                                         long bins) {

        StringBuilder intermediate_a = new StringBuilder();
        StringBuilder intermediate_b = new StringBuilder();

        intermediate_a.append("SELECT ");

        int projectionSize = projection.length;
        // Only metric columns and idealized_timestamp are accepted here, and the builders allow
        // one timestamp column, so idealized_timestamp appears exactly once; the placeholder
        // counts below depend on that.
        for (int i = 0; i < projectionSize; i++) {
            String p = projection[i];
            if (p.equals("fuel") || p.equals("calories")
                    || p.equals("steps") || p.equals("stars")
                    || p.equals("distance")) {

                intermediate_a.append("MAX(IFNULL(d.")
                        .append(p).append(", 0), IFNULL(a.")
                        .append(p).append(", 0)) ")
                        .append(p);

            } else if (p.equals("idealized_timestamp")) {

                // Across the union one side of the join is null; MAX picks the non-null timestamp.
                intermediate_a.append("MAX(")
                        .append("IFNULL(d.").append(p).append(", 0), ")
                        .append("IFNULL(a.").append("idealized_timestamp").append(", 0)) ")
                        .append("idealized_timestamp");

            } else {
                throw new IllegalArgumentException("Invalid projection: " + p);
            }

            if (i < (projectionSize - 1)) {
                intermediate_a.append(", ");
            }
        }

        // Bounds the device side by the same inclusive range and leaves out samples with
        // sync_status 3.
        StringBuilder device_selection = new StringBuilder();
        device_selection.append("idealized_timestamp")
                .append(" BETWEEN ? AND ? ")
                .append("AND ")
                .append("sync_status")
                .append(" != ")
                .append(3);

        StringBuilder unsynced_device_query = buildBinnedMaxQuery(projection, device_selection, null);
        // For a timestamp present in both sources both halves produce the same row, and UNION,
        // unlike UNION ALL, keeps only one copy. The first half bounds device rows inside its
        // subquery; the second half bounds activity rows in its WHERE.
        intermediate_b.append(intermediate_a)
                .append(" FROM (")
                .append(unsynced_device_query)
                .append(") d LEFT JOIN (")
                .append("activity_samples")
                .append(") a ")
                .append(" ON ")
                .append(" a.").append("idealized_timestamp")
                .append(" = ")
                .append("d.").append("idealized_timestamp")
                .append(" UNION ")
                .append(intermediate_a)
                .append(" FROM (")
                .append("activity_samples")
                .append(") a LEFT JOIN (")
                .append(unsynced_device_query)
                .append(") d ")
                .append(" ON ")
                .append(" d.").append("idealized_timestamp")
                .append(" = ")
                .append("a.").append("idealized_timestamp")
                .append(" WHERE ")
                .append("a.").append("idealized_timestamp")
                .append(" BETWEEN ? AND ? ");

        String dateStep = Long.toString(bins);
        String dayStart = Long.toString(startTime);
        String dayEnd = Long.toString(endTime);

        StringBuilder daily_aggregate = new StringBuilder();
        String[] select_args;

        //aggregate the samples into bins.
        if (bins != DateUtils.MINUTE_IN_MILLIS) {
            // Each merged row maps to the bin start (((t - start) / bins) * bins) + start,
            // whole-number division dropping the remainder. Example: start 86,400,000, one-hour
            // bins of 3,600,000 and a sample at 91,800,000 give 5,400,000 / 3,600,000 = 1, so the
            // row is summed into the bin at 90,000,000.
            daily_aggregate.append("SELECT ");
            for (int i = 0; i < projectionSize; i++) {
                String c = projection[i];
                if (c.equals("fuel") || c.equals("calories")
                        || c.equals("steps") || c.equals("stars")
                        || c.equals("distance")) {

                    daily_aggregate.append("SUM(")
                            .append(c)
                            .append(") ")
                            .append(c);

                } else if (c.equals("idealized_timestamp")) {

                    //                     (( ( sample time - start time )         /  bin size      ) * bin size ) + start time
                    daily_aggregate.append("(((idealized_timestamp - ?) / ?) * ?) + ? ")
                            .append("idealized_timestamp");
                } else {
                    throw new IllegalArgumentException("Invalid projection: " + c);
                }

                if (i < (projectionSize - 1)) {
                    daily_aggregate.append(", ");
                }
            }

            daily_aggregate.append(" FROM ")
                    .append("(")
                    .append(intermediate_b)
                    .append(") s")
                    .append(" GROUP BY ")
                    .append("(((idealized_timestamp - ?) / ?) * ?) + ? ")
                    .append(" ORDER BY ")
                    .append("idealized_timestamp");

            // Placeholders in text order: four in the select expression, two in the first half's
            // device subquery, two in the second half's device subquery, two in its WHERE, then
            // four in GROUP BY, fourteen in all; moving any clause means reordering this array.
            select_args = new String[]{
                    dayStart, dateStep, dateStep, dayStart,
                    dayStart, dayEnd,
                    dayStart, dayEnd,
                    dayStart, dayEnd,
                    dayStart, dateStep, dateStep, dayStart
            };
        } else {
            // At one-minute width the merged rows are already per minute, so only the six range
            // placeholders remain.
            daily_aggregate.append(intermediate_b)
                    .append(" ORDER BY ")
                    .append("idealized_timestamp");
            select_args = new String[]{
                    dayStart, dayEnd,
                    dayStart, dayEnd,
                    dayStart, dayEnd
            };
        }


        StringBuilder arg_b = new StringBuilder();
        for (String s : select_args)
            arg_b.append(s).append(", ");
        // Logs each argument followed by a comma and space, including after the last one.
        Logger.debug(TAG, "Args: [" + arg_b.toString() + "]");
        Logger.debug(TAG, "Running aggregate query: " + daily_aggregate.toString());
        return db.rawQuery(daily_aggregate.toString(), select_args);
    }

}
