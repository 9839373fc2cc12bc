/*
 * Shows one friends source, contacts or Facebook, as an icon, a name and a connected or
 * tap-to-connect status line. The constructor picks the source from the first styled attribute and
 * works out whether it is connected. Only then does it call init, which inflates the row and draws
 * it from providerType. updateIcon and updateStatus can be called again later to redraw. A click
 * goes to ProviderClickListener, and a ProviderListener can be registered.
 */
package com.jalsalix.fb.friends;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.jalsalix.fb.AttrStyleables;
import com.jalsalix.fb.R;
import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.social.data.SocialNetworksContract;

public class FriendsProviderView extends LinearLayout
{
    /**
     * Set only in the constructor. For Facebook, updateIcon and updateStatus also recheck the
     * stored link on each call, while contacts depend on this flag alone.
     */
    private boolean connected = false;
    private int tapTextResId;

    //icon + title + connected status
    private ImageView iconView;
    private TextView nameView;
    private TextView statusView;

    int providerType;
    String statusText;

    ProviderListener listener;

    private final View.OnClickListener clickListener = new ProviderClickListener(this);

    public FriendsProviderView(Context context)
    {
        this(context, null);
    }

    public FriendsProviderView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public FriendsProviderView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Attribute 0 is the provider name. Anything other than the string contacts, including a
        // missing value, means Facebook (type 0).
        TypedArray a = context.obtainStyledAttributes(attrs, AttrStyleables.PickleViewStyleable.FriendsProviderView);

        // If no attributes come back, the view stays a disconnected Facebook row.
        if (a != null)
        {
            //provider
            if ("contacts".equals(a.getString(0)))
            {
                providerType = 1;
                connected = ProfileStore.isContactsConnected(getContext());
                statusText = context.getString(R.string.friends_connected);
                tapTextResId = R.string.friends_tap_to_connect;
            }
            else
            {
                providerType = 0;
                statusText = context.getString(R.string.friends_facebook_connected);
                tapTextResId = R.string.friends_tap_to_connect;

                // A linked Facebook account also starts a me request with the current active
                // session, before init has inflated any views.
                if (SocialNetworksContract.isLinked(getContext().getContentResolver(), "facebook"))
                {
                    connected = true;
                    fetchFriends(Session.getActiveSession());
                }
            }

            a.recycle();
        }

        // Must run after the attribute parsing above, since the icon and name it sets depend on
        // providerType.
        init();
    }

    protected void init()
    {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(R.layout.friends_search_provider, this);

        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundResource(android.R.color.white);

        iconView = (ImageView) findViewById(R.id.friends_provider_icon);
        nameView = (TextView) findViewById(R.id.friends_provider_name);
        statusView = (TextView) findViewById(R.id.friends_provider_status);

        // This icon is replaced right away by updateIcon at the end of init.
        iconView.setImageResource(providerType == 0 ? R.drawable.friends_ic_facebook_inactive : R.drawable.friends_ic_contacts);
        nameView.setText(providerType == 0 ? getContext().getString(R.string.friends_provider_facebook) : getContext().getString(R.string.friends_provider_contacts));

        setOnClickListener(clickListener);

        updateIcon();
    }

    public void updateIcon()
    {
        if (providerType == 0)
        {
            // Rechecks the link on every call, so a Facebook account linked after construction
            // lights the icon on the next redraw.
            boolean fbLinked = connected || SocialNetworksContract.isLinked(getContext().getContentResolver(), "facebook");

            if (fbLinked)
            {
                iconView.setImageResource(R.drawable.friends_ic_facebook);
            }
            else
            {
                iconView.setImageResource(R.drawable.friends_ic_facebook_inactive);
            }
        }
        else
        {
            iconView.setImageResource(R.drawable.friends_ic_contacts);
        }

        updateStatus();
    }

    final void updateStatus()
    {
        switch (providerType)
        {
            case 0:
                //facebook
                if (connected || SocialNetworksContract.isLinked(getContext().getContentResolver(), "facebook"))
                {
                    statusView.setText(statusText);
                }
                else
                {
                    statusView.setText(getContext().getString(R.string.friends_tap_to_connect));
                }
                break;

            // Unlike Facebook, contacts look only at the connected flag, read from ProfileStore in
            // the constructor.
            case 1:
                //contacts
                if (connected)
                {
                    statusView.setText(statusText);
                }
                else
                {
                    statusView.setText(getContext().getString(R.string.friends_tap_to_connect));
                }
                break;
        }
    }

    //--------------------
    //Facebook
    //--------------------

    private void fetchFriends(Session session)
    {
        // newMeRequest asks Facebook for the session's own user. executeAsync delivers the result
        // to ConnectedAsCallback, holding this view and the session, on a later callback rather
        // than during the constructor.
        Request request = Request.newMeRequest(session, new ConnectedAsCallback(this, session));
        request.executeAsync();
    }

    //-----------------------
    //Listener interface
    //-----------------------

    public static interface ProviderListener
    {
        void onProviderSelected(int i);
    }

    public void setListener(ProviderListener listener)
    {
        this.listener = listener;
    }
}
