package galralio;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * A listener for errors of volley network requests from {@link InvitationSender}.
 */
class InvitationErrorListener implements Response.ErrorListener {

    final InvitationSender owner;

    InvitationErrorListener(InvitationSender owner) {
        this.owner = owner;
    }

    /**
     * Every Volley error becomes one reportError call on the owner, which logs it and notifies the
     * callback.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        owner.reportError(error.toString());
    }
}
