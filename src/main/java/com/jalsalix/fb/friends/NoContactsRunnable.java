/*
 * Tells the user that no usable contact emails were found and leaves the screen; it does nothing
 * if the fragment has lost its activity by the time the posted run happens.
 */
package com.jalsalix.fb.friends;

import android.app.Activity;
import android.widget.Toast;

import com.jalsalix.fb.R;

class NoContactsRunnable implements Runnable
{

    final FriendsFragment fragment;

    NoContactsRunnable(FriendsFragment fragment)
    {
        this.fragment = fragment;
    }


    @Override
    public void run()
    {
        Activity activity = fragment.getActivity();
        if (activity != null)
        {
            String message = activity.getString(R.string.friends_contacts_none);
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            activity.onBackPressed();
        }
    }

}
