package com.jalsalix.nikerf.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * <p>A logging utility for logging messages on the Android platform. It provides
 * an API similar to the standard {@link android.util.Log} logger, but with
 * the addition of logging zones. A log zone is a string which
 * identifies an arbitrary section of the code.</p>
 *
 * <p>Whether a message is logged is decided by the {@link Logger} instance
 * provided to {@link #setLogger(Logger)}, based on the zone, tag and level.
 * Nothing is logged until a logger has been provided.</p>
 *
 * <ul>
 *   <li><b>logV</b> for {@link android.util.Log#VERBOSE}</li>
 *   <li><b>logD</b> for {@link android.util.Log#DEBUG}</li>
 *   <li><b>logI</b> for {@link android.util.Log#INFO}</li>
 *   <li><b>logW</b> for {@link android.util.Log#WARN}</li>
 *   <li><b>logE</b> for {@link android.util.Log#ERROR}</li>
 * </ul>
 *
 */
public class LogManager
{
    /**
     * The global switch starts on, yet level-based messages are dropped until setLogger provides a
     * logger.
     */
    private static boolean sLoggingEnabled = true;
	private static boolean sApiCallLoggingEnabled = false;
	private static boolean sSyncLoggingEnabled = false;

    private static Logger sLogger = null;
	/**
	 * <p>Provide Logger instance to initialize the LogManager.</p>
	 *
	 * @param logger logger instance
	 */
	public static void setLogger(Logger logger) {
		// Shared by the whole process. A later call replaces the logger, and null stops
		// level-based logging.
		sLogger = logger;
	}
	
    /**
     * <p>Provide global logging enable flag (DO NOT USE).</p>
     *
     * <p>Do not use this method unless you really know what you're doing.</p>
     *
     * @param enabled global logging on/off flag
     */
	public static void setLoggingEnable(boolean enabled) {
		// Checked only by isLoggable; enabled API-call and sync logging do not consult it.
		sLoggingEnabled = enabled;
	}
	
	
    /**
     * <p>Log an error message to the log manager.</p>
     *
     * @param zone the tag to be used to specify the logging context
     * @param tag the logcat tag
     * @param message the message to be logged
     */
    public static void logE(String zone, String tag, CharSequence message) {
        if (isLoggable(zone, tag, Log.ERROR)) {
			// Message text is "zone: message"; the tag goes to the logger unchanged.
			sLogger.log(Log.ERROR, tag, createLogMessage(zone, message).toString());
        }
    }

	/**
	 * <p>Log an error message to the log manager.</p>
	 *
	 * @param zone the tag to be used to specify the logging context
	 * @param tag the logcat tag
	 * @param message the message to be logged
     * @param exception to log the stacktrace
	 */
	public static void logE(String zone, String tag, CharSequence message, Exception exception) {
		if (isLoggable(zone, tag, Log.ERROR)) {
			sLogger.log(Log.ERROR, tag, createLogMessage(zone, message, exception).toString());
		}
	}
    /**
     * <p>Log a warning message to the log manager.</p>
     *
     * @param zone the tag to be used to specify the logging context
     * @param tag the logcat tag
     * @param message the message to be logged
     */
    public static void logW(String zone, String tag, CharSequence message) {
        if (isLoggable(zone, tag, Log.WARN)) {
			sLogger.log(Log.WARN, tag, createLogMessage(zone, message).toString());
        }
    }


    /**
     * <p>Log an informational message to the log manager.</p>
     *
     * @param zone the tag to be used to specify the logging context
     * @param tag the logcat tag
     * @param message the message to be logged
     */
    public static void logI(String zone, String tag, CharSequence message) {
        if (isLoggable(zone, tag, Log.INFO)) {
			sLogger.log(Log.INFO, tag, createLogMessage(zone, message).toString());
        }
    }

    /**
     * <p>Log a debug message to the log manager.</p>
     *
     * @param zone the tag to be used to specify the logging context
     * @param tag the logcat tag
     * @param message the message to be logged
     */
    public static void logD(String zone, String tag, CharSequence message) {
        if (isLoggable(zone, tag, Log.DEBUG)) {
			sLogger.log(Log.DEBUG, tag, createLogMessage(zone, message).toString());
        }
    }

    /**
     * <p>Log a verbose message to the log manager.</p>
     *
     * @param zone the tag to be used to specify the logging context
     * @param tag the logcat tag
     * @param message the message to be logged
     */
    public static void logV(String zone, String tag, CharSequence message) {
        if (isLoggable(zone, tag, Log.VERBOSE)) {
			sLogger.log(Log.VERBOSE, tag, createLogMessage(zone, message).toString());
        }
    }

	/**
	 * Turn on/off the logging of API calls.  When on, calls to {@link #logApiCall} are
	 * logged at INFO level; otherwise they are logged as debug messages.
	 * 
	 * @param enable on/off flag
	 */
	public static void enableApiCallLogging(boolean enable) {
		
		sApiCallLoggingEnabled = enable;
	}
	
	/**
	 * Get the internal flag that signals if API logging is turned on or off
	 * @return flag on/off setting
	 */
	public static boolean isApiCallLoggingEnabled() {
		
		return sApiCallLoggingEnabled;
	}
	
    /**
     * <p>Log an API call message to the log manager.</p>
     *
     * @param zone the tag to be used to specify the logging context
     * @param tag the logcat tag
     * @param message the message to be logged
     */
    public static void logApiCall(String zone, String tag, CharSequence message) {
		
    	// When enabled this bypasses isLoggable and the global switch, so setLogger must have been
    	// called first; otherwise sLogger is null here.
    	if (sApiCallLoggingEnabled) {
			sLogger.log(Log.INFO, tag, createLogMessage(zone, message).toString());
    	} else {
            // Otherwise the message goes through normal DEBUG filtering.
            logD(zone, tag, message);
    	}
    }

	/**
	 * Turn on/off the logging of the low level sync calls.  When on, calls to {@link #logSync}
	 * are logged at INFO level; otherwise they are logged as debug messages.
	 * 
	 * @param enable on/off flag
	 */
	public static void enableSyncLogging(boolean enable) {
		
		sSyncLoggingEnabled = enable;
	}
	
	/**
	 * Get the internal flag that signals if The low level sync logging is turned on or off
	 * @return flag on/off setting
	 */
	public static boolean isSyncLoggingEnabled() {
		
		return sSyncLoggingEnabled;
	}
	
    /**
     * <p>Log a sync message to the log manager.</p>
     *
     * @param zone the tag to be used to specify the logging context
     * @param tag the logcat tag
     * @param message the message to be logged
     */
    public static void logSync(String zone, String tag, CharSequence message) {
		
    	// Same rule as logApiCall: enabled sync logging writes at INFO without filtering and needs
    	// a logger already set.
    	if (sSyncLoggingEnabled) {
			sLogger.log(Log.INFO, tag, createLogMessage(zone, message).toString());
    	} else {
            logD(zone, tag, message);
    	}
    }
    
    /**
     * <p>Determine if logging is enabled.</p>
     *
     * <p>Returns true if logging is enabled, a logger has been provided and
     * that logger reports the zone, tag and level as loggable.</p>
     *
     * @param zone the zone to be checked against the level
     * @param tag    the tag to be checked against the levels
     * @param level  the level to be checked
     * @return true if the specified tag is loggable
     */
    public static boolean isLoggable(String zone, String tag, int level)
    {
        // Order matters: the null check comes before sLogger is dereferenced.
        return sLoggingEnabled && sLogger != null && sLogger.isLoggable(zone, tag, level);
    }

	/**
	 * Returns the full stack trace as text, so a warning can carry a call site without throwing.
	 */
	public static String getStackTrace(Throwable e)
	{
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        return result.toString();
	}

    /**
     * This class should not be instantiated.
     */
    private LogManager() {        
    }
    
    private static StringBuilder createLogMessage(String zone, CharSequence message) {
        return new StringBuilder(zone).append(": ").append(message);
    }

	private static StringBuilder createLogMessage(String zone, CharSequence message, Exception e) {
		// No separator is inserted, so the text reads "zone: messageEXCEPTION:" followed by the
		// trace.
		return createLogMessage(zone, message).append("EXCEPTION:").append(getStackTrace(e));
	}
}
