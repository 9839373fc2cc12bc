/*
 * Turns Android Time values and millisecond or second counts into display strings, reading format
 * patterns from the app's string resources. formatDate chooses between a relative span from
 * formatRelativeTime and a short date pattern, and all of the offset helpers funnel into
 * formatOffsetSeconds.
 */
package galralio;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.jalsalix.fb.R;

import java.util.concurrent.TimeUnit;

public class TimeFormat {
	public static String formatDate(Context context, Time timeObj, long timestamp) {
		Time now = TimeUtils.nowUtc();
		// yearDay is zero-based, so the third clause covers yesterday across a year boundary, for
		// example now on Jan 1 (yearDay 0) and timeObj on Dec 31 of the previous year.
		if ((now.year == timeObj.year && now.yearDay == timeObj.yearDay) || (now.year == timeObj.year && now.yearDay - 1 == timeObj.yearDay)
		        || (now.yearDay == 0 && now.year - 1 == timeObj.year && timeObj.month == 11 && timeObj.monthDay == 31)) {
			// Today or yesterday: show a relative time span
			return formatRelativeTime(timestamp);
		} else {
			// Show the date for everything else
			return timeObj.format(context.getString(R.string.short_date_format));
		}
	}

	public static String formatTime(Context context, Time timeObj) {
		if (DateFormat.is24HourFormat(context)) {
			return timeObj.format(context.getString(R.string.short_time_format_24hr));
		} else {
			return timeObj.format(context.getString(R.string.short_time_format_12hr));
		}
	}

	public static String formatRelativeTime(long timestamp) {
		return DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), 0).toString();
	}

	public static String formatElapsedTime(long elapsedMillis) {
		// Integer division drops any sub-second remainder before the value is formatted.
		return DateUtils.formatElapsedTime(elapsedMillis / 1000);
	}

	public static String formatDuration(Context context, long durationMillis, boolean simpleFormat) {
		// Minutes wrap at 60 but hours don't, so 5,400,000 ms gives hours 1 and minutes 30.
		int minutes = (int) ((durationMillis / (1000 * 60)) % 60);
		int hours = (int) (durationMillis / (1000 * 60 * 60));
		return String.format(simpleFormat
		        ? context.getString(R.string.duration_hours_minutes_simple)
		        : context.getString(R.string.duration_hours_minutes), hours, minutes);
	}

	public static String formatOffset(long offset) {
		return TimeFormat.formatOffsetSeconds(offset);
	}

	public static String formatOffsetMinutes(long offset) {
		return TimeFormat.formatOffsetSeconds(TimeUnit.MINUTES.toSeconds(offset));
	}

	public static String formatOffsetSeconds(long offset) {
		long hours = TimeUnit.SECONDS.toHours(offset);
		// Both conversions truncate toward zero, so -19800 s gives hours -5 and minutes -330 -
		// (-300) = -30, which prints as -05:30.
		long minutes = TimeUnit.SECONDS.toMinutes(offset) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(offset));
		return new StringBuilder()
		        .append((hours < 0) ? "-" : "+")
		        .append(String.format("%02d:%02d", Math.abs(hours), Math.abs(minutes)))
		        .toString();
	}
}
