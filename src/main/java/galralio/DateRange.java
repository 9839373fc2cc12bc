/*
 * Mutable start and end millisecond times of an inclusive range of days.
 */
package galralio;

public class DateRange {
    public long endTime;
    public long startTime;
}
