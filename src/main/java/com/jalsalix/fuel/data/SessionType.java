/*
 * Describes activity session types. A static table maps each localization id to an Android string
 * resource, which gives localized display names and a reverse lookup from display text back to the
 * id. Instances hold a localization id, a core flag and an optional group id, and toContentValues
 * turns these into row values for the session types URI. The reverse map is built lazily from the
 * table, so it depends on the static block having filled the table first.
 */
package com.jalsalix.fuel.data;

import android.content.ContentValues;
import android.content.res.Resources;
import android.net.Uri;

import com.jalsalix.fb.R;

import java.util.HashMap;
import java.util.Map;

public class SessionType {

    /**
     * Keyed by localization id, the same string written to the localization_id column; each value
     * is the string resource used for display.
     */
    private static final HashMap<String, Integer> allResources = new HashMap<String, Integer>();
    /**
     * Reverse map from localized text to localization id; the static block leaves it empty and the
     * first getKeyForLocalizedName call fills it.
     */
    private static final HashMap<String, String> allLocalized;

    static {
        // Lookups are exact HashMap matches, so an id must be spelled exactly as a key here,
        // including case and underscores.
        allResources.put("badminton", R.string.session_type_badminton);
        allResources.put("baseball", R.string.session_type_baseball);
        allResources.put("basketball", R.string.session_type_basketball);
        allResources.put("beach_volleyball", R.string.session_type_beach_volleyball);
        allResources.put("bicycling", R.string.session_type_bicycling);
        allResources.put("biking", R.string.session_type_biking);
        allResources.put("bootcamp", R.string.session_type_bootcamp);
        allResources.put("bowling", R.string.session_type_bowling);
        allResources.put("boxing", R.string.session_type_boxing);
        allResources.put("calisthenics", R.string.session_type_calisthenics);
        allResources.put("circuit_training", R.string.session_type_circuit_training);
        allResources.put("cleaning", R.string.session_type_cleaning);
        allResources.put("clubbing", R.string.session_type_clubbing);
        allResources.put("cooking", R.string.session_type_cooking);
        allResources.put("cricket", R.string.session_type_cricket);
        allResources.put("cross_country", R.string.session_type_cross_country);
        allResources.put("cross_training", R.string.session_type_cross_training);
        allResources.put("curling", R.string.session_type_curling);
        allResources.put("cycling", R.string.session_type_cycling);
        allResources.put("cyclocross", R.string.session_type_cyclocross);
        allResources.put("dancing", R.string.session_type_dancing);
        allResources.put("djing", R.string.session_type_djing);
        allResources.put("dodgeball", R.string.session_type_dodgeball);
        allResources.put("dog_walking", R.string.session_type_dog_walking);
        allResources.put("drumming", R.string.session_type_drumming);
        allResources.put("elliptical", R.string.session_type_elliptical);
        allResources.put("fencing", R.string.session_type_fencing);
        allResources.put("field_hockey", R.string.session_type_field_hockey);
        allResources.put("fishing", R.string.session_type_fishing);
        allResources.put("flag_football", R.string.session_type_flag_football);
        allResources.put("flying_a_kite", R.string.session_type_flying_a_kite);
        allResources.put("fly_fishing", R.string.session_type_fly_fishing);
        allResources.put("football", R.string.session_type_football);
        allResources.put("gaming", R.string.session_type_gaming);
        allResources.put("golf", R.string.session_type_golf);
        allResources.put("gym", R.string.session_type_gym);
        allResources.put("gymnastics", R.string.session_type_gymnastics);
        allResources.put("gym_activities", R.string.session_type_gym_activities);
        allResources.put("gym_equipment", R.string.session_type_gym_equipment);
        allResources.put("handball", R.string.session_type_handball);
        allResources.put("hatha_yoga", R.string.session_type_hatha_yoga);
        allResources.put("hiit", R.string.session_type_hiit);
        allResources.put("hiking", R.string.session_type_hiking);
        allResources.put("horseback_riding", R.string.session_type_horseback_riding);
        allResources.put("hot_yoga", R.string.session_type_hot_yoga);
        allResources.put("ice_climbing", R.string.session_type_ice_climbing);
        allResources.put("ice_hockey", R.string.session_type_ice_hockey);
        allResources.put("ice_skating", R.string.session_type_ice_skating);
        allResources.put("indoor_cycling", R.string.session_type_indoor_cycling);
        allResources.put("ironing", R.string.session_type_ironing);
        allResources.put("jogging", R.string.session_type_jogging);
        allResources.put("jumping_jacks", R.string.session_type_jumping_jacks);
        allResources.put("jumping_rope", R.string.session_type_jumping_rope);
        allResources.put("karate", R.string.session_type_karate);
        allResources.put("kayaking", R.string.session_type_kayaking);
        allResources.put("kickball", R.string.session_type_kickball);
        allResources.put("kickboxing", R.string.session_type_kickboxing);
        allResources.put("martial_arts", R.string.session_type_martial_arts);
        allResources.put("mini_golf", R.string.session_type_mini_golf);
        allResources.put("mixed_martial_arts", R.string.session_type_mixed_martial_arts);
        allResources.put("mountain_biking", R.string.session_type_mountain_biking);
        allResources.put("mowing", R.string.session_type_mowing);
        allResources.put("nike_kinect_training", R.string.session_type_nike_kinect_training);
        allResources.put("nike_training", R.string.session_type_nike_training);
        allResources.put("paddleball", R.string.session_type_paddleball);
        allResources.put("paintball", R.string.session_type_paintball);
        allResources.put("parkour", R.string.session_type_parkour);
        allResources.put("pilates", R.string.session_type_pilates);
        allResources.put("ping_pong", R.string.session_type_ping_pong);
        allResources.put("pool", R.string.session_type_pool);
        allResources.put("power_yoga", R.string.session_type_power_yoga);
        allResources.put("pull_ups", R.string.session_type_pull_ups);
        allResources.put("push_ups", R.string.session_type_push_ups);
        allResources.put("racquetball", R.string.session_type_racquetball);
        allResources.put("road_biking", R.string.session_type_road_biking);
        allResources.put("rock_climbing", R.string.session_type_rock_climbing);
        allResources.put("rollerblading", R.string.session_type_rollerblading);
        allResources.put("rollerskating", R.string.session_type_rollerskating);
        allResources.put("roller_hockey", R.string.session_type_roller_hockey);
        allResources.put("rugby", R.string.session_type_rugby);
        allResources.put("running", R.string.session_type_running);
        allResources.put("sailing", R.string.session_type_sailing);
        allResources.put("shopping", R.string.session_type_shopping);
        allResources.put("shoveling", R.string.session_type_shoveling);
        allResources.put("shuffleboard", R.string.session_type_shuffleboard);
        allResources.put("skateboarding", R.string.session_type_skateboarding);
        allResources.put("skiing", R.string.session_type_skiing);
        allResources.put("sleeping", R.string.session_type_sleeping);
        allResources.put("snowboarding", R.string.session_type_snowboarding);
        allResources.put("soccer", R.string.session_type_soccer);
        allResources.put("softball", R.string.session_type_softball);
        allResources.put("spinning", R.string.session_type_spinning);
        allResources.put("squash", R.string.session_type_squash);
        allResources.put("stair_climber", R.string.session_type_stair_climber);
        allResources.put("stationary_biking", R.string.session_type_stationary_biking);
        allResources.put("table_tennis", R.string.session_type_table_tennis);
        allResources.put("tennis", R.string.session_type_tennis);
        allResources.put("training", R.string.session_type_training);
        allResources.put("vinyasa_yoga", R.string.session_type_vinyasa_yoga);
        allResources.put("volleyball", R.string.session_type_volleyball);
        allResources.put("walking", R.string.session_type_walking);
        allResources.put("weight_lifting", R.string.session_type_weight_lifting);
        allResources.put("weight_training", R.string.session_type_weight_training);
        allResources.put("working", R.string.session_type_working);
        allResources.put("workout_class", R.string.session_type_workout_class);
        allResources.put("yin_yoga", R.string.session_type_yin_yoga);
        allResources.put("yoga", R.string.session_type_yoga);

        // Created after the table is filled so its initial capacity matches the entry count; it
        // stays empty here because building localized text needs a Resources instance.
        allLocalized = new HashMap<String, String>(allResources.size());
    }

    /**
     * Base URI for session type rows; getUriForId appends a row id to it.
     */
    public static final Uri SESSION_TYPES_URI =
            FuelUris.baseUri.buildUpon().appendPath("session_types").build();
    
    /**
     * Column list for session type queries; custom_name is read through it, but toContentValues
     * never writes that column.
     */
    public static final String[] PROJECTION =
            new String[]{
                "_id",
                "custom_name",
                "localization_id",
                "core",
                "group_id"
            };

    /* package */ final boolean core;
    /* package */ final long groupId;
    /* package */ final String localizationId;

    /**
     * Non-core and with no group.
     */
    SessionType(String localizationId) {
        this(localizationId, false);
    }

    /**
     * The group id of -1 makes toContentValues leave group_id out.
     */
    SessionType(String localizationId, boolean core) {
        // a negative group id means no group
        this(localizationId, core, -1L);
    }

    /**
     * Non-core member of the given group.
     */
    SessionType(String localizationId, long groupId) {
        this(localizationId, false, groupId);
    }

    /**
     * Every other constructor ends here; the fields are final, so an instance does not change
     * after this.
     */
    SessionType(String localizationId, boolean core, long groupId) {
        this.localizationId = localizationId;
        this.core = core;
        this.groupId = groupId;
    }

    /**
     * Row URI of the form SESSION_TYPES_URI/<id>.
     */
    public static Uri getUriForId(long id) {
        return SESSION_TYPES_URI.buildUpon().appendPath(Long.toString(id)).build();
    }

    /**
     * localization_id is always written. core is written only when true and group_id only when
     * non-negative, so a false flag or a group id of -1 leaves those columns out of the values.
     */
    ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("localization_id", localizationId);
        if (core) {
            values.put("core", core);
        }
        if (groupId >= 0) {
            values.put("group_id", groupId);
        }
        return values;
    }

    /**
     * Returns null for an id that is not in the table.
     */
    public static String getLocalizedName(Resources res, String localizationId) {
        return getLocalizedNameOrDefault(res, localizationId, null);
    }

    public static String getLocalizedNameOrDefault(
            Resources res, String localizationId, String defaultValue) {
        // An unknown or null id gives a null resource id and returns defaultValue without touching
        // res.
        Integer resourceId = allResources.get(localizationId);
        return (resourceId != null) ? res.getString(resourceId) : defaultValue;
    }

    /**
     * Returns the localization id whose display text equals localized, or null when none does. The
     * reverse map is filled only on the first call, from the res passed then, and later calls
     * reuse those strings even when they pass a different Resources object.
     */
    public static String getKeyForLocalizedName(Resources res, String localized) {
        if (allLocalized.isEmpty()) {
            for (Map.Entry<String, Integer> entry : allResources.entrySet()) {
                // If two ids share the same display text, the later one iterated overwrites the
                // earlier, so HashMap iteration order decides which id survives.
                allLocalized.put(res.getString(entry.getValue()), entry.getKey());
            }
        }

        return allLocalized.get(localized);
    }

}
