package com.jalsalix.nikerf.data;

/**
 * Session record data.
 */
public class SessionRecord extends Session {
    /**
     * Constructs a new SessionRecord instance with the specified marker.
     *
     * @param marker The marker to associate with the new set of data.
     */
    public SessionRecord(String marker) {
        // It has the same fields and marker rules as Session.
        super(marker);
    }
}
