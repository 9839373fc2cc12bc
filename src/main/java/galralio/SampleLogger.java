/*
 * Writes each row of a sample Cursor to the debug log, then one line of column totals. It looks up
 * the optional fuel, calories, steps, stars and distance columns once and picks the first
 * timestamp column present. Each row prints whichever of those values exist, with the time in RFC
 * 3339 form in UTC or in the device zone as asked. At the end the cursor is moved back to its
 * first row so the caller can read it again.
 */
package galralio;

import android.database.Cursor;
import android.text.format.Time;

public class SampleLogger {
    public static void logSamples(String logTag, Cursor values, boolean isUtcTime) {
        if (values.moveToFirst()) {
            int count = 0;
            long totalFuel = 0;
            long totalCalories = 0;
            long totalSteps = 0;
            long totalStars = 0;
            long totalDistance = 0;
            // The default constructor uses the device zone, so isUtcTime only changes how the
            // timestamp is rendered.
            Time time = isUtcTime ? new Time("UTC") : new Time();
            int distanceIndex = values.getColumnIndex("distance");
            // Values start at 0 and stay 0 for absent columns, so adding them to the totals adds
            // nothing.
            long distanceValue = 0;
            int caloriesIndex = values.getColumnIndex("calories");
            long caloriesValue = 0;
            int fuelIndex = values.getColumnIndex("fuel");
            long fuelValue = 0;
            int starsIndex = values.getColumnIndex("stars");
            long starsValue = 0;
            int stepsIndex = values.getColumnIndex("steps");
            long stepsValue = 0;
            // Timestamp preference is idealized, then binned, then gmt; if none of them exists
            // getColumnIndexOrThrow throws IllegalArgumentException.
            int timeIndex = values.getColumnIndex("idealized_timestamp");
            if (timeIndex == -1) {
                timeIndex = values.getColumnIndex("binned_timestamp");
                if (timeIndex == -1) {
                    timeIndex = values.getColumnIndexOrThrow("gmt_timestamp");
                }
            }
            StringBuilder builder = new StringBuilder();
            do {
                // The builder is reused across rows, so it is cleared before each row's line.
                builder.setLength(0);
                time.set(values.getLong(timeIndex));
                if (fuelIndex >= 0) {
                    fuelValue = values.getLong(fuelIndex);
                    builder.append("Fuel: ").append(fuelValue).append(", ");
                }
                if (caloriesIndex >= 0) {
                    caloriesValue = values.getLong(caloriesIndex);
                    builder.append("Calories: ").append(caloriesValue).append(", ");
                }
                if (stepsIndex >= 0) {
                    stepsValue = values.getLong(stepsIndex);
                    builder.append("Steps: ").append(stepsValue).append(", ");
                }
                if (starsIndex >= 0) {
                    starsValue = values.getLong(starsIndex);
                    builder.append("Stars: ").append(starsValue).append(", ");
                }
                if (distanceIndex >= 0) {
                    distanceValue = values.getLong(distanceIndex);
                    builder.append("Distance: ").append(distanceValue).append(", ");
                }
                // format3339(false) gives the full date and time rather than a date alone.
                builder.append(" @ ").append(time.format3339(false));
                Logger.debug(logTag, builder.toString());
                // Totals are long sums: three rows with steps 100, 250 and 0 end with Steps: 350.
                totalFuel += fuelValue;
                totalCalories += caloriesValue;
                totalSteps += stepsValue;
                totalStars += starsValue;
                totalDistance += distanceValue;
                count++;
            } while (values.moveToNext());
            builder.setLength(0);
            builder.append("Totals: ");
            if (fuelIndex >= 0) {
                builder.append("Fuel: ").append(totalFuel).append(", ");
            }
            if (caloriesIndex >= 0) {
                builder.append("Calories: ").append(totalCalories).append(", ");
            }
            if (stepsIndex >= 0) {
                builder.append("Steps: ").append(totalSteps).append(", ");
            }
            if (starsIndex >= 0) {
                builder.append("Stars: ").append(totalStars).append(", ");
            }
            if (distanceIndex >= 0) {
                builder.append("Distance: ").append(totalDistance).append(", ");
            }
            Logger.debug(logTag, builder.toString());
            // Rewinds so the caller gets the cursor back at its first row.
            values.moveToFirst();
            return;
        }
        // Reached only for an empty cursor, which is neither read nor moved.
        Logger.debug(logTag, "No samples received");
    }
}
