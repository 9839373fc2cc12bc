/*
 * Matches the device's address-book emails against the service and lists the matches, and lets the
 * user invite a contact by its fallback name. Each onResume clears the list and calls
 * uploadContacts, which reads every contact email into a list and into emailToName, drops emails
 * that fail a pattern check and sends the rest in one request; ContactsResponseListener then fills
 * the list using emailToName. With no valid emails, NoContactsRunnable shows a toast and leaves. A
 * successful invitation puts the result of withPending(true) in place of that contact's list
 * entry.
 */
package com.jalsalix.fb.friends;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalsalix.account.AccountTokens;
import com.jalsalix.fb.R;

import galralio.ActivityHelper;
import galralio.ApiRequest;
import galralio.FallbackNameInvitation;
import galralio.FontLoader;
import galralio.FriendItem;
import galralio.FriendRequests;
import galralio.Logger;
import galralio.RequestFactory;
import galralio.TextBlanks;
import galralio.VolleyProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsFragment extends BaseFriendsFragment
        implements ProviderActionCallbacks.ItemClickListener, BaseFriendsAdapter.OnContactClickListener
{

    static final String TAG = FriendsFragment.class.toString();

    /**
     * Filled by loadContactEmails with each email mapped to the upper-cased contact name and read
     * by ContactsResponseListener; a later row with the same email overwrites the earlier name.
     */
    HashMap<String, String> emailToName = new HashMap<>();

    /**
     * Shared with ContactsResponseListener, which hands it allFriends after a match reply.
     */
    ProviderActionCallbacks providerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.friends_list_fragment, container, false);

        flipper = (ViewFlipper) view.findViewById(R.id.friends_flipper);

        searchBox = (EditText) view.findViewById(R.id.friends_search_text);
        searchBox.setHint(R.string.friends_friends_search_caps);
        searchBox.addTextChangedListener(this);
        searchBox.setTypeface(FontLoader.getTypeface(getActivity()));
        clearButton = (ImageButton) view.findViewById(R.id.friends_search_clear);
        clearButton.setOnClickListener(clickListener);

        allFriends = new ArrayList<>();
        providerAdapter = new ProviderActionCallbacks(getActivity(), allFriends);
        providerAdapter.setInviteListener(this);
        providerAdapter.setClickListener(this);
        providerAdapter.setItemClickListener(this);

        listView = (ListView) view.findViewById(R.id.friends_listview);
        listView.setAdapter(providerAdapter);

        setAdapter(providerAdapter);

        return view;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        getActivity().setTitle(R.string.friends_contacts_title);
        // Cleared before each upload because ContactsResponseListener appends rather than
        // replaces.
        allFriends.clear();
        setContentVisible(true);

        uploadContacts();
    }


    @Override
    public void onItemClick(FriendItem friend)
    {
        ActivityHelper.hideKeyboard(getActivity(), getView());
        listener.onFriendClick(friend.upmid);
    }


    private ArrayList<String> loadContactEmails()
    {
        ArrayList<String> emails = new ArrayList<>();

        String[] projection = new String[]
                {
                        ContactsContract.CommonDataKinds.Email.DATA,
                        "display_name",
                        "display_name"
                };
        ContentResolver resolver = getActivity().getContentResolver();
        // Each email row is returned separately, so a contact with two addresses yields two rows
        // and two list entries; the query may also return null.
        Cursor emailCursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                projection, null, null, null);

        // A null or empty cursor leaves the list empty, which uploadContacts reports as no
        // contacts.
        try
        {
            // for each entry on the contacts list
            if (emailCursor != null && emailCursor.moveToFirst())
            {
                do
                {
                    // get the contact name.  if there's no display name
                    // use name, if that's empty use the email, or skip this entry
                    String email = emailCursor.getString(
                            emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    String name = emailCursor.getString(
                            emailCursor.getColumnIndex("display_name"));
                    String displayName = emailCursor.getString(emailCursor.getColumnIndex(
                            "display_name"));


                    // A blank email is not added to the list, and the mapping step below skips the
                    // row.
                    if (!TextBlanks.isBlank(email))
                    {
                        emails.add(email);
                    } else
                    {
                        email = "";
                    }

                    // Name fallback: a blank name takes the display name, then the email, then
                    // empty. Example: a row with an email but blank names maps that email to the
                    // email itself in upper case.
                    if (TextBlanks.isBlank(name))
                    {
                        if (!TextBlanks.isBlank(displayName))
                        {
                            name = displayName;
                        } else if (!TextBlanks.isBlank(email))
                        {
                            name = email;
                        } else
                        {
                            name = "";
                        }
                    }

                    if (!TextBlanks.isBlank(email) && !TextBlanks.isBlank(name))
                    {
                        emailToName.put(email, name.toUpperCase());
                    }
                } while (emailCursor.moveToNext());
            }
        } finally
        {
            // The cursor is closed even when reading a row throws.
            if (emailCursor != null)
            {
                emailCursor.close();
            }
        }

        return emails;
    }


    private void uploadContacts()
    {
        ApiRequest request = null;
        JSONObject body = null;

        // loadContactEmails also fills emailToName, which the reply parser needs.
        ArrayList<String> emails = loadContactEmails();

        Iterator<String> iterator = emails.iterator();
        // Accepts a local part of letters, digits and ' _ - & in dot-separated runs, at most one
        // dot right before the @, then a domain whose last part after a dot has at least two
        // letters or digits. An address with no dot after the @, or with a one-character last
        // part, is removed.
        Pattern pattern = Pattern.compile(
                "^['_A-Za-z0-9-&]+(\\.['_A-Za-z0-9-&]+)*[.]{0,1}@([A-Za-z0-9-])+(\\.[A-Za-z0-9-]+)*((\\.[A-Za-z0-9]{2,})|(\\.[A-Za-z0-9]{2,}\\.[A-Za-z0-9]" +
                        "{2,}))$");
        while (iterator.hasNext())
        {
            String email = iterator.next();
            if (!pattern.matcher(email).matches())
            {
                // Removing through the iterator avoids a ConcurrentModificationException from
                // changing the list while looping over it.
                iterator.remove();
                Logger.warn(TAG, "Removing invalid email [" + email + "] from batch");
            }
        }

        // No valid emails: tell the user and leave
        if (emails.isEmpty())
        {
            // Posting to the main looper runs NoContactsRunnable after onResume has returned
            // rather than inside it.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new NoContactsRunnable(this), 1);
        } else
        {
            String[] emailArray = new String[emails.size()];
            emails.toArray(emailArray);

            String token = AccountTokens.peekAuthToken(getActivity());

            // With a null token nothing is sent and the list stays empty with only a warning.
            if (token != null)
            {
                try
                {
                    body = FriendRequests.emailCheckBody(emailArray);
                    request =
                            FriendRequests.friendMatchRequest(token, "galralio",
                                    "api.vendor.example", true);
                } catch (JSONException e)
                {
                    Logger.warn(TAG, e.toString());
                }
                // A JSONException leaves request or body null, so this check sends nothing in that
                // case.
                if (request != null && body != null)
                {
                    com.android.volley.toolbox.JsonObjectRequest friendRequest =
                            RequestFactory.createJsonRequest(request, body, contactsListener,
                                    contactsErrorListener);

                    friendRequest.setTag("FriendsFragment");

                    VolleyProvider.getRequestQueue(getActivity()).add(friendRequest);
                }
            } else
            {
                Logger.warn(TAG, "Auth token is null. Can't make contacts request");
            }
        }
    }


    /**
     * Created at construction; the replies update this fragment through its package-private
     * fields.
     */
    private final Response.Listener<JSONObject> contactsListener = new ContactsResponseListener(this);

    private final Response.ErrorListener contactsErrorListener = new ContactsErrorListener(this);


    private void replaceInvitee(FallbackNameInvitation invitation)
    {
        // Replaces the first entry whose fallback name matches, ignoring case; entries with a null
        // fallback name are skipped and with no match the list is unchanged. Every entry must be a
        // FallbackNameInvitation for these casts to hold.
        FallbackNameInvitation newInvite = (FallbackNameInvitation) invitation.withPending(true);
        for (int i = 0; i < allFriends.size(); i++)
        {
            FallbackNameInvitation old = (FallbackNameInvitation) allFriends.get(i);
            if (old.fallbackName != null &&
                    old.fallbackName.equalsIgnoreCase(newInvite.fallbackName))
            {
                allFriends.set(i, newInvite);
                break;
            }
        }
    }


    @Override
    public void onContactClick(FallbackNameInvitation invitee)
    {
        // Without an auth token the click does nothing and no message is shown.
        String token = AccountTokens.peekAuthToken(getActivity());

        if (token != null)
        {
            String message = getActivity().getString(R.string.friends_external_invitation_message);
            try
            {
                JSONObject object = FriendRequests.externalInvitationBody(invitee.fallbackName,
                        message);
                ApiRequest request =
                        FriendRequests.sendExternalInvitationRequest(token, "galralio",
                                "api.vendor.example");

                if (object != null && request != null)
                {
                    // A new listener pair for each invitation lets the success handler know which
                    // invitee to update.
                    InviteResponseListener invResponseListener = new InviteResponseListener(
                            invitee);
                    InviteErrorListener invErrorListener = new InviteErrorListener();
                    com.android.volley.toolbox.JsonObjectRequest invitationRequest =
                            RequestFactory.createJsonRequest(request, object, invResponseListener,
                                    invErrorListener);

                    invitationRequest.setTag("FriendsFragment");

                    VolleyProvider.getRequestQueue(getActivity()).add(invitationRequest);
                }

            } catch (JSONException exc)
            {
                Logger.warn(TAG, exc.getMessage());
            }
        }
    }


    private class InviteResponseListener implements Response.Listener<JSONObject>
    {

        private FallbackNameInvitation invitee;


        public InviteResponseListener(FallbackNameInvitation invitee)
        {
            this.invitee = invitee;
        }


        @Override
        public void onResponse(JSONObject response)
        {
            Logger.info(TAG, "Invite request sent.");
            // Success is reported for any reply Volley delivers to this listener; the body is not
            // inspected.
            String inviteSuccess = getActivity().getString(R.string.friends_invitation_sent);
            Toast.makeText(getActivity(), inviteSuccess, Toast.LENGTH_SHORT).show();
            replaceInvitee(invitee);

            onInvitationSent();
        }
    }


    private class InviteErrorListener implements Response.ErrorListener
    {

        @Override
        public void onErrorResponse(VolleyError error)
        {
            Logger.error(TAG, "Invite request failed", error);
            // A failure only shows a toast; the list entry keeps its state.
            String failure = getActivity().getString(R.string.friends_invitation_failed);
            Toast.makeText(getActivity(), failure, Toast.LENGTH_SHORT).show();
        }

    }


}
