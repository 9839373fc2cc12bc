package com.jalsalix.fb.profile;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

/**
 * We have to query the Friends database to get our status with this user
 */
class FriendStatusQueryHandler extends AsyncQueryHandler {

    final ProfileDataManager owner;

    FriendStatusQueryHandler(ProfileDataManager profileDataManager, ContentResolver cr) {
        super(cr);
        this.owner = profileDataManager;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // -1 means no row was found or no cursor came back; the request is still issued with that
        // status.
        int status = -1;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // The column is in the projection set by queryFriendStatus.
                status = cursor.getInt(cursor.getColumnIndex("friend_status"));
            }

        } finally {
            // The cursor is closed even if reading it throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        // ready to issue the request
        owner.requestProfile(status);
    }

}
