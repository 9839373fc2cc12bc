package com.jalsalix.fb.profile;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import com.jalsalix.fb.friends.FriendsCursorAdapter;
import com.jalsalix.social.data.FriendsContract;

import galralio.Friend;
import galralio.FriendItem;

import java.util.ArrayList;

/**
 * Loader callbacks. Retrieves friends that are for sure gonna have profiles
 */
class FriendsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

    final ProfileDataManager owner;

    FriendsLoaderCallbacks(ProfileDataManager mgr) {
        this.owner = mgr;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // These callbacks serve only the owner's loader id; any other id is rejected.
        if (id != owner.loaderId) {
            throw new IllegalArgumentException("Invalid loader id: " + id);
        }
        // we use this loader for every occasion, of which we have only one actually...

        String[] projection = {
                "upmid", "first_name", "last_name",
                "profile_picture_uri", "friend_status", "is_me"
        };


        // we now need to query for users we list as friends but not yet us. for sure friends with profiles
        String selection = "friend_status = 0 AND is_me != 1";

        // Case-insensitive ascending by first, then last name, so the sample below is the first
        // four friends alphabetically.
        String sortOrder = "first_name COLLATE NOCASE ASC, last_name COLLATE NOCASE ASC";

        return new CursorLoader(owner.context, FriendsContract.CONTENT_URI,
                projection, selection, null, sortOrder);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // nothing to do here
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        populateFriends(loader, cursor);
    }

    /**
     * Builds a sample of up to 4 friends and hands it, with the total friend count,
     * to the owner to assemble the profile.
     */
    public void populateFriends(Loader<Cursor> loader,
                                Cursor cursor) {
        // A result from any other loader is ignored and no profile is assembled.
        if (loader.getId() == owner.loaderId) {
            int friendCount = 0;
            ArrayList<Friend> friends = new ArrayList<Friend>();
            // A null or empty cursor still assembles a profile, with an empty list and a count of
            // 0.
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    // Counts every matching row, not just the sample: 10 rows give friendCount 10
                    // and 4 friends.
                    friendCount = cursor.getCount();
                    do {
                        // Get the item from cursor
                        FriendItem item =
                                new FriendsCursorAdapter.FriendCursorWrapper(cursor).toFriend();

                        Friend built = new Friend(item.upmid, item.firstName + " " + item.lastName,
                                item.pictureUri);

                        // The size check stops after the fourth friend; moveToNext runs before it,
                        // which only moves the cursor.
                        friends.add(built);
                    } while (cursor.moveToNext() && friends.size() < 4);
                }
            }

            // now assemble profile
            owner.assembleProfile(friends, friendCount);
        }
    }

}
