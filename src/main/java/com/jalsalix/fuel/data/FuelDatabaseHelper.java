/*
 * Builds and migrates the SQLite schema for fuel data: devices, activities, per-device and
 * per-activity samples, session types and groups, goal changes, supergoals and sync statistics.
 * The Android open-helper framework calls onConfigure on every open, onCreate once for a new file,
 * and onUpgrade when the stored version is lower than the one passed to the constructor. onCreate
 * writes the latest schema in one pass. onUpgrade runs every step whose version threshold is above
 * the old version, in ascending order. Most tables declare UNIQUE ... ON CONFLICT IGNORE, so a
 * second insert with the same key is dropped without error.
 */
package com.jalsalix.fuel.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import galralio.Logger;

/**
 * The version given to the constructor decides whether onCreate or onUpgrade runs. Any schema
 * change therefore needs a matching block in both methods.
 */
public class FuelDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = FuelDatabaseHelper.class.getSimpleName();

    /**
     * Nothing is opened here; the file is created or migrated on the first getWritableDatabase or
     * getReadableDatabase call. A null name gives an in-memory database.
     */
    public FuelDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debug(TAG, "Creating fuel tables");

        // Only serial_number carries ON CONFLICT IGNORE, so a second device with the same serial
        // number is silently not inserted. A duplicate uuid uses the default conflict rule and
        // fails with a constraint error instead. NULLs never collide under UNIQUE, so many devices
        // may lack a serial number or uuid.
        db.execSQL("CREATE TABLE devices"
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "firmware_version TEXT, "
                + "hardware_version TEXT, "
                + "software_version TEXT, "
                + "last_sample_offset INTEGER NOT NULL DEFAULT 0, "
                + "model TEXT, "
                + "manufacturer_name TEXT, "
                + "name TEXT, "
                + "serial_number TEXT,"
                + "type TEXT,"
                + "uuid TEXT UNIQUE,"
                + "din TEXT,"
                + "update_date INTEGER, "
                + "visible BOOLEAN NOT NULL DEFAULT FALSE, "
                + "last_sync_idealized_millis INTEGER NOT NULL DEFAULT 0,"
                + "last_sync_elapsed_realtime INTEGER NOT NULL DEFAULT 0, "
                + "dirty BOOLEAN NOT NULL DEFAULT FALSE, "
                + "last_sync_status INTEGER NOT NULL DEFAULT 0, "
                + "CONSTRAINT serial_number_unique"
                + " UNIQUE (serial_number) ON CONFLICT IGNORE);");

        // Both msp_uuid and band_uuid are unique with IGNORE, so an activity arriving again from
        // either source with a known uuid adds no row. device_id has no REFERENCES clause, so,
        // unlike device_samples, activities are not checked against devices.
        db.execSQL("CREATE TABLE activities"
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                +       "gmt_timestamp INTEGER, "
                +       "idealized_timestamp INTEGER NOT NULL, "
                +       "msp_uuid TEXT UNIQUE, "
                +       "band_uuid TEXT UNIQUE, "
                +       "device_id INTEGER, "
                +       "type INTEGER NOT NULL, "
                +       "session_type_tag TEXT, "
                +       "timezone_offset INTEGER NOT NULL DEFAULT 0, "
                +       "dst_offset INTEGER NOT NULL DEFAULT 0, "
                +       "calibrated BOOLEAN NOT NULL DEFAULT 0, "
                +       "deleted BOOLEAN NOT NULL DEFAULT 0, "
                +       "fuel INTEGER NOT NULL DEFAULT 0, "
                +       "calories INTEGER NOT NULL DEFAULT 0, "
                +       "steps INTEGER NOT NULL DEFAULT 0, "
                +       "stars INTEGER NOT NULL DEFAULT 0, "
                +       "distance REAL NOT NULL DEFAULT 0, "
                +       "active_time INTEGER NOT NULL DEFAULT 0, "
                +       "fuel_rate REAL NOT NULL DEFAULT 0, "
                +       "has_gps BOOLEAN NOT NULL DEFAULT FALSE, "
                +       "has_heart_rate BOOLEAN NOT NULL DEFAULT FALSE, "
                +       "duration INTEGER NOT NULL DEFAULT 0, "
                +       "goal INTEGER NOT NULL DEFAULT 0, "
                +       "dirty BOOLEAN NOT NULL DEFAULT FALSE, "
                +       "session_intensity TEXT, "
                +       "original_fuel INTEGER NOT NULL DEFAULT 0, "
                + "CONSTRAINT activity_msp_uuid_unique UNIQUE (msp_uuid)"
                +              " ON CONFLICT IGNORE, "
                + "CONSTRAINT activity_band_uuid_unique UNIQUE (band_uuid)"
                +              " ON CONFLICT IGNORE);");

        // device_id references devices(_id) and onConfigure turns foreign keys on. A sample for an
        // unknown device fails, and a device that still has samples cannot be deleted. The key
        // (gmt_timestamp, device_id, envelope_offset) with IGNORE keeps the first copy of a
        // re-sent sample. Here distance is INTEGER, while activities uses REAL.
        db.execSQL("CREATE TABLE device_samples"
                +   " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                +          "gmt_timestamp INTEGER NOT NULL, "
                +          "device_id INTEGER NOT NULL REFERENCES "
                +          "devices(_id), "
                +          "fuel INTEGER NOT NULL DEFAULT 0, "
                +          "calories INTEGER NOT NULL DEFAULT 0, "
                +          "steps INTEGER NOT NULL DEFAULT 0, "
                +          "stars INTEGER NOT NULL DEFAULT 0, "
                +          "distance INTEGER NOT NULL DEFAULT 0, "
                +          "timezone_offset INTEGER NOT NULL DEFAULT 0, "
                +          "dst_offset INTEGER NOT NULL DEFAULT 0, "
                +          "idealized_timestamp INTEGER NOT NULL DEFAULT 0, "
                +          "binned_timestamp INTEGER NOT NULL DEFAULT 0, "
                +          "source INTEGER NOT NULL DEFAULT 0, "
                +          "envelope_offset INTEGER NOT NULL DEFAULT 0, "
                +          "sync_status INTEGER NOT NULL DEFAULT 0, "
                + "CONSTRAINT device_envelope_timestamp_unique"
                +      " UNIQUE (gmt_timestamp, "
                +      "device_id, "
                +      "envelope_offset)"
                +      " ON CONFLICT IGNORE);");


        db.execSQL(
                "CREATE INDEX index_idealized_timestamp ON device_samples"
                        + " (idealized_timestamp COLLATE BINARY ASC); ");


        db.execSQL(
                "CREATE INDEX index_binned_timestamp ON device_samples"
                        + " (binned_timestamp COLLATE BINARY ASC); ");

        // onUpgrade creates this same index for databases older than version 5, so its name and
        // definition must stay identical in both places.
        db.execSQL(
                "CREATE INDEX index_sync_status ON device_samples"
                        + " (sync_status COLLATE BINARY DESC); ");

        // Unlike the other tables this uses ON CONFLICT REPLACE. A second sample for the same
        // activity and idealized_timestamp deletes the old row and inserts the new one, which gets
        // a fresh _id. resolution defaults to 1440 when not supplied.
        db.execSQL(
                "CREATE TABLE activity_samples"
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        +        "activity_id INTEGER NOT NULL REFERENCES "
                        +        "activities(_id), "
                        +        "idealized_timestamp INTEGER NOT NULL, "
                        +        "fuel INTEGER NOT NULL DEFAULT 0, "
                        +        "calories INTEGER NOT NULL DEFAULT 0, "
                        +        "steps INTEGER NOT NULL DEFAULT 0, "
                        +        "stars INTEGER NOT NULL DEFAULT 0, "
                        +        "distance REAL NOT NULL DEFAULT 0, "
                        +        "resolution INTEGER NOT NULL DEFAULT 1440, "
                        +"CONSTRAINT activity_sample_timestamp_unique"
                        +" UNIQUE (idealized_timestamp, activity_id)"
                        + " ON CONFLICT REPLACE);");

        // group_id may name session_groups before that table exists, because SQLite checks foreign
        // keys when rows are written, not at CREATE TABLE. custom_name is unique
        // case-insensitively, so "Run" and "run" collide.
        db.execSQL("CREATE TABLE session_types"
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "custom_name TEXT UNIQUE COLLATE NOCASE, "
                + "localization_id TEXT, "
                + "core BOOLEAN NOT NULL DEFAULT FALSE, "
                + "group_id INTEGER REFERENCES session_groups(_id), "
                + "CONSTRAINT session_types_custom_name_unique"
                +     " UNIQUE (custom_name)"
                +     " ON CONFLICT IGNORE);");

        // Session types reference session groups; create the groups table, then seed the default data.
        db.execSQL("CREATE TABLE session_groups"
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT NOT NULL UNIQUE COLLATE NOCASE,"
                + "low INTEGER NOT NULL,"
                + "medium INTEGER NOT NULL,"
                + "high INTEGER NOT NULL" + ");" );

        // The seeder runs after both session tables exist. onUpgrade never calls it, so only
        // databases built by onCreate are seeded here.
        SessionTypeSeeder.seed(db);

        // The goal_changes table records the goal set for each date.
        db.execSQL("CREATE TABLE goal_changes"
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "date INTEGER NOT NULL, "
                + "old_goal INTEGER NOT NULL DEFAULT 0, "
                + "new_goal INTEGER NOT NULL DEFAULT 0, "
                + "sync_status INTEGER NOT NULL DEFAULT 0, "
                + "CONSTRAINT goal_changes_timestamp_unique"
                + " UNIQUE (date)"
                + " ON CONFLICT IGNORE);");

        // The supergoals table records, per date, the supergoal level achieved and viewed.
        db.execSQL("CREATE TABLE supergoals"
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "achieved INTEGER NOT NULL DEFAULT -1, "
                + "viewed INTEGER NOT NULL DEFAULT -1, "
                + "date INTEGER NOT NULL, "
                + "CONSTRAINT supergoal_timestamp_unique"
                + " UNIQUE (date)"
                + " ON CONFLICT IGNORE);");

        // One row per account, authority and start time. The end time is the only nullable time
        // column. onUpgrade creates the same table for versions below 3, and the two definitions
        // must be kept in step.
        db.execSQL("CREATE TABLE sync_stats"
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "account_name TEXT NOT NULL, "
                + "sync_authority_id INTEGER NOT NULL, "
                + "sync_start_utc_millis INTEGER NOT NULL, "
                + "sync_end_utc_millis INTEGER, "
                + "sync_status INTEGER NOT NULL DEFAULT 0, "
                + "CONSTRAINT sync_stats_timestamp_unique"
                +" UNIQUE (account_name, sync_authority_id, sync_start_utc_millis)"
                + " ON CONFLICT IGNORE);");
    }

    /**
     * Runs before onCreate, onUpgrade and onOpen each time a connection is opened.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Write-ahead logging lets readers continue while a write is in progress.
        db.enableWriteAheadLogging();
        // SQLite keeps the foreign-key setting per connection and leaves it off by default. It has
        // to be set on every open, which is why it lives here rather than in onCreate.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each block checks the old version alone, so a database at version 2 passes through every
        // block. For example, oldVersion 5 runs only the <6, <7 and <8 blocks, adding
        // last_sync_status, session_intensity, original_fuel, din and update_date.
        if (oldVersion < 3) {
               db.execSQL("CREATE TABLE sync_stats"
                       +" (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                       + "account_name TEXT NOT NULL, "
                       + "sync_authority_id INTEGER NOT NULL, "
                       + "sync_start_utc_millis INTEGER NOT NULL, "
                       + "sync_end_utc_millis INTEGER, "
                       + "sync_status INTEGER NOT NULL DEFAULT 0, "
                       + "CONSTRAINT sync_stats_timestamp_unique"
                       + " UNIQUE (account_name, "
                       + "sync_authority_id, "
                       + "sync_start_utc_millis)"
                       + " ON CONFLICT IGNORE);");
        }
        if (oldVersion < 4) {
                 //Changed Supergoals and goal changes tables
                try {
                     // The drop and recreate steps share one transaction, so an SQLException rolls
                     // back all four statements. The old tables then remain, and the error is only
                     // logged. On success every existing supergoal and goal-change row is
                     // discarded.
                     db.beginTransaction();
                     db.execSQL("DROP TABLE supergoals");
                     db.execSQL("CREATE TABLE supergoals"
                             + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                             "achieved INTEGER NOT NULL DEFAULT -1, "
                             + "viewed INTEGER NOT NULL DEFAULT -1, "
                             + "date INTEGER NOT NULL, "
                             + "CONSTRAINT supergoal_timestamp_unique"
                             + " UNIQUE (date)"
                             + " ON CONFLICT IGNORE);");
                     db.execSQL("DROP TABLE goal_changes");
                     db.execSQL("CREATE TABLE goal_changes"
                             + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                             "date INTEGER NOT NULL, "
                             + "old_goal INTEGER NOT NULL DEFAULT 0, "
                             + "new_goal INTEGER NOT NULL DEFAULT 0, "
                             + "sync_status INTEGER NOT NULL DEFAULT 0, "
                             + "CONSTRAINT goal_changes_timestamp_unique"
                             + " UNIQUE (date)"
                             + " ON CONFLICT IGNORE);");
                   // Without this mark, endTransaction in the finally block rolls back instead of
                   // committing.
                   db.setTransactionSuccessful();
                } catch (SQLException e) {
                    Logger.error(TAG, "SQLException upgrading to db version 4");
                } finally {
                    db.endTransaction();
                }
        }
        if (oldVersion < 5) {
                //Add Device Sample IDX
                db.execSQL(
                        "CREATE INDEX index_sync_status ON device_samples"
                                + " (sync_status COLLATE BINARY DESC); ");
        }
        if (oldVersion < 6) {
                // SQLite requires a non-null default when adding a NOT NULL column. Existing
                // devices read 0.
                db.execSQL("ALTER TABLE devices ADD COLUMN last_sync_status INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVersion < 7) {
                // Add Activity original fuel, intensity
                db.execSQL("ALTER TABLE activities ADD COLUMN session_intensity TEXT;");
                db.execSQL("ALTER TABLE activities ADD COLUMN original_fuel INTEGER NOT NULL DEFAULT 0;");
        }
        if (oldVersion < 8) {
                // Both columns are nullable, so existing device rows read null.
                db.execSQL("ALTER TABLE devices ADD COLUMN din TEXT;");
                db.execSQL("ALTER TABLE devices ADD COLUMN update_date INTEGER;");
        }
    }

    /**
     * The inherited implementation throws SQLiteException. Opening a file whose stored version is
     * newer than the requested one therefore fails.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }
}
