/*
 * Friend cell that inflates an avatar-plus-name layout into itself. On each setFriend call it
 * either loads the friend's picture through the shared Volley image loader or, when the URL fails
 * validation, falls back to a bundled placeholder.
 */
package com.jalsalix.fb.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jalsalix.fb.R;

import galralio.ImageUrlValidator;
import galralio.VolleyProvider;

public class ProfileFriendsListImageView extends RelativeLayout {
    private NetworkImageView avatarView;
    private TextView nameText;
    private final Context context;

    public ProfileFriendsListImageView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ProfileFriendsListImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.profile_friend_list_item, this);

        avatarView = (NetworkImageView) findViewById(R.id.profile_friend_image);
        // The NetworkImageView shows this drawable while a remote image is still loading.
        avatarView.setDefaultImageResId(R.drawable.profile_thumbnail_friends_placeholder);
        nameText = (TextView) findViewById(R.id.profile_friend_image_text);
    }

    public void setFriend(String imageUrl, String name) {
        // On an invalid URL the avatar is reset to the placeholder.
        if (ImageUrlValidator.isValidImageUrl(imageUrl)) {
            avatarView.setImageUrl(imageUrl, VolleyProvider.getImageLoader(context));
        } else {
            // A null URL drops any address set by an earlier call, so the cell stops showing that
            // image before the placeholder is set directly.
            avatarView.setImageUrl(null, VolleyProvider.getImageLoader(context));
            avatarView.setImageResource(R.drawable.profile_thumbnail_friends_placeholder);
        }

        nameText.setText(name);
    }
}
