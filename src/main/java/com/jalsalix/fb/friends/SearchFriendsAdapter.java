/*
 * Adapter for search results that binds each FriendItem into a friends_list_item row, reusing
 * recycled views through the FriendViewHolder in the view tag. Each row shows a name and an
 * avatar. People who are neither friends nor pending also get an add button handled by
 * SearchInviteClickListener.
 */
package com.jalsalix.fb.friends;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jalsalix.fb.R;

import galralio.FriendItem;
import galralio.ImageUrlValidator;
import galralio.VolleyProvider;

import java.util.List;

public class SearchFriendsAdapter extends BaseFriendsAdapter {

    public SearchFriendsAdapter(Context context, List<FriendItem> friends) {
        super(context, friends);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FriendViewHolder holder;
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.friends_list_item, parent, false);
            holder = new FriendViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (FriendViewHolder) view.getTag();
        }
        // Unlike FriendsAdapter, no subtype cast is made here, so any FriendItem in the list is
        // accepted.
        FriendItem friend = friends.get(position);
        holder.name.setText(friend.displayName);

        String profileUrl = friend.pictureUri;
        holder.icon.setDefaultImageResId(R.drawable.icon_global_default_avatar);
        holder.icon.setErrorImageResId(R.drawable.icon_global_default_avatar);
        if (ImageUrlValidator.isValidImageUrl(profileUrl)) {
            holder.icon.setImageUrl(profileUrl, VolleyProvider.getImageLoader(context));
        } else {
            // A null URL clears any picture left from a recycled row and shows the default avatar.
            holder.icon.setImageUrl(null, VolleyProvider.getImageLoader(context));
        }
        if ((!friend.isFriend) && (!friend.isPending)) {
            holder.pendingIcon.setVisibility(View.GONE);
            holder.addButton.setVisibility(View.VISIBLE);
            // The click listener disables the button, so it is enabled again on each bind in case
            // this view was recycled.
            holder.addButton.setEnabled(true);
            holder.addButton.setOnClickListener(new SearchInviteClickListener(this, friend));
        } else {
            if (friend.isPending) {
                holder.addButton.setVisibility(View.GONE);
                holder.pendingIcon.setVisibility(View.VISIBLE);
            } else {
                // Existing friends get neither the add button nor the pending icon.
                holder.addButton.setVisibility(View.GONE);
                holder.pendingIcon.setVisibility(View.GONE);
            }
        }
        return view;
    }

}
