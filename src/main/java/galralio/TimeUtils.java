/*
 * Helpers over android.text.format.Time for zone offsets, UTC conversion and moving a time to the
 * start or end of a day, week or month. Most builders start from now, in the device zone or in
 * UTC, change fields and call normalize(true), so out-of-range fields such as a negative monthDay
 * roll into the right month and year. Weeks run Monday to Sunday. The offset helpers shift an
 * instant by a raw offset in seconds plus a DST offset in minutes and label the result as UTC.
 */
package galralio;

import android.text.format.Time;

import java.util.TimeZone;

public class TimeUtils {
    private static final String LOG_TAG;

    static {
        LOG_TAG = TimeUtils.class.getSimpleName();
    }

    public static long getOffsetSeconds(Time time) {
        TimeZone tz = TimeZone.getTimeZone(time.timezone);
        // Java returns GMT for a zone id it does not know, so the ids differ; the Time's current
        // total offset, DST included, is then used instead of the raw one.
        if (!tz.getID().equalsIgnoreCase(time.timezone)) {
            Logger.warn(LOG_TAG, "Could not match timezone:" + time.timezone + " returning current GMT offset.");
            return time.gmtoff / 1000;
        }
        return tz.getRawOffset() / 1000;
    }

    public static long getDstOffsetMinutes(Time time) {
        // DST minutes are the total offset minus the raw offset: gmtoff 7200 s with a raw offset
        // of 3600 s gives 120 - 60 = 60.
        return time.gmtoff / 60 - getOffsetSeconds(time) / 60;
    }

    public static Time timeFromMillis(long epochTime) {
        Time time = new Time(Time.TIMEZONE_UTC);
        time.set(epochTime);
        return time;
    }

    /**
     * Midnight today in the device zone.
     */
    public static Time nowStartOfDay() {
        Time time = new Time();
        time.setToNow();
        truncateToDay(time);
        return time;
    }

    public static Time todayUtcStart() {
        Time time = nowUtc();
        truncateToDay(time);
        return time;
    }

    /**
     * Built in the device zone and then passed through toUtc, so its fields show the local
     * wall-clock time labelled as UTC.
     */
    public static Time nowUtc() {
        Time time = new Time();
        time.setToNow();
        toUtc(time);
        return time;
    }

    public static Time startOfDaysAgo(int daysAgo) {
        Time time = nowStartOfDay();
        // normalize(true) carries a monthDay of zero or below back into the previous month.
        time.monthDay -= daysAgo;
        time.normalize(true);
        return time;
    }

    public static Time startOfWeeksAgo(int weeksAgo) {
        Time time = nowStartOfDay();
        startOfWeek(time);
        time.monthDay -= weeksAgo * 7;
        time.normalize(true);
        return time;
    }

    public static Time utcDaysAgo(int daysAgo) {
        Time time = todayUtcStart();
        time.monthDay -= daysAgo;
        time.normalize(true);
        return time;
    }

    public static Time utcWeeksAgo(int weeksAgo) {
        Time time = todayUtcStart();
        startOfWeek(time);
        time.monthDay -= weeksAgo * 7;
        time.normalize(true);
        return time;
    }

    public static Time utcMonthsAgo(int monthsAgo) {
        Time time = todayUtcStart();
        startOfMonth(time);
        time.month -= monthsAgo;
        time.normalize(true);
        return time;
    }

    public static void toUtc(Time time) {
        // Adds the offset to the instant, so the local wall-clock fields stay the same under the
        // UTC label: 10:00 at gmtoff 7200 stays 10:00 UTC instead of becoming 08:00.
        long millis = time.toMillis(false);
        long utcOffsetMillis = time.gmtoff * 1000;
        time.clear(Time.TIMEZONE_UTC);
        time.set(millis + utcOffsetMillis);
    }

    public static long toMillisWithOffset(long millis, long offsetSeconds, long dstOffsetMinutes) {
        // Example: millis plus 3600 s and 60 min gives millis + 7,200,000.
        return (dstOffsetMinutes * 60) * 1000 + (offsetSeconds * 1000) + millis;
    }

    public static void addOffset(Time time, long offsetSeconds, long dstOffsetMinutes) {
        long toMillis = time.toMillis(false);
        time.clear(Time.TIMEZONE_UTC);
        // Same shift as toMillisWithOffset, applied to a Time that is then labelled UTC.
        time.set(((dstOffsetMinutes * 60) * 1000) + (offsetSeconds * 1000) + toMillis);
    }

    public static void subtractOffset(Time time, long offsetSeconds, long dstOffsetMinutes) {
        long toMillis = time.toMillis(false);
        time.clear(Time.TIMEZONE_UTC);
        // Undoes addOffset when given the same offsets.
        time.set(toMillis - (((dstOffsetMinutes * 60) * 1000) + (offsetSeconds * 1000)));
    }

    public static Time tomorrowStart() {
        Time time = new Time();
        time.setToNow();
        // monthDay may pass the month's last day; truncateToDay's normalize moves it into the next
        // month.
        time.monthDay++;
        truncateToDay(time);
        return time;
    }

    public static void truncateToDay(Time time) {
        time.minute = 0;
        time.second = 0;
        time.hour = 0;
        time.normalize(true);
    }

    public static Time endOfToday() {
        // Starts from nowUtc, so this is the end of the local date labelled as UTC.
        Time time = nowUtc();
        setToEndOfDay(time);
        return time;
    }

    public static void setToEndOfDay(Time time) {
        // Sets hour, minute and second to the maximums getActualMaximum reports for these field
        // codes, then normalizes.
        time.hour = time.getActualMaximum(3);
        time.minute = time.getActualMaximum(2);
        time.second = time.getActualMaximum(1);
        time.normalize(true);
    }

    public static void startOfMonth(Time time) {
        time.monthDay = 1;
        truncateToDay(time);
    }

    public static void endOfMonth(Time time) {
        time.monthDay = time.getActualMaximum(4);
        setToEndOfDay(time);
    }

    public static void startOfWeek(Time time) {
        // weekDay is 0 for Sunday, and Monday starts the week: Sunday steps back 6 days, Wednesday
        // (3) back 2, and the result may be below 1 until truncateToDay normalizes it.
        int offset = time.weekDay == 0 ? 6 : time.weekDay - 1;
        time.monthDay -= offset;
        truncateToDay(time);
    }

    public static void endOfWeek(Time time) {
        // Sunday ends the week: Sunday stays, and Wednesday (3) moves 4 days forward.
        int offset = time.weekDay == 0 ? 0 : 7 - time.weekDay;
        time.monthDay += offset;
        setToEndOfDay(time);
    }

    public static long truncateToMinute(long millis) {
        // Integer division drops seconds and millis, so 125,999 becomes 120,000; negative input
        // rounds toward zero.
        return (millis / 60000) * 60000;
    }

    public static Time todayAllDay() {
        Time time = new Time();
        time.setToNow();
        setAllDay(time);
        return time;
    }

    public static Time tomorrowAllDay() {
        Time time = new Time();
        time.setToNow();
        time.monthDay++;
        setAllDay(time);
        return time;
    }

    public static void setAllDay(Time time) {
        // toDateInt accepts only times with allDay set, which this method provides.
        time.allDay = true;
        time.second = 0;
        time.minute = 0;
        time.hour = 0;
        time.normalize(true);
    }

    public static int toDateInt(Time time) {
        if (time.allDay) {
            // month is zero-based, hence the +1: year Y, month index M and day D give Y*10000 +
            // (M+1)*100 + D, so month index 0 and day 7 end in 0107.
            return (time.year * 10000) + ((time.month + 1) * 100) + time.monthDay;
        }
        throw new IllegalArgumentException("Time must be \"allDay\"");
    }
}
