/*
 * Shows one of four screens, chosen by the DEFAULT_FRAGMENT extra that the static create...Intent
 * builders set: a profile, the user's friends search, another user's friends, or find-friends.
 * Later screens go through fragmentNavigator, whether opened from a friend row, a profile's
 * friends link or a hosted fragment via showFragment. Titles reported by fragments reach the same
 * navigator through setTitle. A logout receiver is registered while resumed and unregistered on
 * pause. Opening another person's profile or friends list needs a network connection, while the
 * user's own profile goes to MainActivity instead.
 */
package com.jalsalix.fb.friends;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.facebook.Session;
import com.jalsalix.fb.DateSelector;
import com.jalsalix.fb.FragmentHost;
import com.jalsalix.fb.MainActivity;
import com.jalsalix.fb.R;
import com.jalsalix.fb.SetupLogoutReceiver;
import com.jalsalix.fb.profile.ProfileFragment;
import com.jalsalix.profile.data.ProfileStore;

import galralio.ActivityHelper;
import galralio.ActivityNavigator;
import galralio.FragmentLauncher;
import galralio.Logger;
import galralio.NetworkUtils;

/**
 * Friends and profile view
 */
public class FriendsActivity extends android.support.v4.app.FragmentActivity
        implements DateSelector,
                   BaseFriendsFragment.OnFriendClickListener,
                   FragmentHost,
                   ProfileFragment.ProfileNavigationListener,
                   FragmentLauncher
{
    private final static String TAG = FriendsActivity.class.getSimpleName();
    private ActivityNavigator fragmentNavigator;
    private SetupLogoutReceiver facebookHelper;

    /**
     * Value 0 opens ProfileFragment for profileId. isMe travels as IS_ME and is handed to
     * ProfileFragment.newInstance in onCreate.
     */
    public static Intent createProfileIntent(Context context, String profileId, boolean isMe)
    {
        Intent intent = new Intent(context, FriendsActivity.class);
        intent.putExtra("DEFAULT_FRAGMENT", 0);
        intent.putExtra("UPMID", profileId);
        intent.putExtra("IS_ME", isMe);
        return intent;
    }

    public static Intent createFriendsIntent(Context context)
    {
        Intent intent = new Intent(context, FriendsActivity.class);
        intent.putExtra("DEFAULT_FRAGMENT", 1);
        return intent;
    }

    /**
     * Value 2 carries both the user id and the first name for FriendsOfFriendsFragment. The id
     * also goes into the fragment tag.
     */
    public static Intent createFriendsOfFriendsIntent(Context context, String userId, String firstName)
    {
        Intent intent = new Intent(context, FriendsActivity.class);
        intent.putExtra("DEFAULT_FRAGMENT", 2);
        intent.putExtra("UPMID", userId);
        intent.putExtra("FIRST_NAME", firstName);
        return intent;
    }

    public static Intent createSearchIntent(Context context)
    {
        Intent intent = new Intent(context, FriendsActivity.class);
        intent.putExtra("DEFAULT_FRAGMENT", 3);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before the switch below, since every case and setTitle go through it.
        fragmentNavigator = new ActivityNavigator(this);

        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        setContentView(R.layout.activity_content_frame);

        // A missing extra reads as -1 and, like any value outside 0 to 3, lands in the default
        // branch, which logs and finishes without showing a screen.
        switch (getIntent().getIntExtra("DEFAULT_FRAGMENT", -1))
        {
            case 0:
                String profileId = intent.getStringExtra("UPMID");
                boolean isMe = intent.getBooleanExtra("IS_ME", false);

                Fragment profile = ProfileFragment.newInstance(profileId, isMe);
                // The tag includes the profile id, so fragments for different people get different
                // tags. IS_ME defaults to false when absent.
                fragmentNavigator.showFragment(profile, ProfileFragment.class.getSimpleName() + ":" + profileId);
                break;

            case 1:
                Fragment myFriendsFragment = new FriendsSearchFragment();
                fragmentNavigator.showFragment(myFriendsFragment, FriendsSearchFragment.class.getSimpleName());
                break;

            case 2:
                String userId = intent.getStringExtra("UPMID");
                String firstName = intent.getStringExtra("FIRST_NAME");
                fragmentNavigator.showFragment(FriendsOfFriendsFragment.newInstance(userId, firstName),
                        FriendsOfFriendsFragment.class.getSimpleName() + ":" + userId);
                break;

            case 3:
                fragmentNavigator.showFragment(new FindFriendsFragment(), FindFriendsFragment.class.getSimpleName());
                break;

            default:
                Logger.error(TAG, "Invalid or unspecified default fragment");
                finish();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Logout receiver
        facebookHelper = new SetupLogoutReceiver();
        // A fresh receiver is built on every resume and unregistered in onPause, so registrations
        // stay paired one to one.
        facebookHelper.register(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (facebookHelper != null)
        {
            facebookHelper.unregister(this);
        }
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // Titles are not passed to the framework. They all go to fragmentNavigator, including
        // those reported through launchFragment.
        fragmentNavigator.setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.logout_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        switch (item.getItemId())
        {
            case R.id.action_logout:
                // Logout waits for confirmation. Both dialog buttons get this activity through
                // DismissClickListener and ConfirmClickListener.
                new AlertDialog.Builder(this).setMessage(getString(R.string.logout_message))
                                             .setNegativeButton(R.string.cancel, new DismissClickListener(this))
                                             .setPositiveButton(R.string.logout_button, new ConfirmClickListener(this))
                                             .create()
                                             .show();
                result = true;
                break;

            // The up arrow enabled in onCreate just finishes, returning to whatever started this
            // activity.
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                Logger.warn(TAG, "Unknown menu click");
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Starts MainActivity with its logout intent and finishes this one so it does not stay behind
     * on the back stack.
     */
    final void goToMain()
    {
        startActivity(MainActivity.createLogoutIntent(this));
        finish();
    }

    /**
     * The first screen is never popped. With two back-stack entries, back pops to the first; with
     * one or none, the activity handles back and closes.
     */
    @Override
    public void onBackPressed()
    {
        // Pop a fragment of this activity's back stack before leaving the activity
        if (getFragmentManager().getBackStackEntryCount() > 1)
        {
            getFragmentManager().popBackStack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onFriendClick(String upmId)
    {
        // For the user's own id, MainActivity opens with DEFAULT_FRAGMENT_EXTRA 0 and this
        // activity stays underneath. Two null ids also count as own.
        if (TextUtils.equals(ProfileStore.getUpmId(this), upmId))
        {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("DEFAULT_FRAGMENT_EXTRA", 0);
            startActivity(intent);
        }
        else
        {
            // Another person's profile needs the network. Without it only a message is shown and
            // nothing is pushed.
            if (NetworkUtils.isNetworkAvailable(this))
            {
                Fragment profileFragment = ProfileFragment.newInstance(upmId);
                // Shown with a null tag, unlike the tagged profile shown from onCreate.
                fragmentNavigator.showFragment(profileFragment, null);
            }
            else
            {
                ActivityHelper.showNoNetworkMessage(this);
            }
        }
    }

    @Override
    public void openFriendsList(String userId, String firstName, boolean isMe)
    {
        BaseFriendsFragment friendsFragment;

        // The user's own friends list opens without a network check. Another user's list requires
        // a connection, and the early return leaves the current screen in place.
        if (isMe)
        {
            friendsFragment = new FriendsSearchFragment();
        }
        else if (NetworkUtils.isNetworkAvailable(this))
        {
            friendsFragment = FriendsOfFriendsFragment.newInstance(userId, firstName);
        }
        else
        {
            ActivityHelper.showNoNetworkMessage(this);
            return;
        }
        fragmentNavigator.showFragment(friendsFragment, null);
    }

    @Override
    public void openProfile(String userId)
    {
        // Follows the same rules as a friend-row click: an own id goes to MainActivity, and others
        // need the network.
        onFriendClick(userId);
    }


    @Override
    public void launchFragment(Fragment fragment, String title, int i)
    {
        // The fragment and position arguments are ignored; only the title is used.
        setTitle(title);
    }

    @Override
    public void showFragment(Fragment newFragment, String fragmentTag)
    {
        // Lets hosted fragments push screens through the same navigator, with a tag of their
        // choosing.
        fragmentNavigator.showFragment(newFragment, fragmentTag);
    }

    @Override
    public void showMessage(String msg, int duration)
    {
        fragmentNavigator.showMessage(msg, duration);
    }


    //------------------------------
    //DateSelector interface
    //------------------------------

    @Override
    public void showDay(long millis)
    {

    }

    @Override
    public void showWeek(long millis)
    {

    }

    @Override
    public void showMonth(long millis)
    {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Logger.debug(TAG, "onActivityResult: " + requestCode + ", " + resultCode);

        // Forward Facebook session results
        if (requestCode == 64206)
        {
            // Only results with this request code go to the active Facebook session, and only when
            // one exists. Every result still reaches super.onActivityResult, which dispatches it
            // to the fragments.
            Session session = Session.getActiveSession();

            if (session != null)
            {
                session.onActivityResult(this, requestCode, resultCode, intent);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }
}
