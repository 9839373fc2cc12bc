package com.jalsalix.nikerf.data;

import java.util.Calendar;

/**
 * Calendar key value pair.
 */
public class CalendarKeyValuePair extends KeyValuePair<Calendar> {

    /**
     * Constructs CalendarKeyValuePair with initial key and value data.
     * @param key The initial key to use in NikeData key value pair.
     * @param value The initial value to use in NikeData key value pair.
     */
    public CalendarKeyValuePair(String key, Calendar value) {
        // The Calendar is stored as given, so later changes to it through the caller's reference
        // show up here.
        super(key, value);
    }
}
