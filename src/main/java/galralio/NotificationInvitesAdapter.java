/*
 * Turns a list of Invite objects into list rows. Each row's look depends on the invite's status
 * value. Every bind creates one click listener, shared by the row body and both buttons, which
 * forwards the click to InviteActions. The click goes through only if a listener is set and its
 * canAct() returns true. The fragment owns the list, and this adapter only holds a reference to
 * it, so the fragment's edits show here after the wrapper is notified.
 */
package galralio;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jalsalix.fb.R;

import java.util.List;

public class NotificationInvitesAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final Context context;
    private final Resources res;
    private List<Invite> invites;
    private InviteActions listener;

    /**
     * Stores the caller's list object itself, not a copy. A null list shows as zero rows.
     */
    public void setInvites(List<Invite> invites) {
        this.invites = invites;
    }

    public void setListener( InviteActions listener) {
        this.listener = listener;
    }

    public interface InviteActions{
        void acceptInvite(String uid, int position);
        void rejectInvite(String uid, int position);

        void openProfile(String upmID, int position);

        boolean canAct();
    }

    public NotificationInvitesAdapter(Context context, List<Invite> invites) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        res = context.getResources();

        this.invites = invites;
    }

    @Override
    public int getCount() {
        // Treating null as empty lets callers clear the screen with setInvites(null).
        return invites != null ? invites.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getInvite(position);
    }

    /**
     * No bounds check: a position outside the list makes List.get throw IndexOutOfBoundsException.
     */
    public Invite getInvite(int position) {
        return invites.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InviteViewHolder viewHolder = null;
        // A recycled row carries its holder in its tag, which the holder constructor set at 268.
        if (convertView != null) {
            viewHolder = (InviteViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.notifications_invite_list_item, parent, false);
            viewHolder = new InviteViewHolder(convertView);
        }
        // A reject click dims the row and shows the overlay (292–294). Reset both here, or a
        // recycled view would still look half-deleted.
        viewHolder.rowView.setAlpha(1.0f);
        viewHolder.deleteOverlay.setVisibility(View.GONE);
        Invite invite = invites.get(position);
        // Status 0 rows show the notifications_message_accepted text with first and last name, use
        // the accepted background colour, hide both buttons and keep the timestamp's space as
        // INVISIBLE.
        if (invite.status == 0) {
            Spanned text = Html.fromHtml(String.format(context.getString(R.string.notifications_message_accepted), invite.firstName, invite.lastName));
            viewHolder.messageText.setText(text);
            convertView.setBackgroundColor(res.getColor(R.color.notification_invite_row_accepted_state));
            viewHolder.rejectButton.setVisibility(View.GONE);
            viewHolder.acceptButton.setVisibility(View.GONE);
            viewHolder.timestampText.setVisibility(View.INVISIBLE);
        } else if (invite.status == 3) {
            convertView.setBackgroundColor(res.getColor(android.R.color.transparent));
            Spanned text = Html.fromHtml(String.format(context.getString(R.string.notifications_message_pending), invite.firstName));
            viewHolder.messageText.setText(text);
            viewHolder.rejectButton.setVisibility(View.VISIBLE);
            viewHolder.acceptButton.setVisibility(View.VISIBLE);
            viewHolder.timestampText.setVisibility(View.VISIBLE);
            // Measures from the current clock with minimum resolution 0 and the abbreviated
            // relative format, so the text is only refreshed when the row is bound again.
            viewHolder.timestampText.setText(DateUtils.getRelativeTimeSpanString(invite.timestamp, System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_RELATIVE).toString());
        }
        // The listener keeps the position from bind time. The callbacks receive it as an index
        // into the invite list.
        InviteClickListener clickListener = new InviteClickListener(invite.upmid, position);
        viewHolder.rejectButton.setOnClickListener(clickListener);
        viewHolder.acceptButton.setOnClickListener(clickListener);
        viewHolder.rowView.setOnClickListener(clickListener);
        // Default and error images are set on every bind, because a recycled view may have been
        // used for another invite.
        viewHolder.avatarImage.setDefaultImageResId(R.drawable.icon_global_default_avatar);
        viewHolder.avatarImage.setErrorImageResId(R.drawable.icon_global_default_avatar);
        // A null or empty URI passes null to setImageUrl, so the view falls back to the default
        // avatar set just above.
        if (!TextUtils.isEmpty(invite.pictureUri)) {
            viewHolder.avatarImage.setImageUrl(invite.pictureUri, VolleyProvider.getImageLoader(context));
        } else {
            viewHolder.avatarImage.setImageUrl(null, VolleyProvider.getImageLoader(context));
        }
        return convertView;
    }

    /**
     * Looks up the row's child views once and stores itself in the row's tag. Each button's tag
     * holds the row view, so a button click can reach the row to dim it.
     */
    private class InviteViewHolder {
        final View rowView;
        final TextView messageText;
        final TextView timestampText;
        final Button rejectButton;
        final Button acceptButton;
        final NetworkImageView avatarImage;
        final View deleteOverlay;

        public InviteViewHolder(View view) {
            rowView = view;
            messageText = (TextView) view.findViewById(R.id.notifications_invites_row_text);
            timestampText = (TextView) view.findViewById(R.id.notifications_invites_row_timestamp);
            rejectButton = (Button) view.findViewById(R.id.notifications_invite_reject_button);
            acceptButton = (Button) view.findViewById(R.id.notifications_invite_accept_button);
            avatarImage = (NetworkImageView) view.findViewById(R.id.notifications_invites_row_user_image);
            deleteOverlay = view.findViewById(R.id.notification_invite_delete_overlay);
            view.setTag(this);
            rejectButton.setTag(rowView);
            acceptButton.setTag(rowView);
        }
    }

    private final class InviteClickListener implements View.OnClickListener {
        private final String friendId;
        private final int position;

        public InviteClickListener(String friendId, int position) {
            this.friendId = friendId;
            this.position = position;
        }

        /**
         * Sends the click by view id: the accept button accepts, the reject button rejects, and
         * any other view (the row body) opens the profile. Nothing happens when there is no
         * listener or canAct() is false.
         */
        @Override
        public void onClick(View v) {
            if (listener != null && listener.canAct()) {
                if (v.getId() == R.id.notifications_invite_accept_button) {
                    listener.acceptInvite(friendId, position);
                } else if (v.getId() == R.id.notifications_invite_reject_button) {
                    Object tag = v.getTag();
                    // Dims the row to 0.2 alpha and shows the delete overlay before rejectInvite
                    // starts the dismiss animation.
                    if(tag instanceof View){
                        View view = (View) tag;
                        view.setAlpha(0.2f);
                        View deleteOverlay = view.findViewById(R.id.notification_invite_delete_overlay);
                        deleteOverlay.setVisibility(View.VISIBLE);
                    }
                    listener.rejectInvite(friendId, position);
                } else {
                    listener.openProfile(friendId, position);
                }
            }
        }
    }

}
