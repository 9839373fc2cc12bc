package com.jalsalix.nikerf.util;

import android.util.Log;

/**
 * Writes the messages that {@link LogManager} lets through. Subclasses say where they go.
 */
public abstract class Logger {

    public abstract void log(int level, String tag, String msg);

    /**
     * By default a message is loggable when Android's level for the tag allows it.
     */
    public boolean isLoggable(String zone, String tag, int level) {
        return Log.isLoggable(tag, level);
    }
}
