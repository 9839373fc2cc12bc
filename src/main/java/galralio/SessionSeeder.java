/*
 * Inserts sessions into the activity provider. seedSessions picks a random tag from the given
 * array for each of count rows and calls insertRandomSession. That method draws fuel and stars, a
 * start time within the last 60 days and a duration of 10 to 120 minutes. insertTimedSession
 * instead starts at the current time and uses a duration given in minutes. Both pass their values
 * to insertSession, which adds a fresh UUID and an idealized timestamp from TimeUtils, then
 * inserts synchronously.
 */
package galralio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.jalsalix.fuel.data.ActivityContract;

import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

public class SessionSeeder
{
    private static final Random RANDOM = new Random();
    /**
     * Computed once at class load, for that instant, and converted from milliseconds to seconds;
     * every session also passes a DST offset of 0.
     */
    private static final long TZ_OFFSET_SECONDS = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;

    /**
     * A single null entry, so that ALL_SESSION_TYPES can yield a session with no type tag.
     */
    public static final String[] EMPTY_TAGS = new String[] { null };
    public static final String[] SESSION_TYPES = new String[] {
        "HORSEBACK RIDING",
        "BICYCLING",
        "BADMINTON",
        "MIXED MARTIAL ARTS",
        "BOOTCAMP",
        "BEACH VOLLEYBALL",
        "CLEANING",
        "CLUBBING",
        "FLYING A KITE"
    };
    /**
     * Must stay below both source arrays, because static initializers run in textual order. The
     * result has 1 + 9 = 10 entries with null at index 0.
     */
    public static final String[] ALL_SESSION_TYPES = concatArrays(EMPTY_TAGS, SESSION_TYPES);

    private static final String TAG = SessionSeeder.class.getSimpleName();

    public static void seedSessions(ContentResolver resolver, int count, String[] sessionTags)
    {
        // sessionTags must be non-empty, because pickRandom calls nextInt(0) on an empty array and
        // that throws.
        for (int i = 0; i < count; ++i)
        {
            insertRandomSession(resolver, pickRandom(sessionTags));
        }
    }

    public static void insertRandomSession(ContentResolver resolver, String sessionType)
    {
        // The duration ranges from 600000 to 7200000 ms, which is 10 to 120 minutes; calories,
        // steps and distance are fixed.
        insertSession(
                resolver,
                (int) randomLong(0, 2 * 1000),
                10,
                (int) (100 * 1000),
                10 * 1000,
                (int) randomLong(0, 10),
                randomRecentTime(),
                TZ_OFFSET_SECONDS,
                0,
                randomLong(10 * 60 * 1000, 120 * 60 * 1000),
                sessionType);
    }

    /**
     * duration is in minutes: 30 becomes 30 * 60 * 1000 = 1800000 ms, computed in int before
     * widening to long.
     */
    public static void insertTimedSession(ContentResolver resolver, String sessionType, int duration)
    {
        insertSession(
                resolver,
                (int) randomLong(0, 2 * 1000),
                2000,
                (int) (2000),
                2 * 1000,
                (int) randomLong(0, 10),
                System.currentTimeMillis(),
                TZ_OFFSET_SECONDS,
                0,
                duration * 60 * 1000,
                sessionType);
    }

    /* * * * * * * * * * * * * * * * * * * *
     * HELPER METHODS
     * * * * * * * * * * * * * * * * * * * */

    private static String pickRandom(String[] array)
    {
        return array[RANDOM.nextInt(array.length)];
    }

    private static long randomLong(long min, long max)
    {
        // Inclusive on both ends, by the same truncation as in SampleDataSeeder.
        return min + (long) (Math.random() * (max - min + 1));
    }

    private static long randomRecentTime()
    {
        long current = System.currentTimeMillis();
        // 60 * 24 * 60 * 60 = 5184000 fits in an int, and multiplying by 1000L makes the 60-day
        // span, 5184000000 ms, a long.
        long deltaMillis = 60 * 24 * 60 * 60 * 1000L;
        return randomLong(current - deltaMillis, current);
    }

    private static Uri insertSession(ContentResolver resolver,
                                     int fuel,
                                     int calories,
                                     int steps,
                                     int distance,
                                     int stars,
                                     long gmtTimestamp,
                                     long tzOffset,
                                     long dstOffset,
                                     long duration,
                                     String sessionType)
    {
        Logger.info(TAG, "Create Session");
        ContentValues values = new ContentValues();
        // A new UUID for each row, so repeated seeding never reuses msp_uuid.
        values.put("msp_uuid", UUID.randomUUID().toString());
        values.put("fuel", fuel);
        values.put("calories", calories);
        values.put("steps", steps);
        values.put("stars", stars);
        values.put("distance", distance);
        values.put("gmt_timestamp", gmtTimestamp);
        // Derived by TimeUtils from the GMT time and both offsets, while the raw offsets are also
        // stored in their own columns.
        values.put("idealized_timestamp", TimeUtils.toMillisWithOffset(gmtTimestamp, tzOffset, dstOffset));
        values.put("timezone_offset", tzOffset);
        values.put("dst_offset", dstOffset);
        values.put("calibrated", false);
        values.put("type", 1);
        values.put("session_type_tag", sessionType);
        values.put("duration", duration);
        values.put("dirty", true);

        return resolver.insert(ActivityContract.ACTIVITIES_URI, values);
    }

    private static String[] concatArrays(String[] first, String[] second)
    {
        int firstLength = first.length;
        int secondLength = second.length;
        // The result length is the sum of the two lengths; first fills the front and second
        // follows at index firstLength.
        String[] result = new String[firstLength + secondLength];
        System.arraycopy(first, 0, result, 0, firstLength);
        System.arraycopy(second, 0, result, firstLength, secondLength);
        return result;
    }

}
