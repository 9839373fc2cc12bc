/*
 * Populates the session_groups and session_types SQLite tables with fixed rows. Groups are
 * inserted first because insertOrThrow returns each new row id, and those ids are passed into the
 * SessionType entries that belong to a group. The types are then inserted one by one in array
 * order. Any failed insert throws SQLException and stops seeding partway, with earlier rows kept
 * unless the caller wraps the call in a transaction.
 */
package com.jalsalix.fuel.data;

import android.database.sqlite.SQLiteDatabase;

public class SessionTypeSeeder {
	/**
	 * Expects an open, writable database whose two tables already exist; calling it twice inserts
	 * the whole set again, or throws if a table rejects duplicates.
	 */
	public static void seed(SQLiteDatabase database) {
    	// Each group is built in memory first; nothing touches the database until the inserts
    	// below.
    	SessionGroup biking = new SessionGroup("biking", 25, 30, 43);
    	SessionGroup gymActivities = new SessionGroup("gymActivities", 13, 20, 30);
    	SessionGroup swimming = new SessionGroup("swimming", 13, 21, 35);
    	SessionGroup training = new SessionGroup("training", 13, 20, 30);
    	SessionGroup yoga = new SessionGroup("yoga", 7, 10, 15);

    	// Row ids are captured here because the SessionType constructors below take the group id;
    	// a failed insert throws rather than returning -1, so these ids are always real row ids.
    	long bikingId = database.insertOrThrow("session_groups", null, biking.toContentValues());
    	long gymActivitesId = database.insertOrThrow("session_groups", null, gymActivities.toContentValues());
    	// The swimming id is not kept, so no session type below links to the swimming group.
    	database.insertOrThrow("session_groups", null, swimming.toContentValues());
    	long trainingId = database.insertOrThrow("session_groups", null, training.toContentValues());
    	long yogaId = database.insertOrThrow("session_groups", null, yoga.toContentValues());

    	// Each entry gives a name and optionally a boolean flag and a group id; entries without an
    	// id use the name-only or name-and-boolean constructors. Several names, such as biking and
    	// cycling, share bikingId, so grouping is many-to-one.
    	SessionType[] sessionTypes = new SessionType[] {
    	    new SessionType("badminton"),
    	    new SessionType("baseball", true),
    	    new SessionType("basketball", true),
    	    new SessionType("beach_volleyball"),
    	    new SessionType("bicycling", bikingId),
    	    new SessionType("biking", bikingId),
    	    new SessionType("bootcamp", true, trainingId),
    	    new SessionType("bowling"),
    	    new SessionType("boxing"),
    	    new SessionType("calisthenics"),
    	    new SessionType("circuit_training", gymActivitesId),
    	    new SessionType("cleaning"),
    	    new SessionType("clubbing"),
    	    new SessionType("cooking"),
    	    new SessionType("cricket"),
    	    new SessionType("cross_country"),
    	    new SessionType("cross_training", true, trainingId),
    	    new SessionType("curling"),
    	    new SessionType("cycling", bikingId),
    	    new SessionType("cyclocross", bikingId),
    	    new SessionType("dancing"),
    	    new SessionType("djing"),
    	    new SessionType("dodgeball"),
    	    new SessionType("dog_walking"),
    	    new SessionType("drumming"),
    	    new SessionType("elliptical"),
    	    new SessionType("fencing"),
    	    new SessionType("field_hockey"),
    	    new SessionType("fishing"),
    	    new SessionType("flag_football"),
    	    new SessionType("flying_a_kite"),
    	    new SessionType("fly_fishing"),
    	    new SessionType("football", true),
    	    new SessionType("gaming"),
    	    new SessionType("golf", true),
    	    new SessionType("gym", gymActivitesId),
    	    new SessionType("gymnastics"),
    	    new SessionType("gym_activities", gymActivitesId),
    	    new SessionType("gym_equipment", gymActivitesId),
    	    new SessionType("handball"),
    	    new SessionType("hatha_yoga", yogaId),
    	    new SessionType("hiit", trainingId),
    	    new SessionType("hiking"),
    	    new SessionType("horseback_riding"),
    	    new SessionType("hot_yoga", yogaId),
    	    new SessionType("ice_climbing"),
    	    new SessionType("ice_hockey"),
    	    new SessionType("ice_skating"),
    	    new SessionType("indoor_cycling", bikingId),
    	    new SessionType("ironing"),
    	    new SessionType("jogging"),
    	    new SessionType("jumping_jacks"),
    	    new SessionType("jumping_rope"),
    	    new SessionType("karate"),
    	    new SessionType("kayaking"),
    	    new SessionType("kickball"),
    	    new SessionType("kickboxing"),
    	    new SessionType("martial_arts"),
    	    new SessionType("mini_golf"),
    	    new SessionType("mixed_martial_arts"),
    	    new SessionType("mountain_biking", bikingId),
    	    new SessionType("mowing"),
    	    new SessionType("nike_kinect_training"),
    	    new SessionType("nike_training", true),
    	    new SessionType("paddleball"),
    	    new SessionType("paintball"),
    	    new SessionType("parkour"),
    	    new SessionType("pilates", yogaId),
    	    new SessionType("ping_pong"),
    	    new SessionType("pool"),
    	    new SessionType("power_yoga", yogaId),
    	    new SessionType("pull_ups"),
    	    new SessionType("push_ups"),
    	    new SessionType("racquetball"),
    	    new SessionType("road_biking", bikingId),
    	    new SessionType("rock_climbing"),
    	    new SessionType("rollerblading"),
    	    new SessionType("rollerskating"),
    	    new SessionType("roller_hockey"),
    	    new SessionType("rugby"),
    	    new SessionType("running", true),
    	    new SessionType("sailing"),
    	    new SessionType("shopping"),
    	    new SessionType("shoveling"),
    	    new SessionType("shuffleboard"),
    	    new SessionType("skateboarding", true),
    	    new SessionType("skiing"),
    	    new SessionType("sleeping", true),
    	    new SessionType("snowboarding", true),
    	    new SessionType("soccer", true),
    	    new SessionType("softball"),
    	    new SessionType("spinning", bikingId),
    	    new SessionType("squash"),
    	    new SessionType("stair_climber", gymActivitesId),
    	    new SessionType("stationary_biking", bikingId),
    	    new SessionType("table_tennis"),
    	    new SessionType("tennis", true),
    	    new SessionType("training", true, trainingId),
    	    new SessionType("vinyasa_yoga", yogaId),
    	    new SessionType("volleyball"),
    	    new SessionType("walking", true),
    	    new SessionType("weight_lifting", gymActivitesId),
    	    new SessionType("weight_training", gymActivitesId),
    	    new SessionType("working"),
    	    new SessionType("workout_class", gymActivitesId),
    	    new SessionType("yin_yoga"),
    	    new SessionType("yoga",  yogaId)
    	};
		// Rows go in with one insert per entry, so a seed run outside a transaction commits each
		// insert separately.
		for(SessionType sessionType : sessionTypes) {
			database.insertOrThrow("session_types", null, sessionType.toContentValues());
		}
	}
}
