/*
 * Fills the friends provider with rows of random profile data. seedProfiles runs count times. Each
 * time it draws a first and last name from the two fixed lists and derives a lower-case screen
 * name and picture URL from them. It also draws a random ten-digit id and random fuel totals.
 * insertProfile maps these onto provider columns and inserts each row synchronously on the calling
 * thread. Nothing checks ids for uniqueness, so repeated draws can produce duplicate upmid values.
 */
package galralio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.jalsalix.social.data.FriendsContract;

import java.util.Random;

/**
 * Creates friend profiles filled with random data and inserts them
 * into the friends provider.
 */

public class SampleDataSeeder
{
    /**
     * toString() yields the fully qualified form with a "class " prefix, unlike the
     * getSimpleName() tags used elsewhere.
     */
    private static final String TAG = SampleDataSeeder.class.toString();

    /**
     * Shared generator for picking list indices; numeric ranges go through Math.random in
     * randomLong instead.
     */
    private static final Random RANDOM = new Random();

    /**
     * Indices come from nextInt(length), so entries can be added or removed here without breaking
     * the picks.
     */
    private static String[] FIRST_NAMES =
    {"Jacquline", "Carmel", "Timika", "Cordia", "Jesusa",
        "Saundra", "Roni", "Hildegard", "Vivan", "Gennie",
        "Rosendo", "Weston", "Tom", "Rocky", "Reynaldo",
        "Irmgard", "Lady", "Sammy", "Lawana", "Cassy",
        "Aura", "Kandra", "Teresa", "Tennille", "Laura",
        "Ty", "Ermelinda", "Emilio", "Tiffany", "Cleotilde",
        "Nadia", "Estefana", "Shane", "Taisha", "Altha",
        "Tamiko", "Lorena", "Fritz", "Tessie", "Janelle",
        "Theodora", "Linn", "Alicia", "Rosio", "Farah",
        "Tia", "Princess", "Evita", "Leilani", "Dominique"};

    private static String[] LAST_NAMES =
    {"Millner", "Herbert", "Primavera", "Fritze", "Ting",
        "Noss", "Schaub", "Vester", "Friedel", "Gassett",
        "Wirta", "Mcclenny", "Cantrelle", "Raschke", "Grieve",
        "Sasse", "Mac", "Mignone", "Roesner", "Durrah",
        "Darrah", "Zamarripa", "Shuey", "Riojas", "Prom",
        "Crossno", "Westfall", "Morena", "Greenleaf", "Smead",
        "Tamashiro", "Zerby", "Didomenico", "Ridley", "Raysor",
        "Childress", "Palka", "Duty", "Daub", "Padula",
        "Stump", "Tomas", "Shuck", "Hepler", "Rentschler",
        "Frese", "Lofland", "Toomey", "Kowaleski", "Brazier"};

    public static void seedProfiles(ContentResolver resolver, int count)
    {
        // A count of zero or less inserts nothing.
        for (int i = 0; i < count; ++i)
        {
            // Make random data for an SQL row and insert it:
            String firstName = randomName();
            // Picks the last name the same way randomName picks the first name.
            String lastName = LAST_NAMES[RANDOM.nextInt(LAST_NAMES.length)];
            // For example, first name "Tom" and last name "Mac" give "tom_mac".
            String screenName = buildScreenName(firstName, lastName);
            // The URL is a fixed prefix followed by the screen name; it is stored as is, with no
            // validity check.
            String imageUri = buildPictureUrl(screenName);
            // Both timestamps are read in the same iteration, in milliseconds.
            long totalsLastUpdateTimestamp = System.currentTimeMillis();
            // Two separate clock reads, so the two timestamps can differ by a millisecond.
            long lastActivityTimestamp = System.currentTimeMillis();
            // Every seeded row gets the same bitmask value of 1.
            int appsUsedBitmask = 1;
            String upmid = randomUpmid();

            // The weekly values fill fuelThisWeek and fuelLastWeek, and the daily values fill
            // fuelToday and fuelYesterday, in parameter order.
            insertProfile(resolver, upmid,
                    screenName,
                    firstName,
                    lastName,
                    imageUri,
                    appsUsedBitmask,
                    totalsLastUpdateTimestamp,
                    lastActivityTimestamp,
                    randomWeeklyFuel(),
                    randomWeeklyFuel(),
                    randomDailyFuel(),
                    randomDailyFuel());
        }
    }

    private static String randomUpmid()
    {
        // The inclusive range 1000000000 to 9999999999 always gives exactly ten digits with no
        // leading zero.
        String partial = String.valueOf(randomLong(1000000000L, 9999999999L));

        return partial;
    }

    private static String randomName()
    {
        return FIRST_NAMES[RANDOM.nextInt(FIRST_NAMES.length)];
    }

    private static String buildScreenName(String firstName, String lastName)
    {
        // toLowerCase() with no argument uses the default locale.
        return firstName.toLowerCase() + '_' + lastName.toLowerCase();
    }

    private static String buildPictureUrl(String screenName)
    {
        return "http://google.com/img/" + screenName;
    }

    private static int randomDailyFuel()
    {
        // Yields 0 to 2000 inclusive.
        return (int) randomLong(0, 2 * 1000);
    }

    private static int randomWeeklyFuel()
    {
        // Yields 0 to 14000 inclusive, which fits in an int before the cast.
        return (int) randomLong(0, 14 * 1000);
    }

    private static long randomLong(long min, long max)
    {
        // Both bounds are inclusive: Math.random() is in [0,1), so the product truncates to 0
        // through max-min. For example, min 0 and max 2000 scale by 2001, and the largest result
        // is 2000.
        return min + (long) (Math.random() * (max - min + 1));
    }

    public static Uri insertProfile(ContentResolver resolver,
                                    String upmid,
                                    String screenName,
                                    String firstName,
                                    String lastName,
                                    String pictureUri,
                                    int appsUsedBitmask,
                                    long totalsLastUpdateTimestamp,
                                    long lastActivityTimestamp,
                                    int fuelThisWeek,
                                    int fuelLastWeek,
                                    int fuelToday,
                                    int fuelYesterday)
    {
        ContentValues values = new ContentValues();
        values.put("upmid", upmid);
        values.put("screen_name", screenName);
        values.put("first_name", firstName);
        values.put("last_name", lastName);
        values.put("profile_picture_uri", pictureUri);
        values.put("apps_used_bitmask", appsUsedBitmask);
        values.put("totals_updated_timestamp", totalsLastUpdateTimestamp);
        values.put("last_activity_timestamp", lastActivityTimestamp);
        values.put("fuel_this_week", fuelThisWeek);
        values.put("fuel_last_week", fuelLastWeek);
        values.put("fuel_today", fuelToday);
        values.put("fuel_yesterday", fuelYesterday);

        // The whole row is logged before insertion.
        Logger.info(TAG, "Inserting ContentValues: " + values.toString());

        // Returns the provider's Uri for the new row.
        return resolver.insert(FriendsContract.CONTENT_URI, values);
    }

}
