/*
 * Lists friend entries under one header row: position 0 is a header showing how many entries there
 * are, and position i shows entry i - 1. Each entry row shows a name, an avatar fetched from its
 * picture URL through the shared Volley image loader, and an add button, a pending icon or
 * neither. Row clicks and add-button clicks go through FriendClickListener and
 * InviteClickListener, which read the adapter's listener fields when the click happens.
 */
package com.jalsalix.fb.friends;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jalsalix.fb.R;

import galralio.ExtendedInvitation;
import galralio.FriendItem;
import galralio.ImageUrlValidator;
import galralio.VolleyProvider;

import java.util.List;

public class ContactsAdapter extends BaseFriendsAdapter
{

    /**
     * Read by FriendClickListener at click time; until setClickListener is called it is null and
     * row clicks are dropped.
     */
    FriendSelectedListener listener;


    public ContactsAdapter(Context context, List<FriendItem> friends)
    {
        super(context, friends);
    }


    @Override
    public int getViewTypeCount()
    {
        // Two types let the ListView recycle header views and entry views separately, so the
        // convertView given to getView matches the layout whose holder is cast from its tag.
        return 2;
    }


    @Override
    public int getCount()
    {
        // One extra position for the header, so an empty list still has a count of 1 and shows
        // only the header.
        return super.getCount() + 1;
    }


    @Override
    public int getItemViewType(int i)
    {
        if (i == 0)
        {
            return 0;
        } else
        {
            return 1;
        }
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        int type = getItemViewType(i);
        switch (type)
        {
            case 0:
                String formatted;
                HeaderViewHolder headerHolder;
                if (view == null)
                {
                    view = inflater.inflate(R.layout.friends_contacts_header, viewGroup, false);
                    headerHolder = new HeaderViewHolder(view);
                    view.setTag(headerHolder);
                } else
                {
                    headerHolder = (HeaderViewHolder) view.getTag();
                }
                // The count comes from the list size, not getCount, so it leaves out the header
                // row: with 5 entries the string resource gets "5".
                formatted = String
                        .format(context.getString(R.string.friends_on_nike), String.valueOf
                                (friends.size()));
                headerHolder.label.setText(formatted);
                break;
            case 1:
                String image;
                FriendViewHolder friendHolder;
                if (view == null)
                {
                    view = inflater.inflate(R.layout.friends_list_item, viewGroup, false);
                    friendHolder = new FriendViewHolder(view);
                    view.setTag(friendHolder);
                } else
                {
                    friendHolder = (FriendViewHolder) view.getTag();
                }
                // Shift by one past the header, so position 1 reads entry 0; every entry must be
                // an ExtendedInvitation or this cast fails.
                ExtendedInvitation item = (ExtendedInvitation) friends.get(i - 1);
                // A new listener is set on each bind so a recycled row reports the entry it shows
                // now, not the one it showed before.
                view.setOnClickListener(new FriendClickListener(this, item));

                friendHolder.name.setText(item.displayName);
                image = item.pictureUri;
                friendHolder.icon.setDefaultImageResId(R.drawable.icon_global_default_avatar);
                friendHolder.icon.setErrorImageResId(R.drawable.icon_global_default_avatar);
                // An invalid URL still gets a setImageUrl call with null, which replaces the URL a
                // recycled row kept from its earlier entry.
                if (ImageUrlValidator.isValidImageUrl(image))
                {
                    friendHolder.icon.setImageUrl(image, VolleyProvider.getImageLoader(context));
                } else
                {
                    friendHolder.icon.setImageUrl(null, VolleyProvider.getImageLoader(context));
                }
                // Not a friend and not pending shows the add button; pending shows the pending
                // icon even when isFriend is also true; a friend who is not pending shows neither.
                // Each branch sets both views because a recycled row may carry another state.
                if (!item.isFriend && !item.isPending)
                {
                    friendHolder.pendingIcon.setVisibility(View.GONE);
                    friendHolder.addButton.setVisibility(View.VISIBLE);
                    friendHolder.addButton.setOnClickListener
                            (new InviteClickListener(this, item));
                } else if (item.isPending)
                {
                    friendHolder.addButton.setVisibility(View.GONE);
                    friendHolder.pendingIcon.setVisibility(View.VISIBLE);
                } else
                {
                    friendHolder.addButton.setVisibility(View.GONE);
                    friendHolder.pendingIcon.setVisibility(View.GONE);
                }


        }

        return view;
    }


    public void setClickListener(FriendSelectedListener listener)
    {
        this.listener = listener;
    }

    public interface FriendSelectedListener
    {
        void onFriendSelected(FriendItem friend);
    }


}
