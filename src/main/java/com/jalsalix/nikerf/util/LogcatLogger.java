package com.jalsalix.nikerf.util;

import android.util.Log;

import java.util.HashMap;

/**
 * An implementation of {@link Logger} for Logcat logging. Zones and
 * tags can be given their own minimum log level through a white list.
 */
public class LogcatLogger extends Logger {
    
    /** List of log tags and log levels */
    protected HashMap<String, Integer> mTagWhiteList;

    /** Default constructor. */
    public LogcatLogger() {
        this.mTagWhiteList = new HashMap<String, Integer>();
    }

    /** Log added to Android Log. */
    @Override
    public void log(int level, String tag, String msg) {
        // Levels other than the five Android ones are dropped.
        switch (level) {
            case Log.VERBOSE:
                Log.v(tag, msg);
                break;
            case Log.DEBUG:
                Log.d(tag, msg);
                break;
            case Log.INFO:
                Log.i(tag, msg);
                break;
            case Log.WARN:
                Log.w(tag, msg);
                break;
            case Log.ERROR:
                Log.e(tag, msg);
                break;
            default:
                break;
        }                
    }
    
    /**
     * Returns true if the zone or the tag is in the white list with a level
     * at or below {@code level}. Otherwise the result of
     * {@link Logger#isLoggable(String, String, int)} is returned.
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean isLoggable(String zone, String tag, int level) {
        // Zone is tried first, then tag. Both share one map, so a name given to enableTag matches
        // as either.
        final Integer l = mTagWhiteList.get(zone);
        boolean zoneLoggable = false;
        // Android levels rise from VERBOSE to ERROR, so an entry of INFO lets INFO, WARN and ERROR
        // through.
        if (l != null && l.intValue() <= level) {
            zoneLoggable = true;
        } else {
            final Integer l2 = mTagWhiteList.get(tag);
            if (l2 != null && l2.intValue() <= level) {
                zoneLoggable = true;
            } else {
                // With no matching entry the base class decides.
                zoneLoggable = super.isLoggable(zone, tag, level);
            }
        }
        return zoneLoggable;
    }

    /** Empty the white list of tags. */
    public void clearTags() {
        mTagWhiteList.clear();
    }
    
    /**
     * Enable log tag. Messages for the given zone or tag are loggable
     * at {@code level} and above.
     *
     * @param zone the zone or tag to be added to the white list
     * @param level  the level to be set
     */
    public void enableTag(String zone, int level) {
        // A repeat call for the same name replaces its level.
        mTagWhiteList.put(zone, level);
    }
}
