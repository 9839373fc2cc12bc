/*
 * List adapter that splits the friends into two sorted sections, those with the emailExists flag
 * set and those without it, each under a header that shows its count. refreshLists rebuilds both
 * sections from the inherited friends list whenever setFriends or notifyDataSetChanged runs.
 * getView maps each list position either to a header or to an index in one section. First-section
 * rows get a FriendActionClickListener and offer add or show pending. Second-section rows show
 * pending or an email invite action.
 */
package com.jalsalix.fb.friends;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jalsalix.fb.R;

import galralio.FallbackNameInvitation;
import galralio.FriendItem;
import galralio.ImageUrlValidator;
import galralio.VolleyProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists contacts already on Nike, followed by contacts to invite, each under a section header
 */
public class ProviderActionCallbacks extends BaseFriendsAdapter
{
    /**
     * Both lists are derived state, cleared and refilled by refreshLists. Change friends and
     * refresh rather than editing these.
     */
    private List<FriendItem> onNikeFriends = new ArrayList<FriendItem>();
    private List<FriendItem> inviteFriends = new ArrayList<FriendItem>();

    ItemClickListener itemClickListener;

    public ProviderActionCallbacks(Context context, List<FriendItem> friendItems)
    {
        super(context, friendItems);
    }

    //-----------------------------
    //Housekeeping & convenience
    //-----------------------------

    @Override
    public void setFriends(List<FriendItem> friends)
    {
        super.setFriends(friends);
        refreshLists();
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
        refreshLists();
    }

    //----------------------------------
    //View stuff
    //---------------------------------

    @Override
    public int getViewTypeCount()
    {
        // Two row types, header (0) and friend (1). The list recycles a view only into a row of
        // the same type, so the holder cast in getView matches.
        return 2;
    }

    @Override
    public int getCount()
    {
        // Adds the two header rows. With 3 flagged and 2 unflagged friends and super.getCount()
        // returning 5, the list has 7 rows.
        return super.getCount() + 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Headers sit at 0 and right after the first section. With 3 flagged friends that is 0 and
        // 4, so rows 1 to 3 and 5 to 6 are friends.
        return position == 0 || position == 1 + onNikeFriends.size() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        switch (getItemViewType(position))
        {
            //section header
            case 0:
                HeaderViewHolder holder;

                if (convertView == null)
                {
                    view = inflater.inflate(R.layout.friends_contacts_header, parent, false);
                    holder = new HeaderViewHolder(view);
                    view.setTag(holder);
                }
                else
                {
                    holder = (HeaderViewHolder) view.getTag();
                }

                if (position == 0)
                {
                    holder.label.setText(buildOnNikeHeader());
                }
                else
                {
                    holder.label.setText(buildInviteHeader());
                }

                break;

            //friend item
            case 1:
            {
                FriendViewHolder friendViewHolder;
                FallbackNameInvitation friend;

                if (convertView == null)
                {
                    view = inflater.inflate(R.layout.friends_list_item, parent, false);
                    friendViewHolder = new FriendViewHolder(view);
                    view.setTag(friendViewHolder);
                }
                else
                {
                    friendViewHolder = (FriendViewHolder) convertView.getTag();
                }

                if (position <= onNikeFriends.size())
                {
                    // We're on the 'On Nike' range
                    friend = (FallbackNameInvitation) onNikeFriends.get(position - 1);

                    // A new listener is bound on each bind, since the row view may have been
                    // recycled from another friend.
                    view.setOnClickListener(new FriendActionClickListener(this, friend));
                }
                else
                {
                    // We're on the 'invite' range
                    int inviteIndex = position - onNikeFriends.size() - 2;

                    // Skips both headers and the first section: with 3 flagged friends, position 5
                    // gives index 0 and position 6 gives 1.
                    friend = (FallbackNameInvitation) inviteFriends.get(inviteIndex);
                    // Cleared because a recycled view may still hold the click listener of a
                    // first-section row.
                    view.setOnClickListener(null);
                }

                //what to display
                friendViewHolder.name.setText(friend.displayName);

                //don't forget the avatar image
                String url = friend.pictureUri;
                // Placeholder and error images are set before the URL, so a slow or failing load
                // shows the default avatar.
                friendViewHolder.icon.setDefaultImageResId(R.drawable.icon_global_default_avatar);
                friendViewHolder.icon.setErrorImageResId(R.drawable.icon_global_default_avatar);

                if (ImageUrlValidator.isValidImageUrl(url))
                {
                    friendViewHolder.icon.setImageUrl(url, VolleyProvider.getImageLoader(context));
                }
                else
                {
                    // Passes a null URL instead of skipping the call, so a recycled row drops the
                    // previous friend's picture and shows the default.
                    friendViewHolder.icon.setImageUrl(null, VolleyProvider.getImageLoader(context));
                }

                //choose primary action
                if (friend.emailExists)
                {
                    // Reached only for first-section rows, since refreshLists splits on the same
                    // flag. Pending wins over friend when both are set.
                    if (friend.isFriend || friend.isPending)
                    {
                        if (friend.isPending)
                        {
                            //pending
                            friendViewHolder.addButton.setVisibility(View.GONE);
                            friendViewHolder.pendingIcon.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            //already friends
                            friendViewHolder.addButton.setVisibility(View.GONE);
                            friendViewHolder.pendingIcon.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        //add friend
                        friendViewHolder.pendingIcon.setVisibility(View.GONE);
                        friendViewHolder.addButton.setVisibility(View.VISIBLE);
                        // Enabled on every bind so whatever state this button had in its previous
                        // row does not carry over.
                        friendViewHolder.addButton.setEnabled(true);
                        friendViewHolder.addButton.setOnClickListener(new PrimaryActionClickListener(this, friend));
                    }

                    //hide email icon
                    friendViewHolder.emailIcon.setVisibility(View.GONE);
                }
                else
                {
                    //choose secondary action
                    if (friend.isPending)
                    {
                        // In invite rows, pending shows only the pending icon. Otherwise the email
                        // icon is the only action, with a listener bound per row.
                        friendViewHolder.addButton.setVisibility(View.GONE);
                        friendViewHolder.pendingIcon.setVisibility(View.VISIBLE);
                        friendViewHolder.emailIcon.setVisibility(View.GONE);
                    }
                    else
                    {
                        friendViewHolder.addButton.setVisibility(View.GONE);
                        friendViewHolder.pendingIcon.setVisibility(View.GONE);
                        friendViewHolder.emailIcon.setVisibility(View.VISIBLE);
                        friendViewHolder.emailIcon.setEnabled(true);
                        friendViewHolder.emailIcon.setOnClickListener(new SecondaryActionClickListener(this, friend));
                    }
                }
                break;
            }
        }

        return view;
    }

    //-------------------------------
    //Internal logic
    //-------------------------------

    private void refreshLists()
    {
        //prepare lists
        onNikeFriends.clear();
        inviteFriends.clear();

        // Every item must be a FallbackNameInvitation or the cast throws ClassCastException. An
        // empty friends list leaves both sections empty, giving just the two headers.
        for (FriendItem friendItem : friends)
        {
            FallbackNameInvitation friend = (FallbackNameInvitation) friendItem;

            if (friend.emailExists)
            {
                onNikeFriends.add(friend);
            }
            else
            {
                inviteFriends.add(friend);
            }
        }

        //sort
        Collections.sort(onNikeFriends, new FriendComparator("", null, false));
        Collections.sort(inviteFriends, new FriendComparator("", null, false));
    }

    private String buildOnNikeHeader()
    {
        // The count is passed as a string into the resource's format pattern; with 3 flagged
        // friends it substitutes "3".
        return String.format(context.getString(R.string.friends_contacts_on_nike), String.valueOf(onNikeFriends.size()));
    }

    private String buildInviteHeader()
    {
        return String.format(context.getString(R.string.friends_invite_to_nike), String.valueOf(inviteFriends.size()));
    }

    //-----------------------------
    //Callback
    //-----------------------------

    public static interface ItemClickListener
    {
        void onItemClick(FriendItem friendItem);
    }

    public void setItemClickListener(ItemClickListener itemClickListener)
    {
        this.itemClickListener = itemClickListener;
    }
}
