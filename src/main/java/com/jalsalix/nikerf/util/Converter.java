/*
 * Converts between two dates and a 24-bit mask in which bit i marks hour i of the day, where the
 * range may wrap past midnight. datesToHours builds the mask from the hours of day of the two
 * dates. hoursToCals reads it back into two calendars, using findHourBit and findNotHourBit to
 * walk runs of set and clear bits.
 */
package com.jalsalix.nikerf.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Converter
{
	private static final String MSG_INVALID_HOURS = "Hours are invalid";
    
	/**
	 * Sets every bit from the start hour through the end hour inclusive, and equal hours give a
	 * single bit; only the hour of day is used.
	 */
	public static int datesToHours(Date startDate, Date endDate) {
		
		GregorianCalendar tempCal = new GregorianCalendar();
    	tempCal.setTime(startDate);
    	int startHour = tempCal.get(GregorianCalendar.HOUR_OF_DAY);
    	tempCal.setTime(endDate);
    	int endHour = tempCal.get(GregorianCalendar.HOUR_OF_DAY);
    	
		int onOff = 0;	// mask that inverts the hour bits when the range wraps past midnight
		int value = 0;
		
		// Wrapping case, example start 22 and end 2: bits 3..21 are set, then XOR with 24 ones
		// leaves bits 0..2 and 22..23 set.
		if (startHour > endHour) {
			onOff = 0xFFFFFF;
			int temp = endHour;
			endHour = startHour - 1;
			startHour = temp + 1;
		}
		
		for (int i = startHour; i <= endHour; i++) {
			value |= (1 << i);
		}
    		
		value ^= onOff;

		return value;
	}

	/**
	 * Finds the first run of set bits; if it runs through bit 23 it is the whole range. Otherwise
	 * a second run is allowed only if it reaches bit 23, and it then wraps into the next day.
	 * Example: bits 0..2 and 22..23 give 22:00 on day 1 to 02:00 on day 2, where day 1 is the
	 * first day of the current year.
	 */
	public static void hoursToCals(int hours, Calendar startCal, Calendar endCal) throws ConversionException {
		GregorianCalendar tempCal = new GregorianCalendar();
		tempCal.set(Calendar.DAY_OF_YEAR, 1);
		tempCal.set(Calendar.HOUR_OF_DAY, 0);
		tempCal.set(Calendar.MINUTE, 0);
		tempCal.set(GregorianCalendar.SECOND, 0);
		tempCal.set(GregorianCalendar.MILLISECOND, 0);

		int startHour = findHourBit(hours, 0);
		if (startHour == -1) {
			throw new ConversionException(MSG_INVALID_HOURS);
		}
		int endHour = findNotHourBit(hours, startHour + 1);
		if (endHour == -1) {
			tempCal.set(GregorianCalendar.HOUR_OF_DAY, startHour);
			startCal.setTime(tempCal.getTime());
			tempCal.set(GregorianCalendar.HOUR_OF_DAY, 23);
			endCal.setTime(tempCal.getTime());
			endCal.set(GregorianCalendar.MINUTE, 0);
			endCal.set(GregorianCalendar.SECOND, 0);
			return;
		}
		endHour--;
		int nextStartHour = findHourBit(hours, endHour + 1);
		if (nextStartHour == -1) { // found only 1 start and end
			tempCal.set(GregorianCalendar.HOUR_OF_DAY, startHour);
			startCal.setTime(tempCal.getTime());
			tempCal.set(GregorianCalendar.HOUR_OF_DAY, endHour);
			endCal.setTime(tempCal.getTime());
			endCal.set(GregorianCalendar.MINUTE, 0);
			endCal.set(GregorianCalendar.SECOND, 0);
			return;
		}
		// A clear bit after the second run means three or more runs, which is rejected.
		if (findNotHourBit(hours, nextStartHour + 1) != -1) { // something else was found
			throw new ConversionException(MSG_INVALID_HOURS);
		}

		// the range wraps past midnight into the next day
		tempCal.set(GregorianCalendar.HOUR_OF_DAY, nextStartHour);
		startCal.setTime(tempCal.getTime());
		tempCal.add(Calendar.DAY_OF_YEAR, 1);
		tempCal.set(GregorianCalendar.HOUR_OF_DAY, endHour);
		endCal.setTime(tempCal.getTime());
		endCal.set(GregorianCalendar.MINUTE, 0);
		endCal.set(GregorianCalendar.SECOND, 0);
		return;
	}

	private static int findHourBit(int hours, int start) {
		int i = start;
		while (i < 24) {
			if ((hours & (1 << i)) != 0) {
				break;
			}
			i++;
		}
		if (i >= 24) {
			i = -1;
		}
		return i;
	}

	private static int findNotHourBit(int hours, int start) {
		int i = start;
		while (i < 24) {
			if ((hours & (1 << i)) == 0) {
				break;
			}
			i++;
		}
		if (i >= 24) {
			i = -1;
		}
		return i;
	}

    /**
     * This class should not be instantiated; the constructor of {@link Converter}
     * throws AssertionError.
     */
    private Converter() {
        throw new AssertionError();
    }
}
