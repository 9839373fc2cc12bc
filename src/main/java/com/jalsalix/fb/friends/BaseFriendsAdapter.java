/*
 * Base list adapter for friend rows. It holds a replaceable list of FriendItem, the inflater and
 * context that subclasses use to build rows, and two optional callbacks for invite and contact
 * clicks. The view holders cache row widgets so subclasses look them up once per inflated view.
 * The row count follows whatever list was last supplied. Items and ids are not exposed through the
 * adapter API.
 */
package com.jalsalix.fb.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jalsalix.fb.R;

import galralio.FallbackNameInvitation;
import galralio.FriendItem;

import java.util.List;

public abstract class BaseFriendsAdapter extends BaseAdapter {

    protected final static String TAG = BaseFriendsAdapter.class.getSimpleName();

    protected List<FriendItem> friends;
    protected final LayoutInflater inflater;
    protected final Context context;
    protected OnInviteListener inviteListener;
    protected OnContactClickListener clickListener;

    public interface OnInviteListener {
        void onInvite(FriendItem friend);
    }

    public interface OnContactClickListener {
        void onContactClick(FallbackNameInvitation fallback);
    }

    public BaseFriendsAdapter(Context context, List<FriendItem> friends) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.friends = friends;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be shown before any friends are loaded.
        return friends != null ? friends.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Always null, so rows must be read from friends by position rather than through getItem.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Only swaps the reference; callers must call notifyDataSetChanged afterwards for the list to
     * redraw.
     */
    public void setFriends(List<FriendItem> friends) {
        this.friends = friends;
    }

    public void setInviteListener(OnInviteListener listener) {
        this.inviteListener = listener;
    }

    public void setClickListener(OnContactClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * The layout must contain friends_result_icon, because the placeholder drawable is set on it
     * as soon as the holder is built; rows show that placeholder until a network image loads.
     */
    protected class FriendViewHolder {
        protected TextView name;
        protected NetworkImageView icon;
        protected ImageView addButton;
        protected ImageView pendingIcon;
        protected ImageView emailIcon;

        public FriendViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.friends_result_text);
            icon = (NetworkImageView) view.findViewById(R.id.friends_result_icon);
            icon.setDefaultImageResId(R.drawable.profile_thumbnail_friends_placeholder);
            addButton = (ImageView) view.findViewById(R.id.friends_result_add);
            pendingIcon = (ImageView) view.findViewById(R.id.friends_result_pending);
            emailIcon = (ImageView) view.findViewById(R.id.friends_result_email);
        }
    }

    protected class HeaderViewHolder {
        protected TextView label;

        public HeaderViewHolder(View view) {
            label = (TextView) view.findViewById(R.id.contacts_header_label);
        }
    }

}
