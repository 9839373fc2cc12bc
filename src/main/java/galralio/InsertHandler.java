/*
 * Finishes an InvitationSender insert by passing the inserted invitation to the sender's callback
 * once the asynchronous provider insert completes.
 */
package galralio;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.net.Uri;

/**
 * Handler for a friends provider insert request from {@link InvitationSender}.
 */
class InsertHandler extends AsyncQueryHandler {

    final InvitationSender owner;
    final FriendItem invitation;

    InsertHandler(InvitationSender owner, ContentResolver cr, FriendItem invitation) {
        super(cr);
        this.owner = owner;
        this.invitation = invitation;
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        // The callback is read at completion time, so a null callback makes the result silently
        // dropped.
        if (owner.callback != null) {
            owner.callback.onInvitationInserted(invitation);
        }
    }
}
