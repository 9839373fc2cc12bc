package com.jalsalix.fb;

/**
 * Opens the day, week or month that holds the given time, in millis.
 */
public interface DateSelector {
    void showDay(long millis);
    void showWeek(long millis);
    void showMonth(long millis);
}
