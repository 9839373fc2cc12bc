/*
 * Reads and writes band user settings by sending "Cmd_Settings_Get" or "Cmd_Settings_Set"
 * requests, which carry a setting key in a BundleData. Each public getter or setter passes through
 * a typed private helper that also decides whether the cache-aware send paths are used. Results
 * arrive asynchronously through listeners. Goal operations chain "Cmd_RTC" and settings calls in
 * nested listeners, where each step starts only after the previous one reports 0 and any other
 * code goes straight to the caller. After authentication, and after each successful offset write,
 * the link's coder receives the band's time zone and DST offsets.
 */
package com.jalsalix.nikerf.services.impl;

import android.text.format.Time;

import com.jalsalix.nikerf.CommunicationStateListener;
import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.NikeRequest;
import com.jalsalix.nikerf.data.Authentication;
import com.jalsalix.nikerf.data.BundleData;
import com.jalsalix.nikerf.data.IntegerKeyValuePair;
import com.jalsalix.nikerf.data.RTC;
import com.jalsalix.nikerf.data.listener.BooleanListener;
import com.jalsalix.nikerf.data.listener.BundleDataSignalListener;
import com.jalsalix.nikerf.data.listener.BundleDataWrapperListener;
import com.jalsalix.nikerf.data.listener.ByteArrayListener;
import com.jalsalix.nikerf.data.listener.DateListener;
import com.jalsalix.nikerf.data.listener.GenderListener;
import com.jalsalix.nikerf.data.listener.HandednessListener;
import com.jalsalix.nikerf.data.listener.IntegerListener;
import com.jalsalix.nikerf.data.listener.RtcListener;
import com.jalsalix.nikerf.data.listener.StringListener;
import com.jalsalix.nikerf.link.AuthenticatedLogicalLink;
import com.jalsalix.nikerf.link.NikeLogicalLink;
import com.jalsalix.nikerf.services.NikeService;
import com.jalsalix.nikerf.services.base.UserProfileService;
import com.jalsalix.nikerf.util.LogManager;

import java.io.Serializable;
import java.util.Calendar;

public class UserSettingsService extends UserProfileService {
	private static final String TAG = "UserSettingsService";
	private static final String ZONE = "Service";	

    public UserSettingsService(NikeLogicalLink link) {
        super(link);
    }
    
    /**
     * Offsets are refreshed only when authentication both succeeded and reached AUTHENTICATED.
     * This method returns false in every case.
     */
    @Override
    public boolean onReceive(int result, Authentication key) {
        if (result == 0 &&
        		key.authenticationStatus == AuthenticatedLogicalLink.AuthenticationStatus.AUTHENTICATED) {
            updateTimeOffsets();
        }
        return false;
    }
    
    /**
     * Sends two separate uncached reads without waiting between them. Each success copies the
     * band's value into the coder, and a failed read leaves that coder value as it was.
     */
    private void updateTimeOffsets() {
    	IntegerListener listener = new IntegerListener() {
    		@Override public boolean onReceive(int result, IntegerKeyValuePair value) {
    			if (result == 0) {
    				mLink.getCoder().setTimeZoneSecondsWestOfGmt(value.value.intValue());
    			}
    			return true;
    		}    		
    	};
    	getTimeZoneOffset(listener);
    	// Reassigning the local variable does not affect the first request, which already holds
    	// the first listener object.
    	listener = new IntegerListener() {
    		@Override public boolean onReceive(int result, IntegerKeyValuePair value) {
    			if (result == 0) {
    				mLink.getCoder().setDstMinutes(value.value.intValue());
    			}
    			return true;
    		}    		
    	};
    	getDSTOffset(listener);
    }
    
    @Override 
    protected NikeService.NotificationAction defaultNotificationAction() {
    	return NikeService.NotificationAction.NOT_HANDLED;
    }
    
    /**
     * The caller's listener is wrapped with the setting key. With useCache and a cached result for
     * that key, the answer goes through sendCachedResponse and no request is built. Otherwise a
     * get request is sent, through the cache-aware path only when useCache is true. It returns
     * true in every case, and the actual value or error arrives through the listener.
     */
    private boolean getBooleanSetting(String setting, BooleanListener listener, boolean useCache) {
    	BundleDataWrapperListener wrapperListener = new BundleDataWrapperListener(setting, listener);
    	if (useCache && hasCachedResult(setting)) {
    		sendCachedResponse("Cmd_Settings_Get", wrapperListener);
    	} else {
	        BundleData data = new BundleData("getBooleanSetting");
	        // The false here is only a placeholder beside the key, since a get sends no value of
	        // its own.
	        data.data.putBoolean(setting, false);
	        NikeRequest request = new NikeRequest("Cmd_Settings_Get", data, wrapperListener);
	    	if (useCache) {
	    		sendCachedRequest(request);
	    	} else {
	    		sendRequest(request);
	    	}
    	}
    	return true;
    }
    
    /**
     * Set requests pass the listener unwrapped, because a write reports only a result code.
     * useCache picks CacheAndSendRequest over a plain sendRequest.
     */
    private boolean setBooleanSetting(String setting, boolean value, BundleDataSignalListener listener, boolean useCache) {
    	BundleData data = new BundleData("setBooleanSetting");
        data.data.putBoolean(setting, value);
        NikeRequest request = new NikeRequest("Cmd_Settings_Set", data, listener);
    	if (useCache) {
    		CacheAndSendRequest(request);
    	} else {
    		sendRequest(request);
    	}
        return true;
    }
    
    /**
     * Same flow as the boolean getter, with a null string placeholder under the key.
     */
    private boolean getStringSetting(String setting, StringListener listener, boolean useCache) {
    	BundleDataWrapperListener wrapperListener = new BundleDataWrapperListener(setting, listener);
    	if (useCache && hasCachedResult(setting)) {
    		sendCachedResponse("Cmd_Settings_Get", wrapperListener);
    	} else {
	        BundleData data = new BundleData("getStringSetting");
	        data.data.putString(setting, null);
	        NikeRequest request = new NikeRequest("Cmd_Settings_Get", data, wrapperListener);
	    	if (useCache) {
	        	sendCachedRequest(request);
	    	} else {
	    		sendRequest(request);
	    	}
    	}
        return true;
    }
    
    /**
     * Same flow as the boolean getter, with 0 as the placeholder under the key.
     */
    private boolean getIntegerSetting(String setting, IntegerListener listener, boolean useCache) {
       	BundleDataWrapperListener wrapperListener = new BundleDataWrapperListener(setting, listener);
    	if (useCache && hasCachedResult(setting)) {
    		sendCachedResponse("Cmd_Settings_Get", wrapperListener);
    	} else {
	    	BundleData data = new BundleData("getIntegerSetting");
	        data.data.putInt(setting, 0);
	        NikeRequest request = new NikeRequest("Cmd_Settings_Get", data, wrapperListener);
	    	if (useCache) {
	        	sendCachedRequest(request);
	    	} else {
	    		sendRequest(request);
	    	}
    	}
        return true;
    }
    
    /**
     * Same flow as the boolean setter, with an int value under the key.
     */
    private boolean setIntegerSetting(String setting, int value, BundleDataSignalListener listener, boolean useCache) {
    	BundleData data = new BundleData("setIntegerSetting");
        data.data.putInt(setting, value);
        NikeRequest request = new NikeRequest("Cmd_Settings_Set", data, listener);
    	if (useCache) {
    		CacheAndSendRequest(request);
    	} else {
    		sendRequest(request);
    	}
        return true;
    }
    
    /**
     * Takes an already built wrapper instead of a typed listener, so callers such as
     * getDateOfBirth and getGender choose the wrapper's listener type.
     */
    private boolean getSerializableSetting(String setting, BundleDataWrapperListener listener, boolean useCache) {
    	if (useCache && hasCachedResult(setting)) {
    		sendCachedResponse("Cmd_Settings_Get", listener);
    	} else {
	        BundleData data = new BundleData("getSerializableSetting");
	        data.data.putSerializable(setting, null);
	        NikeRequest request = new NikeRequest("Cmd_Settings_Get", data, listener);
	    	if (useCache) {
	    		sendCachedRequest(request);
	    	} else {
	    		sendRequest(request);
	    	}
    	}
        return true;
    }
    
    /**
     * Same flow as the other setters, used for Calendar and Gender values.
     */
    private boolean setSerializableSetting(String setting, Serializable value, BundleDataSignalListener listener, boolean useCache) {
    	BundleData data = new BundleData("setSerializableSetting");
        data.data.putSerializable(setting, value);
        NikeRequest request = new NikeRequest("Cmd_Settings_Set", data, listener);
    	
    	if (useCache) {
    		CacheAndSendRequest(request);
    	} else {
    		sendRequest(request);
    	}
        return true;
    }
    
    /**
     * Same flow as the boolean getter, with a null byte array placeholder.
     */
    private boolean getByteArraySetting(String setting, ByteArrayListener listener, boolean useCache) {
    	BundleDataWrapperListener wrapperListener = new BundleDataWrapperListener(setting, listener);
    	if (useCache && hasCachedResult(setting)) {
    		sendCachedResponse("Cmd_Settings_Get", wrapperListener);
    	} else {
	        BundleData data = new BundleData("getByteArraySetting");
	        data.data.putByteArray(setting, null);
	        NikeRequest request = new NikeRequest("Cmd_Settings_Get", data, wrapperListener);
	        if (useCache) {
		        sendCachedRequest(request);
	        } else {
	        	sendRequest(request);
	        }
    	}
        return true;
    }
    
    /**
     * Same flow as the other setters, with the byte array stored under the key.
     */
    private boolean setByteArraySetting(String setting, byte[] value, BundleDataSignalListener listener, boolean useCache) {
    	BundleData data = new BundleData("setByteArraySetting");
        data.data.putByteArray(setting, value);
        NikeRequest request = new NikeRequest("Cmd_Settings_Set", data, listener);
    	
    	if (useCache) {
    		CacheAndSendRequest(request);
    	} else {
    		sendRequest(request);
    	}
        return true;
    }    

    @Override
    public boolean get24HourMode(BooleanListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "get24HourMode called");
        return getBooleanSetting("24HRCLOCK", listener, true);
    }
    
    @Override
    public boolean getDateOfBirth(DateListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "getDateOfBirth called");
        return getSerializableSetting("DOB", new BundleDataWrapperListener("DOB", listener), true);
    }
    
    @Override
    public boolean getGender(GenderListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "getGender called");
        return getSerializableSetting("GENDER", new BundleDataWrapperListener("GENDER", listener), true);
    }


    @Override
    public boolean getUserFirstName(StringListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "getUserFirstName called");
        return getStringSetting("FIRST_NAME", listener, true);
    }

    @Override
    public boolean getUserHandedness(HandednessListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "getUserHandedness called");
        return getIntegerSetting("HANDEDNESS", listener, true);
    }

    @Override
    public boolean getHeight(IntegerListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "getHeight called");
        // Passes useCache false, so height is always requested from the band, while weight can be
        // answered from the cache.
        return getIntegerSetting("HEIGHT", listener, false);
    }
    
    @Override
    public boolean getWeight(IntegerListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "getWeight called");
        return getIntegerSetting("WEIGHT", listener, true);
    }
    
    @Override
    public boolean getTimeZoneOffset(IntegerListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "getTimeZoneOffset called");
        // Both time offsets are read uncached. Their setters also write uncached, and
        // updateTimeOffsets relies on these reads.
        return getIntegerSetting("ZONEOFFSET", listener, false);
    }

    @Override
    public boolean getDSTOffset(IntegerListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "getDSTOffset called");
        return getIntegerSetting("DSTOFFSET", listener, false);
    }
    
    @Override
    public void onCommunicationStateChanged(CommunicationStateListener.CommunicationState state) {
    	super.onCommunicationStateChanged(state);
    }



    @Override
    public boolean set24HourMode(boolean newMode, BundleDataSignalListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "set24HourMode called: enabled = " + newMode);
        return setBooleanSetting("24HRCLOCK", newMode, listener, true);
    }
    
    @Override
    public boolean setDateOfBirth(Calendar newDOB, BundleDataSignalListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "setDateOfBirth called: DOB = " + newDOB);
        return setSerializableSetting("DOB", newDOB, listener, true);
    }
    
    @Override
    public boolean setGender(NikeConstants.Gender newGender, BundleDataSignalListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "setGender called: gender = " + newGender);
        return setSerializableSetting("GENDER", newGender, listener, true);
    }

    /**
     * In QUERY mode nothing is checked or sent and the listener is never called, yet true is
     * returned. Otherwise a null name, a name over 23 characters, or any character outside CHARSET
     * throws IllegalArgumentException before a request is built. For example, "Ann-Marie" is
     * refused because '-' is not in CHARSET.
     */
    @Override
    public boolean setUserFirstName(String newName, BundleDataSignalListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "setUserFirstName called: name = " + newName);
        if (getMode() != NikeService.Mode.QUERY) {
	        if (newName == null) {
	            throw new IllegalArgumentException("name cannot be null.");
	        }
	        if (newName.length() > 23) {
	            throw new IllegalArgumentException("name length cannot exceed 23 characters");
	        }
	        if (!validateFirstName(newName)) {
	            throw new IllegalArgumentException("name " + newName + " is not valid");
	        }
	        BundleData data = new BundleData(TAG + "$" + "setUserFirstName");
	        data.data.putString("FIRST_NAME", newName);
	        NikeRequest request = new NikeRequest("Cmd_Settings_Set", data, listener);
	        CacheAndSendRequest(request);
        } 
        return true;
    }
    
    /**
     * Holds only ASCII letters, digits, '!' and '.', so spaces and accented letters are refused.
     */
    static final String CHARSET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!.";

    @Override
    public boolean setUserHandedness(NikeConstants.Handedness newHandedness, BundleDataSignalListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "setUserHandedness called: handedness = " + newHandedness);
    	// Only LEFT maps to 1. RIGHT, and any other value including null, is sent as 0.
    	int handedness = newHandedness == NikeConstants.Handedness.LEFT ? 1 : 0;
        return setIntegerSetting("HANDEDNESS", handedness, listener, true);
    }
    
    @Override
    public boolean setHeight(int height, BundleDataSignalListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "setHeight called: height = " + height);
        return setIntegerSetting("HEIGHT", height, listener, true);
    }

    @Override
    public boolean setWeight(int weight, BundleDataSignalListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "setWeight called: weight = " + weight);
        return setIntegerSetting("WEIGHT", weight, listener, true);
    }

    @Override
    public boolean setTimeZoneOffset(int seconds, BundleDataSignalListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "setTimeZoneOffset called: seconds = " + seconds);
    	// The write bypasses the cache, and the wrapper puts the seconds into the coder only once
    	// the band accepts them.
    	BundleDataSignalListener callback = new TimeZoneSetListener(this, listener, seconds);
        return setIntegerSetting("ZONEOFFSET", seconds, callback, false);
    }
    
    @Override
    public boolean setDSTOffset(int minutes, BundleDataSignalListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "setDSTOffset called: minutes = " + minutes);
        // Same pattern as the time zone setter, with minutes going into the coder's DST value.
        BundleDataSignalListener callback = new DstOffsetSetListener(this, listener, minutes);
        return setIntegerSetting("DSTOFFSET", minutes, callback, false);
    }
    
    @Override
    public boolean enableInSessionLED(boolean enable, BundleDataSignalListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "enableInSessionLED called: enabled = " + enable);
        return setBooleanSetting("IN_SESSION_LED", enable, listener, true);
    }
    
    @Override
    public boolean isInSessionLEDEnabled(BooleanListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "isInSessionLEDEnabled called");
        return getBooleanSetting("IN_SESSION_LED", listener, true);
    }
    
    public boolean enableGoalCelebrations(boolean enable, BundleDataSignalListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "enableGoalCelebrations called: enabled = " + enable);
        return setBooleanSetting("MENU_GOAL", enable, listener, false);
    }

    public boolean isGoalCelebrationsEnabled(BooleanListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "isGoalCelebrationsEnabled called");
        return getBooleanSetting("MENU_GOAL", listener, false);
    }
    
    /**
     * Returns false for null. An empty string passes because the loop has nothing to reject. For
     * example, "Jo." is valid but "Jo Ann" fails on the space.
     */
    public boolean validateFirstName(String firstName) {
    	LogManager.logApiCall(ZONE, TAG, "validateFirstName called: name = " + firstName);
        boolean ok = false;
    	if (firstName != null) {
        	for (char c : firstName.toCharArray()) {
    			if (CHARSET.indexOf(c) == -1) {
    				return false;
    			}
    		}
        	ok = true;
        }
        return ok;
    }   
    
    public void setInfoLoop(NikeConstants.InfoLoopSetting setting, boolean enabled, BundleDataSignalListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "setInfoLoop called: setting = " + setting + ", show = " + enabled);
    	// The setting's keyValue is the settings key, and both the info loop read and write bypass
    	// the cache.
    	setBooleanSetting(setting.keyValue, enabled, listener, false);
    }
    
    public void getInfoLoop(NikeConstants.InfoLoopSetting setting, BooleanListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "getInfoLoop called: setting = " + setting);
    	if (setting == null) {
    		throw new IllegalArgumentException("setting cannot be null");
    	}
    	getBooleanSetting(setting.keyValue, listener, false);
    }
    
    
    /**
     * Each DailyGoal constant supplies its own settings key through keyValue, and the fuel value
     * is written through the cache-aware path.
     */
    public boolean setDailyGoal(NikeConstants.DailyGoal day, int fuel, BundleDataSignalListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "setDailyGoal called: day = " + day + ", fuel = " + fuel);
    	return setIntegerSetting(day.keyValue, fuel, listener, true);
    }
    
    public boolean getDailyGoal(NikeConstants.DailyGoal day, IntegerListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "getDailyGoal called: day = " + day);
    	return getIntegerSetting(day.keyValue, listener, true);
    }
    
     public boolean setTempGoal(int fuel, BundleDataSignalListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "setTempGoal called: fuel = " + fuel);
    	return setIntegerSetting("TEMP_GOAL", fuel, listener, true);
    }
    
    public boolean getTempGoal(IntegerListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "getTempGoal called");
    	return getIntegerSetting("TEMP_GOAL", listener, true);
    }
    
    /**
     * Maps the band clock's weekDay to a DailyGoal. A weekDay matching none of the cases falls to
     * the default and keeps the MONDAY set before the switch.
     */
    protected NikeConstants.DailyGoal getDailyGoalDay(Time now) {
    	NikeConstants.DailyGoal goal = NikeConstants.DailyGoal.MONDAY;
    	switch (now.weekDay) {
    	case Time.SATURDAY:
    		goal = NikeConstants.DailyGoal.SATURDAY;
    		break;
		case Time.SUNDAY:
			goal = NikeConstants.DailyGoal.SUNDAY;
			break;
		case Time.MONDAY:
			goal = NikeConstants.DailyGoal.MONDAY;
			break;
		case Time.TUESDAY:
			goal = NikeConstants.DailyGoal.TUESDAY;
			break;
		case Time.WEDNESDAY:
			goal = NikeConstants.DailyGoal.WEDNESDAY;
			break;
		case Time.THURSDAY:
			goal = NikeConstants.DailyGoal.THURSDAY;
			break;
		case Time.FRIDAY:
			goal = NikeConstants.DailyGoal.FRIDAY;
			break;
		default:
    	}
    	return goal;
	}

	/**
	 * The weekday comes from the band's own clock, read with an uncached "Cmd_RTC" request, not
	 * from the phone. That day's goal is then read through the cache-aware getter. If the RTC read
	 * fails, the caller gets that failure code and no goal is requested.
	 */
	public boolean getDailyGoalToday(final IntegerListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "getDailyGoalToday called");
		final RtcListener rtcListener = new RtcListener() {
			@Override
			public boolean onReceive(int result, RTC rtc) {
				boolean ok = true;
				if (result != 0) {
					listener.onReceive(result, new IntegerKeyValuePair(""));
				} else {
					Time now = rtc.getBandTime();
					ok = getDailyGoal(getDailyGoalDay(now), listener);
				}
				return ok;
			}
		};
		RTC query = new RTC();
    	NikeRequest request = new NikeRequest("Cmd_RTC", query, rtcListener);
    	sendRequest(request);
		return true;
	}
	
	// The temporary goal wins when it is set; otherwise the band's goal for today is used.
	public boolean getTodaysGoal(final IntegerListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "getTodaysGoal called");
		final IntegerListener callback = new IntegerListener() {
			@Override
			public boolean onReceive(int result, IntegerKeyValuePair value) {
				if (result != 0) {
					listener.onReceive(result, value);
				} else {
					// A temporary goal of 0 counts as unset. For example, a temporary goal of 500
					// is returned as is. With 0, the band's clock picks the day, and on a
					// Wednesday the WEDNESDAY goal is returned.
					if (value.value.intValue() != 0) {
						listener.onReceive(result, value);
					} else {
						getDailyGoalToday(listener);
					}
				}
				return true;
			}
		};
		getTempGoal(callback);
		return true;
	}
	
	// Keeps today's current daily goal as the temporary goal, then replaces today's daily goal.
	public boolean setTodaysGoal(final int newFuel, final BundleDataSignalListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "setTodaysGoal called: newFuel = " + newFuel);
    	// The chain runs in this order: read the band clock, read that day's goal, store it as
    	// TEMP_GOAL, then write newFuel to that day. For example, on a Tuesday with goal 2000 and
    	// newFuel 3000, TEMP_GOAL becomes 2000 and TUESDAY becomes 3000. A failure at any step
    	// stops the chain without undoing earlier writes.
    	class RTCListener implements RtcListener {
    		
	    	@Override
	    	public boolean onReceive(int result, RTC rtc) {
	    		if (result != 0) {
	    			listener.onReceive(result);
	    		} else {
	    			Time now = rtc.getBandTime();
	    			// This is final so the nested listener classes below can capture the day.
	    			final NikeConstants.DailyGoal dailyGoalDay = getDailyGoalDay(now);
	           		class GetDailyGoalListener implements IntegerListener {
	           			
	        	    	@Override
	        	    	public boolean onReceive(int result, IntegerKeyValuePair value) {
	        	    		if (result != 0) {
	        	    			listener.onReceive(result);
	        	    		} else {
		        	    		BundleDataSignalListener wrapperListener;
		        	    		class TempGoalListener extends BundleDataSignalListener {	
		        		    		
		        			    	@Override
		        			    	public void onReceive(int result) {
		        			    		if (result != 0) {
		        		        			listener.onReceive(result);	
		        		    			} else {
		        			    			setDailyGoal(dailyGoalDay, newFuel, listener);
		        		    			}
		        			    	}		    		
		        		    	}
		        		   		wrapperListener = new TempGoalListener();
		        		  		// The day's current goal is saved before it is overwritten, and
		        		  		// the day's write starts only after this save reports 0.
		        		  		setTempGoal(value.value.intValue(), wrapperListener);
	        	    		}
	    			    	return true;
	        			}
	        	   	}
	           		GetDailyGoalListener callback = new GetDailyGoalListener();
	        	    getDailyGoal(dailyGoalDay, callback);
	    		}
	    		
	    		return true;
	    	}
    	}
    	RTCListener callback = new RTCListener();
    	
    	RTC query = new RTC();
    	NikeRequest request = new NikeRequest("Cmd_RTC", query, callback);
    	sendRequest(request);
	    return true;
	}
	
	/**
	 * Starts at MONDAY, and DailyGoalSetListener continues day by day through SUNDAY. The caller's
	 * listener is called once, at the end or on the first failure.
	 */
	final boolean setAllDailyGoals(final int newFuel, BundleDataSignalListener listener) {
		BundleDataSignalListener wrapperListener= new DailyGoalSetListener(this,NikeConstants.DailyGoal.MONDAY, listener, newFuel);
		return setDailyGoal(NikeConstants.DailyGoal.MONDAY, newFuel, wrapperListener);
	}

	
	
	// Without a temporary goal, today's daily goal is saved as the temporary goal before all daily goals change.
	public boolean setGoal(final int newFuel, final BundleDataSignalListener listener) {
    	LogManager.logApiCall(ZONE, TAG, "setGoal called");
		boolean ok = true;
		class TempGoalListener implements IntegerListener {
			
	    	@Override
	    	public boolean onReceive(int result, IntegerKeyValuePair value) {
	    		if (result != 0) {
        			listener.onReceive(result);
	    		} else {
					// With no temporary goal, today's goal is read through the band clock, saved
					// as TEMP_GOAL, and only then are all days set. For example, with today's goal
					// 2000 and newFuel 2500, TEMP_GOAL becomes 2000 and each day from MONDAY
					// becomes 2500.
					if (value.value.intValue() == 0) {
						class SetActualGoalListener extends BundleDataSignalListener {	
				    		
					    	@Override
					    	public void onReceive(int result) {
					    		if (result != 0) {
				        			listener.onReceive(result);	
				    			} else {
					    			setAllDailyGoals(newFuel, listener);
				    			}
					    	}		    		
				    	}
						class TodaysGoalListener implements IntegerListener {

							@Override
							public boolean onReceive(int result, IntegerKeyValuePair value) {
								if (result != 0) {
									listener.onReceive(result);
								} else {
									setTempGoal(value.value.intValue(), new SetActualGoalListener());
								}
								return true;
							}
						}
						IntegerListener callback = new TodaysGoalListener();
						getDailyGoalToday(callback);			    			
					} else {
						// An existing non-zero temporary goal is left untouched, and only the
						// daily goals change.
						setAllDailyGoals(newFuel, listener);	    			
					}
	    		}
		    	return true;
			}		    		
	  	}
		IntegerListener callback = new TempGoalListener();
		// The return value is only whether the temporary goal read was issued; the outcome comes
		// through the listener.
		ok = getTempGoal(callback);

		return ok;
	}  
	
	public boolean getDiscoveryToken(ByteArrayListener listener) {
		// The discovery token may be served from the cache, but the BLE key is always read from
		// the band.
		return getByteArraySetting("DISCOVERY_TOKEN", listener, true);
	}
	
	public boolean getBleAuthenticationKey(ByteArrayListener listener) {
		return getByteArraySetting("BLE_AUTHENTICATION_KEY", listener, false);
	}
	
	/**
	 * Only a 16-byte key is sent. Any other length returns false at once, with no request and no
	 * listener call.
	 */
	public boolean setBleAuthenticationKey(byte[] key, BundleDataSignalListener listener) {
		boolean ok = false;
		if (key.length == 16) {
			ok = setByteArraySetting("BLE_AUTHENTICATION_KEY", key, listener, false);
		}
		return ok;
	}


}
