package com.jalsalix.nikerf.services.base;

import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.data.listener.BooleanListener;
import com.jalsalix.nikerf.data.listener.BundleDataListener;
import com.jalsalix.nikerf.data.listener.BundleDataSignalListener;
import com.jalsalix.nikerf.data.listener.DateListener;
import com.jalsalix.nikerf.data.listener.GenderListener;
import com.jalsalix.nikerf.data.listener.HandednessListener;
import com.jalsalix.nikerf.data.listener.IntegerListener;
import com.jalsalix.nikerf.data.listener.StringListener;
import com.jalsalix.nikerf.link.NikeLogicalLink;
import com.jalsalix.nikerf.services.CachingService;

import java.util.Calendar;

/**
 * Profile getters and setters on top of CachingService. The base versions only report the mode
 * (true in INVOKE, false in QUERY) and never touch the cache or call the listener. Overrides can
 * use CacheAndSendRequest and sendCachedResponse to serve reads from the cache.
 */
abstract public class UserProfileService extends CachingService {

	/**
	 * Constructs a UserProfileService with Nike link
	 * @param link NikeLogicalLink
	 */
	public UserProfileService(NikeLogicalLink link) {
		super(link);
	}

	/**
	 * Gets if the user had the 24 hour clock display enabled or disabled.
	 * @param listener The listener associated to this request. The returned value will be a boolean.
	 * @return true, if this request was handled / queued successfully.
	 */
	public boolean get24HourMode(BooleanListener listener) {
		// In QUERY mode every getter here returns false without calling the listener.
		return defaultAPIAction();
	}

	/**
	 * Gets the user date of birth on the device.
	 * @param listener The listener associated to this request.
	 * @return true, if this request was handled / queued successfully.
	 */
	public boolean getDateOfBirth(DateListener listener) {
		return defaultAPIAction();
	}

	/**
	 * Gets the user gender.
	 * @param listener The listener associated to this request. The returned value will be a NikeConstants.Gender object.
	 * @return true, if this request was handled / queued successfully.
	 */
	public boolean getGender(GenderListener listener) {
		return defaultAPIAction();
	}

	/**
	 * Gets the user display name.
	 * @param listener The listener associated to this request. The returned value will be a String.
	 * @return true, if this request was handled / queued successfully.
	 */
	public boolean getUserFirstName(StringListener listener) {
		return defaultAPIAction();
	}

	/**
	 * Gets the user handedness.
	 * @param listener The listener associated to this request. The returned value will be a NikeConstants.Handedness object.
	 * @return true, if this request was handled / queued successfully.
	 */
	public boolean getUserHandedness(HandednessListener listener) {
		return defaultAPIAction();
	}

	/**
	 * Gets user height in mm
	 * @param listener The listener associated to this request. The returned value will be an integer.
	 * @return true, if this request was handled / queued successfully.
	 */
	public boolean getHeight(IntegerListener listener) {
		// Height is in millimetres, matching setHeight.
		return defaultAPIAction();
	}

	/**
	 * Gets user units of measure.
	 * @param listener The listener associated to this request. The returned value will be BundleData.
	 * @return true, if this request was handled / queued successfully.
	 */
	public boolean getUnitsOfMeasure(BundleDataListener listener) {
		// Returned as BundleData rather than a NikeConstants.UnitsOfMeasure, unlike
		// setUnitsOfMeasure.
		return defaultAPIAction();
	}

	/**
	 * Gets the user settings.
	 * @param listener The listener associated to this request. The returned value will be BundleData.
	 * @return true, if this request was handled / queued successfully.
	 */
	public boolean getUserSettings(BundleDataListener listener) {
		return defaultAPIAction();
	}

	/**
	 * Gets user weight in g.
	 * @param listener  The listener associated to this request. The returned value will be an integer.
	 * @return true, if this request was handled / queued successfully.
	 */
	public boolean getWeight(IntegerListener listener) {
		// Weight is in grams, matching setWeight; for example, 70 kg is 70000.
		return defaultAPIAction();
	}

	/**
	 * Gets user timezone offset in hour
	 * 
	 * @param listener The listener associated to this request. The returned value will be an integer.
	 * @return true, if this request was handled / queued successfully.
	 */
	public boolean getTimeZoneOffset(IntegerListener listener) {
		// Offsets here are in whole hours, unlike the seconds used by
		// DeviceControlService.setAbsoluteTime.
		return defaultAPIAction();
	}

	/**
	 * Gets user DST offset in hour
	 * 
	 * @param listener The listener associated to this request. The returned value will be an integer.
	 * @return true, if this request was handled / queued successfully.
	 */
	public boolean getDSTOffset(IntegerListener listener) {
		// The DST offset is also in hours and is kept apart from the time zone offset.
		return defaultAPIAction();
	}
	
	/**
	 * Sets if the user would like the clock to be displayed in 24hour format (mil-time) or just 12 hour (non-military).
	 * 
	 * @param enable True will enable 24hour mode and False will set it to 12hour mode.
	 * @param signalListener callback for when device set state is changed.
	 * @return true, if this request is handled / queued successfully.
	 */
	public boolean set24HourMode(boolean enable, BundleDataSignalListener signalListener) {
		return defaultAPIAction();
	}

	/**
	 * Sets the date of birth of the user.
	 * @param dob calendar object.
	 * @param signalListener callback for when device set state is changed.
	 * @return true, if this set is handled / queued successfully.
	 */
	public boolean setDateOfBirth(Calendar dob, BundleDataSignalListener signalListener) {
		// dob is a Calendar; no null or future-date check is made here.
		return defaultAPIAction();
	}

	/**
	 * Sets the gender of a user.
	 * @param gender Value to set for the users gender.
	 * @param signalListener callback for when device set state is changed.
	 * @return true, if this set is handled / queued successfully.
	 */
	public boolean setGender(NikeConstants.Gender gender, BundleDataSignalListener signalListener) {
		return defaultAPIAction();
	}

	/**
	 * Sets the users first name
	 * @param name The new name to set.
	 * @param signalListener callback for when device set state is changed.
	 * @return true, if this set is handled / queued successfully.
	 */
	public boolean setUserFirstName(String name, BundleDataSignalListener signalListener) {
		// name is not checked for null, empty or length here.
		return defaultAPIAction();
	}

	/**
	 * Sets the user handedness
	 * @param handedness The value to set for the users handedness
	 * @param signalListener callback for when device set state is changed.
	 * @return true, if this set is handled / queued successfully.
	 */
	public boolean setUserHandedness(NikeConstants.Handedness handedness, BundleDataSignalListener signalListener) {
		return defaultAPIAction();
	}

	/**
	 * Sets user height in mm
	 * @param height  The user height to set
	 * @param signalListener callback for when device set state is changed.
	 * @return true, if this set is handled / queued successfully.
	 */
	public boolean setHeight(int height, BundleDataSignalListener signalListener) {
		// There is no range check; the value is taken as millimetres, so 1.8 m is 1800.
		return defaultAPIAction();
	}

	/**
	 * Sets user units of measure
	 * @param uom    The value to set for the users display units of measure preference.
	 * @param signalListener callback for when device set state is changed.
	 * @return true, if this set is handled / queued successfully.
	 */
	public boolean setUnitsOfMeasure(NikeConstants.UnitsOfMeasure uom, BundleDataSignalListener signalListener) {
		return defaultAPIAction();
	}

	/**
	 * Sets user weight in g.
	 * @param weight  The user weight to set.
	 * @param signalListener callback for when device set state is changed.
	 * @return true, if this set is handled / queued successfully.
	 */
	public boolean setWeight(int weight, BundleDataSignalListener signalListener) {
		// The value is in grams, so a body weight fits an int easily: 100 kg is 100000.
		return defaultAPIAction();
	}

	/**
	 * Sets user timezone offset in hour
	 * @param offset  The user timezone offset in hour
	 * @param signalListener callback for when device set state is changed.
	 * @return true, if this set is handled / queued successfully.
	 */
	public boolean setTimeZoneOffset(int offset, BundleDataSignalListener signalListener) {
		// The offset is in hours, so a zone such as UTC+5:30 cannot be expressed exactly in this
		// int.
		return defaultAPIAction();
	}

	/**
	 * Sets user DST offset in hour
	 * @param offset  The user DST offset in hour
	 * @param signalListener callback for when device set state is changed.
	 * @return true, if this set is handled / queued successfully.
	 */
	public boolean setDSTOffset(int offset, BundleDataSignalListener signalListener) {
		return defaultAPIAction();
	}

	
	/**
	 * Sets whether the in session LED is enabled for the profile associated to this device.
	 * @param value the enable state of the in session LED.
	 * @param listener callback for when device set state is changed.
	 * 
	 * @return true, if this set is handled / queued successfully.
	 */
	public boolean enableInSessionLED(boolean value, BundleDataSignalListener listener) {
		// Pairs with isInSessionLEDEnabled; the base stores nothing, so a later get here does not
		// see the value.
		return defaultAPIAction();
	}

	/**
	 * Gets whether the in session LED is enabled for the profile associated to this device.
	 * 
	 * @param listener The listener associated with this request. The returned value will be a boolean.
	 * 
	 * @return true, if this get is handled / queued successfully.
	 */
	public boolean isInSessionLEDEnabled(BooleanListener listener) {
		return defaultAPIAction();
	}
}
