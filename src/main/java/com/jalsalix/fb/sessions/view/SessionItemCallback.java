package com.jalsalix.fb.sessions.view;

import android.content.ContentValues;

/**
 * Provide generic (i.e., common) ways of interacting with session items.
 */
public interface SessionItemCallback
{
    /**
     * Extended by SessionTypeCallback and SingleSessionCallback, so both row kinds share this
     * click method.
     */
    void onSessionClick(ContentValues data);
}
