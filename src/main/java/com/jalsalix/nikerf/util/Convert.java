package com.jalsalix.nikerf.util;

import android.text.format.Time;

import java.util.Date;
import java.util.GregorianCalendar;

public class Convert
{
	protected final static char [] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Convert bytes array to ASCII-printable hex string
	 *
	 */	
	public static String bytesToHexString (byte [] bytes) {
		
		// Null input gives null. Each byte becomes two uppercase digits, high nibble first, so
		// {0x0A, (byte) 0xFF} gives "0AFF".
		String ret = null;

		if (bytes != null) 
		{
			char[] hexChars = new char[bytes.length * 2];
			
			for (int j = 0; j < bytes.length; j++) {
			    int v = bytes[j] & 0xFF;
				hexChars[j * 2 + 0] = hexArray[v >>> 4];
			    hexChars[j * 2 + 1] = hexArray[v & 0x0F];
			}
		
			ret = new String(hexChars);
		}
		return ret;
	}

	private static int getValueForHexChar(char c) {
		
		// Characters outside the uppercase table, including lowercase letters, decode as 0.
		int ret = 0;
		for (int j =0; j < hexArray.length; j++) {
			if (c == hexArray[j]) {
				ret = j;
				break;
			}
		}

		return ret;
	}

	public static byte [] hexStringToBytes(String hexString) {
		
		// Expects an even length; an odd length throws on the final charAt(j + 1).
		int len = hexString.length() / 2;
		byte [] ret = new byte [len];
		
		for (int j =0; j< hexString.length(); j+=2) {
			
			ret[j/2] = (byte) (getValueForHexChar(hexString.charAt(j))*16 + getValueForHexChar(hexString.charAt(j+1)));
		}

		return ret;
	}
	/**
	 * packedTimestampToMillis converts the packed 32-bit timestamp
	 * into epoch milliseconds.
	 *
	 */	
	public static long packedTimestampToMillis (int packedTimestamp, int pixelOffset, int timeZoneInfo )
	{
		// bits 0-5 seconds
		// bits 6-11 minutes
		// bits 12-16 hours
		// bits 17-21 day of month
		// bits 22-25 month
		// bits 26-31 years since 2000
		
		Time t = new Time("UTC");
		// pixelOffset is added to the seconds and timeZoneInfo is subtracted from the minutes
		// before conversion.
		t.set((packedTimestamp & 0x0000003F) + pixelOffset,
		((packedTimestamp & 0x00000FC0) >>> 6) - timeZoneInfo,
		(packedTimestamp &  0x0001F000) >>> 12,
		(packedTimestamp & 0x003E0000) >>> 17,
		((packedTimestamp & 0x03C00000) >>> 22) - 1,  // Android requires 0 -11
		((packedTimestamp & 0xFC000000) >>> 26) + 2000);
		// Passing true makes Time ignore its isDst field.
		return t.toMillis(true);  // use isDst
	}
	public static int millisToPackedTimestamp(long millis) {
		Time t = new Time("UTC");
		t.set(millis);

		// Month goes back to 1 to 12; only years 2000 through 2063 fit the six year bits.
		int packedTimestamp = (t.year - 2000) << 26 | (t.month+1) << 22 | t.monthDay << 17 | t.hour << 12 | t.minute << 6 | t.second;

		return packedTimestamp;
	}
    public static int unsignedByteToInt(byte b) {
        return (int) b & 0xFF;
    }
    public static long unsignedIntToLong(int i) {
        return (long) i & 0xFFFFFFFFL;
    }
    public static int unsignedShortToInt(short s) {
        return (int) s & 0xFFFF;
    }
	public static Date convertSerialNumToMfgDate(String serialStr) {
		
		// Serial number characters 5, 6 and 7 hold the year, month and day codes
		Date mfgDate = null;
		
		if (serialStr == null)	{
			return mfgDate;
		}

		// Must be at least 8 characters in the string
		if (serialStr.length() < 8) {
			return mfgDate;
		}
		
		char [] serialStrToDate = serialStr.toCharArray();
		if (serialStr.length() > 8) {
			serialStrToDate = serialStr.substring(0, 8).toCharArray();
		}
		
		// Only codes 'A' through 'K' pass the range check.
		int year = ((byte) serialStrToDate[5]) + 2011 - 65; // year code 'A' maps to 2011
		if (year < 2011 || year > 2021) {
			return mfgDate;
		}
		
		int month;
		try {
			String mc = serialStr.substring(6, 7);
			month = Integer.parseInt(mc, 16) - 1; // month code in hex, 1 is January, C is December
			if (month<0 || month>11)
				return mfgDate;
		} catch (NumberFormatException ex){
			ex.printStackTrace();
			return mfgDate;
		}
		
		int day = 0;
		// Conditional mapping for day because it is not linear
		if (serialStrToDate[7] <= '9') {
			day = serialStrToDate[7] - '0';
		} else if (serialStrToDate[7] <= 'H') {
			day = serialStrToDate[7] - 'A'+ 10;
		} else if (serialStrToDate[7] <= 'N') {
			day = serialStrToDate[7] - 'J' + 18;
		} else if (serialStrToDate[7] == 'P') {
			day = 23;
		} else if (serialStrToDate[7] <= 'T') {
			day = serialStrToDate[7] - 'R' + 24;
		} else if (serialStrToDate[7] <= 'Z') {
			day = serialStrToDate[7] - 'V' + 27;
		}
		
		// Must be 1 to 31
		if (day < 1 || day > 31) {
			return mfgDate;
		}
		
		// Midnight in the default time zone. The calendar is lenient by default, so a day past the
		// month's end rolls into the next month.
		GregorianCalendar gc = new GregorianCalendar(year, month, day);
		mfgDate = gc.getTime();
		
		return mfgDate;
	}
    /**
     * This class should not be instantiated; the constructor throws AssertionError.
     */
    private Convert() {
        throw new AssertionError();
    }
}
