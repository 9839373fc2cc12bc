/*
 * Cursor-backed list adapter for friend rows. newView inflates each row. bindView wraps the
 * current cursor row in FriendCursorWrapper, builds a FriendItem from it, and fills in the name,
 * the network avatar and the pending marker. It reads the cursor directly and does not share the
 * list model of BaseFriendsAdapter.
 */
package com.jalsalix.fb.friends;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jalsalix.fb.R;

import galralio.FriendItem;
import galralio.ImageUrlValidator;
import galralio.TaggedInvitation;
import galralio.VolleyProvider;

public class FriendsCursorAdapter extends CursorAdapter {

    private final LayoutInflater inflater;
    private final Context context;

    public FriendsCursorAdapter(Context context, Cursor cursor){
        // Flags 0 asks CursorAdapter for no automatic requery or content observer.
        super(context, cursor, 0);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list view attaches the row itself.
        return inflater.inflate(R.layout.friends_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The wrapper reads the adapter's cursor at its current position. It is not closed,
        // because closing a CursorWrapper closes the wrapped cursor.
        FriendCursorWrapper friendCursor = new FriendCursorWrapper(cursor);
        FriendItem friend = friendCursor.toFriend();

        TextView name = (TextView) view.findViewById(R.id.friends_result_text);
        name.setText(friend.displayName);

        String url = friend.pictureUri;

        NetworkImageView icon = (NetworkImageView) view.findViewById(R.id.friends_result_icon);
        icon.setDefaultImageResId(R.drawable.icon_global_default_avatar);
        // Default and error images are the same avatar, so a failed load looks like a missing
        // picture.
        icon.setErrorImageResId(R.drawable.icon_global_default_avatar);

        if (ImageUrlValidator.isValidImageUrl(url)) {
            icon.setImageUrl(url, VolleyProvider.getImageLoader(this.context));
        } else {
            // Null is passed for a URL that fails validation, so a reused row does not keep the
            // previous friend's image URL.
            icon.setImageUrl(null, VolleyProvider.getImageLoader(this.context));
        }

        // The friend_status column becomes type, and a value of 1 shows the pending marker.
        if (friend.type == 1) {
            ImageView pending = (ImageView) view.findViewById(R.id.friends_result_pending);
            pending.setVisibility(View.VISIBLE);
        }

    }

    public static class FriendCursorWrapper extends CursorWrapper {

        public FriendCursorWrapper(Cursor cursor) {
            super(cursor);
        }

        /**
         * The cursor must supply first_name, last_name, upmid, friend_status and
         * profile_picture_uri; friend_status is stored as the item's type.
         */
        public FriendItem toFriend() {
            TaggedInvitation.Builder builder = new TaggedInvitation.Builder();
            return builder.reset()
                    .setFirstName(getString(getColumnIndex("first_name")))
                    .setLastName(getString(getColumnIndex("last_name")))
                    .setUpmid(getString(getColumnIndex("upmid")))
                    .setType(getInt(getColumnIndex("friend_status")))
                    .setPictureUri(getString(getColumnIndex("profile_picture_uri")))
                    .build();
        }
    }
}
