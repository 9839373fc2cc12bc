/*
 * Invite header that inflates a title and accept and reject image buttons, and routes both buttons
 * through one shared click listener. setTitle shows the inviter's name, and the view holds an
 * InviteListener whose two methods match the two buttons.
 */
package com.jalsalix.fb.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;

public class ProfileInviteView extends RelativeLayout {

    // Widgets

    private ImageButton acceptButton;
    private ImageButton rejectButton;
    private TextView titleText;

    // Listener

    InviteListener listener;

    public ProfileInviteView(Context context) {
        super(context);
        initViews();
    }

    public ProfileInviteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ProfileInviteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Field initializers run before each constructor's body, so this listener already exists when
     * initViews attaches it, even though it is declared below the constructors.
     */
    private final View.OnClickListener clickListener = new ProfileInviteClickListener(this);

    public void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.profile_invite_header, this);

        this.titleText = (TextView) this.findViewById(R.id.profile_invite_header_text);

        // Accept
        this.acceptButton = (ImageButton) this.findViewById(R.id.accept_invite_button);
        this.acceptButton.setOnClickListener(clickListener);

        // Reject
        this.rejectButton = (ImageButton) this.findViewById(R.id.reject_invite_button);
        this.rejectButton.setOnClickListener(clickListener);
    }

    public void setTitle(String firstName, String lastName) {
        // The format resource receives the first name and then the last name as its two arguments.
        String title = getContext().getString(R.string.profile_invite_title_format, firstName, lastName);
        this.titleText.setText(title);
    }

    public void setListener(InviteListener listener) {
        this.listener = listener;
    }

    public interface InviteListener {
        public void onAcceptClicked();
        public void onRejectClicked();
    }
}
