/*
 * Friends header for a profile: it inflates a title, a See All button and four fixed friend cells,
 * gives each of these clickable children the same click listener, and tags each cell with its slot
 * index. Callers then fill slots with showFriend, blank them with hideFriend and set the heading
 * with setFriendListTitle. All three address cells by the same index used in the ids array.
 */
package com.jalsalix.fb.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;

import galralio.Friend;

import java.util.ArrayList;

public class ProfileFriendsListView extends LinearLayout {

    // Interface

    public interface FriendListener {
        public void onSeeAllClicked();
        public void onFriendClicked(int friendPosition);
    }

    FriendListener listener;

    // Widgets

    private Button seeAllButton;
    private TextView titleText;

    // Friends

    Integer[] friendImageIds = { R.id.profile_friend_image_view_0,
            R.id.profile_friend_image_view_1,
            R.id.profile_friend_image_view_2,
            R.id.profile_friend_image_view_3 };
    /**
     * Filled in constructor order, so a position in this list equals the index into friendImageIds
     * and the tag on that cell.
     */
    ArrayList<ProfileFriendsListImageView> friendImageViews;

    private final View.OnClickListener clickListener = new ProfileFriendsClickListener(this);
    private final Context context;

    public ProfileFriendsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater.from(context).inflate(R.layout.profile_friend_list, this);

        // See All
        this.seeAllButton = (Button) this.findViewById(R.id.profile_see_all_button);
        this.seeAllButton.setOnClickListener(this.clickListener);

        // Title
        this.titleText = (TextView) this.findViewById(R.id.profile_friends_title_text);

        // Friend images
        friendImageViews = new ArrayList<ProfileFriendsListImageView>();
        for (int i = 0; i < friendImageIds.length; i += 1) {
            setupProfileFriendImageContainer(i);
        }
    }

    /**
     * A positive count is formatted into the title pattern, so 12 gives that pattern with 12
     * substituted. Zero or a negative count falls back to the plain title without a number.
     */
    public void setFriendListTitle(int friendCount) {
        String format = this.context.getString(R.string.profile_friends_title_format);
        String replacementString;
        if (friendCount > 0) {
            replacementString = String.format(format, friendCount);
        }
        else {
            // No friend count available
            replacementString = this.context.getString(R.string.profile_friends_title);
        }
        this.titleText.setText(replacementString);
    }

    private void setupProfileFriendImageContainer(int index) {
        // Requires the inflated layout to hold a ProfileFriendsListImageView under each id;
        // otherwise the cast or the listener call below fails.
        ProfileFriendsListImageView friendImageContainer = (ProfileFriendsListImageView) this.findViewById(friendImageIds[index]);
        friendImageContainer.setOnClickListener(this.clickListener);
        friendImageContainer.setTag(index);
        this.friendImageViews.add(friendImageContainer);
    }

    public void hideFriend(int index) {
        // Out-of-range indexes are ignored. INVISIBLE keeps the cell's space, so the other friends
        // do not shift.
        if (index >= 0 && index < this.friendImageViews.size()) {
            ProfileFriendsListImageView imageContainer = this.friendImageViews.get(index);
            if (imageContainer != null) {
                imageContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void showFriend(Friend friend, int index) {
        // A null friend or an index outside the slots leaves the cell unchanged.
        if (index >= 0 && index < this.friendImageViews.size() && friend != null) {
            ProfileFriendsListImageView imageContainer = this.friendImageViews.get(index);
            if (imageContainer != null) {
                imageContainer.setFriend(friend.imageUrl, friend.name);
                imageContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setListener(FriendListener listener) {
        this.listener = listener;
    }
}
