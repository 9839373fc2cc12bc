/*
 * Shows a user profile: onCreateView reads the upmid and own-profile flag from the arguments and
 * builds a ProfileDataManager, and each onResume reloads it unless the profile is another user's
 * and the stored global privacy is PRIVATE. Results return through ProfileLoadListener, which
 * stores the data and calls showProfile to fill stats, menu and either the public sections or the
 * private notice. reload displays flipper child 0, and every load callback then displays child 1.
 * On one's own profile the avatar can be replaced: the picker result goes to PhotoCropperActivity,
 * and the cropped file is shown locally and sent with a sync request. Accepting an incoming friend
 * request starts a notifications loader, whose non-empty result triggers another reload.
 */
package com.jalsalix.fb.profile;

import android.accounts.Account;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.toolbox.NetworkImageView;
import com.jalsalix.fb.DateSelector;
import com.jalsalix.fb.FragmentHost;
import com.jalsalix.fb.R;
import com.jalsalix.fb.friends.FriendRequestHelper;
import com.jalsalix.fb.ui.MilestoneView;
import com.jalsalix.fb.ui.ProfileFriendsListView;
import com.jalsalix.fb.ui.ProfileInviteView;
import com.jalsalix.fb.ui.ProfileRecordsListView;
import com.jalsalix.fb.ui.ProfileView;
import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.social.data.NotificationsContract;

import galralio.Achievement;
import galralio.ActivityHelper;
import galralio.FontLoader;
import galralio.Friend;
import galralio.FragmentLauncher;
import galralio.FriendItem;
import galralio.ImageUrlValidator;
import galralio.InvitationSender;
import galralio.Logger;
import galralio.VolleyProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the loader, friend-list, invite, record and invitation callbacks itself, so the views
 * and helpers created in onCreateView report straight back to this fragment.
 */
public class ProfileFragment extends Fragment implements LoaderManager.LoaderCallbacks,
        ProfileFriendsListView.FriendListener, ProfileInviteView.InviteListener,
        ProfileRecordsListView.RecordListener, InvitationSender.Callback {

    /**
     * The host activity must implement this, as onAttach checks; it is used to open the full
     * friends list or another user's profile.
     */
    public interface ProfileNavigationListener {
        void openFriendsList(String upmid, String firstName, boolean me);
        void openProfile(String upmid);
    }

    private static final String TAG = ProfileFragment.class.getSimpleName();
    private static final String BUNDLE_UPMID = "profile_upmid";
    private static final String BUNDLE_IS_ME = "profile_is_me";

    /**
     * Id of the friend-notifications loader started in loadFriends; onCreateLoader and
     * handleLoadResult switch on it.
     */
    private static final int LOADER_INCOMING_NOTIFICATIONS = 0;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult: GET_FROM_GALLERY for
     * the picker and REQUEST_CROP for the crop activity.
     */
    private static final int REQUEST_CROP = 1123;
    private static final int GET_FROM_GALLERY = 1124;

    private ViewFlipper flipper;
    /**
     * Package-private because ProfileFragmentPreferenceListener changes its displayed child when
     * the avatar URL preference changes.
     */
    ViewFlipper avatarFlipper;

    private ProfileView profileView;
    private ImageView localAvatar;
    /**
     * Also read by ProfileFragmentPreferenceListener, which loads the new avatar URL into it.
     */
    NetworkImageView avatarImage;

    private MilestoneView milestoneView;

    private ProfileRecordsListView recordsList;
    private ProfileActivities activitiesView;
    /**
     * Also shown or hidden by ProfileFragmentPreferenceListener when the global privacy preference
     * changes.
     */
    ProfileFriendsListView friendsList;
    private ProfileInviteView inviteView;

    private LinearLayout privateLayout;
    private TextView privateTitle;
    private TextView privateSubtitle;

    private ProfileNavigationListener navigationListener;
    private DateSelector activityListener;
    private InvitationSender inviteManager;
    private ProfileDataManager profileLoader;
    /**
     * Both are read from the arguments in onCreateView; checkIsMe can turn isMe on even when the
     * passed flag was false.
     */
    private String upmid;
    private boolean isMe;

    /**
     * Created along with the fragment, so the same prefsListener instance is registered in
     * onResume and unregistered in onPause.
     */
    DialogInterface.OnDismissListener dismissListener = new ProfileDismissListener(this);
    private ProfileDataManager.ProfileCallback loadListener = new ProfileLoadListener(this);
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new ProfileFragmentPreferenceListener(this);

    /**
     * Most recently loaded profile. reload clears it and ProfileLoadListener sets it, so
     * buildTitle falls back to a generic title while a load is pending.
     */
    ProfileData profileData;

    /**
     * Own profile: no upmid and the own-profile flag set.
     */
    public static ProfileFragment newInstance() {
        return newInstance(null, true);
    }

    /**
     * Another user's profile; checkIsMe still marks it as one's own if the upmid matches the
     * stored id.
     */
    public static ProfileFragment newInstance(String upmid) {
        return newInstance(upmid, false);
    }

    public static ProfileFragment newInstance(String upmid, boolean me) {
        ProfileFragment profile = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_UPMID, upmid);
        args.putBoolean(BUNDLE_IS_ME, me);
        profile.setArguments(args);
        return profile;
    }

    /**
     * The framework calls this only while setHasOptionsMenu(true) is in effect, which updateMenu
     * and onInvitationFailed set.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.profile_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.profile_add_friend:
                Logger.debug(TAG, "Add Friend menu clicked");
                addFriend();
                handled = true;
                break;
            default:
                Logger.warn(TAG, "Unknown menu click");
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Hides the menu before sending, so the add friend item is gone while the invite is pending;
     * onInvitationFailed turns it back on.
     */
    private void addFriend() {
        setHasOptionsMenu(false);
        inviteManager.sendInvitation(profileLoader.getProfile());
    }

    @Override
    public void onResume() {
        super.onResume();

        // One's own profile always loads; another user's loads only when the stored global privacy
        // is not PRIVATE, and otherwise the host is asked to show a message.
        if (isMe || !"PRIVATE".equals(ProfileStore.getGlobalPrivacy(getActivity()))) {
            ProfileStore.registerPrefsListener(getActivity(), prefsListener);
            reload();

            if (isMe) {
                // The info dialog appears at most once through this path, because the viewed flag
                // is stored right after showing it.
                if (!ProfileStore.isMasterFuelInfoViewed(getActivity())) {
                    MasterFuelInfoDialog dialog = new MasterFuelInfoDialog();
                    dialog.show(getFragmentManager(), "masterFuelInfoDialog");
                    ProfileStore.markMasterFuelInfoViewed(getActivity());
                }
            }
            // The filter value passed to the launcher is 9 for another user's profile and 0 for
            // one's own.
            final int filterOptions = !isMe ? 9 : 0;
            // The host activity must implement FragmentLauncher here and FragmentHost in the else
            // branch, or the cast throws ClassCastException.
            final FragmentLauncher fragmentLauncher = (FragmentLauncher) getActivity();
            fragmentLauncher.launchFragment(this, buildTitle(), filterOptions);
        } else {
            final FragmentHost fragmentHost = (FragmentHost) getActivity();
            fragmentHost.showMessage(null, 0);
        }
    }

    /**
     * Takes names from ProfileStore for one's own profile and from profileData otherwise; if
     * either name is null it falls back to the my-account string for one's own profile or the
     * friends-list label. For example, isMe false with profileData null gives the friends-list
     * label, while an empty first name and "Smith" give " Smith", since only null counts as
     * missing here.
     */
    final String buildTitle() {
        String fName = null;
        String lName = null;
        if (isMe) {
            fName = ProfileStore.getFirstName(getActivity());
            lName = ProfileStore.getLastName(getActivity());
        } else if (profileData != null) {
            fName = profileData.firstName;
            lName = profileData.lastName;
        }
        String title = (fName != null && lName != null) ? fName + " " + lName : (isMe ? getString(R.string.drawer_title_my_account) : getString(R.string.friends_list_activity_label));
        return title;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume and cancels any pending load; the next onResume
        // starts a fresh one.
        ProfileStore.unregisterPrefsListener(getActivity(), prefsListener);
        profileLoader.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // profileLoader is created only in onCreateView, so it is null if the view was never
        // built.
        if (profileLoader != null) {
            profileLoader.release();
        }
    }

    /**
     * Fails fast with ClassCastException if the activity lacks DateSelector or
     * ProfileNavigationListener; onDetach clears both references.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            activityListener = (DateSelector) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement interface ActivityDateSelector");
        }

        try {
            navigationListener = (ProfileNavigationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement interface ProfileNavigationListener");
        }
    }

    @Override
    public void onDetach() {
        activityListener = null;
        navigationListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_fragment, container, false);

        flipper = (ViewFlipper)rootView.findViewById(R.id.profile_flipper);
        profileView = (ProfileView)rootView.findViewById(R.id.profile);
        recordsList = (ProfileRecordsListView)rootView.findViewById(R.id.profile_record_list);
        activitiesView = (ProfileActivities)rootView.findViewById(R.id.profile_activities);
        avatarImage = (NetworkImageView)rootView.findViewById(R.id.profile_avatar);
        localAvatar = (ImageView)rootView.findViewById(R.id.local_avatar);
        milestoneView = (MilestoneView)rootView.findViewById(R.id.profile_progress);
        privateLayout = (LinearLayout)rootView.findViewById(R.id.profile_private_layout);
        privateTitle = (TextView)rootView.findViewById(R.id.profile_private_title);
        privateSubtitle = (TextView)rootView.findViewById(R.id.profile_private_sub_title);
        friendsList = (ProfileFriendsListView)rootView.findViewById(R.id.profile_friend_list);
        // The friends list and the invite header report their clicks back to this fragment.
        friendsList.setListener(this);
        inviteView = (ProfileInviteView)rootView.findViewById(R.id.profile_invite_header);
        inviteView.setListener(this);

        // Arguments come from newInstance; checkIsMe may then upgrade isMe before the code below
        // reads it.
        upmid = getArguments().getString(BUNDLE_UPMID);
        isMe = getArguments().getBoolean(BUNDLE_IS_ME);
        checkIsMe();

        // Record rows are clickable only on one's own profile.
        recordsList.setClickEnabled(isMe);

        // One data manager per created view; its results go to loadListener, and addFriend and the
        // click handlers read its current profile.
        profileLoader = new ProfileDataManager(getActivity(), upmid, isMe, getLoaderManager(), 1);
        profileLoader.setCallback(loadListener);
        inviteManager = new InvitationSender(getActivity(), this);

        avatarFlipper = (ViewFlipper)rootView.findViewById(R.id.profile_avatar_holder);
        // Only one's own avatar opens the image picker.
        if(isMe) {
            avatarFlipper.setOnClickListener(new AvatarClickListener(this));
        }

        Logger.trackPage("profile", "app>galralio>profile");
        Button master_fuel = (Button) rootView.findViewById(R.id.iv_master_fuel);
        master_fuel.setTypeface(FontLoader.getTypeface(getActivity()));
        // The fuel info button reopens, on demand, the dialog that onResume shows once.
        master_fuel.setOnClickListener(new MasterFuelClickListener(this));

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results are ignored for both request codes.
        if (resultCode != Activity.RESULT_OK) {
            return;
        } else {
            switch (requestCode) {
                case GET_FROM_GALLERY:
                    if(data != null) {
                        Uri imageUri = data.getData();
                        if(imageUri != null) {
                            Logger.debug(TAG, "input uri: " + imageUri);
                            // Checks the picked item's MIME type; a non-image pick shows a toast
                            // instead of opening the cropper.
                            if (isImageUri(imageUri)) {
                                File cacheDir = getActivity().getCacheDir();
                                // The crop goes to a fixed file in the cache directory, so each
                                // new crop overwrites the previous one.
                                File file = new File(cacheDir, "croppedProfileImage.jpg");
                                Uri cropUri = Uri.fromFile(file);
                                // Display the crop view
                                Intent cropIntent = new Intent(getActivity(), PhotoCropperActivity.class);
                                cropIntent.setData(imageUri).putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
                                // The cropper's result comes back to this method under
                                // REQUEST_CROP.
                                startActivityForResult(cropIntent, REQUEST_CROP);
                            } else {
                                Toast.makeText(getActivity(), getActivity().getString(R.string.profile_picture_only_images), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                case REQUEST_CROP:
                    Logger.debug(TAG, "Crop Result");
                    // Expects the result intent to carry the output URI under EXTRA_OUTPUT, the
                    // same key used when starting the cropper.
                    Uri uri = (Uri) data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    localAvatar.setImageURI(uri);
                    // Flips to child 1 right after localAvatar is set. ProfileFragmentPreferenceListener
                    // flips to child 2 when avatarURL changes.
                    avatarFlipper.setDisplayedChild(1);

                    // The sync extras request a manual, expedited sync that carries the cropped
                    // file path under sync_profile_photo_only.
                    Bundle params = new Bundle();
                    params.putString("sync_profile_photo_only", uri.getPath());
                    params.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    params.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

                    Account acct = ProfileStore.getAccount(getActivity());
                    // Without a stored account no sync is requested, and the avatar stays on the
                    // local preview in child 1.
                    if (acct != null) {
                        ContentResolver.requestSync(acct, "com.jalsalix.profile", params);
                    } else {
                        Logger.warn(TAG, "Could not start update device info, no accounts found");
                    }
                    break;
            }
        }
    }

    /**
     * Any MIME type beginning with "image", such as image/png, counts as an image; a null type
     * returns false.
     */
    private boolean isImageUri(Uri imageUri) {
        final ContentResolver cr = getActivity().getContentResolver();
        String mimeType = cr.getType(imageUri);
        if(mimeType != null && mimeType.startsWith("image")) {
            return true;
        }
        return false;
    }

    /**
     * Package-level static wrappers, so the listener classes in this package can reach the private
     * picker, content and profile methods.
     */
    static void openImagePickerStatic(Fragment fragment) {
        openImagePicker(fragment);
    }

    static void showContentStatic(ProfileFragment fragment, boolean show) {
        fragment.showContent(show);
    }

    static void showProfileStatic(ProfileFragment fragment, ProfileData data) {
        fragment.showProfile(data);
    }

    /**
     * On KitKat and later this uses ACTION_OPEN_DOCUMENT limited to openable images, and
     * ACTION_GET_CONTENT before that; the result goes to the given fragment's onActivityResult
     * under GET_FROM_GALLERY.
     */
    private static void openImagePicker(Fragment fragment) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*");
        }
        try {
            fragment.startActivityForResult(intent, GET_FROM_GALLERY);
        } catch (ActivityNotFoundException e) {
            // No gallery app??
        }
    }

    /**
     * Only ever sets isMe to true and never clears it; a null or empty upmid leaves the passed
     * flag unchanged.
     */
    public void checkIsMe() {
        if (!TextUtils.isEmpty(upmid) && upmid.equals(ProfileStore.getUpmId(getActivity()))) {
            isMe = true;
        }
    }

    /**
     * Displays flipper child 0 and clears profileData before loading, so nothing reads stale data
     * until ProfileLoadListener stores the new result.
     */
    private void reload() {
        showContent(true);
        profileData = null;
        profileLoader.load();
    }

    /**
     * The private layout applies only to another user whose privacyLevel is nonzero and whose
     * globalPrivacy is not PUBLIC. For example, level 2 with PRIVATE takes the private branch,
     * while level 0 always shows the public sections.
     */
    private void showProfile(final ProfileData data) {
        updateTitle(data.firstName, data.lastName);
        updateStats(data);
        updateMenu(data);
        if (!isMe && data.privacyLevel != 0 && !"PUBLIC".equals(data.globalPrivacy)) {
            showPrivateLayout(data);
        } else {
            showPublicLayout(data);
        }
    }

    /**
     * Unlike buildTitle, this treats empty names as missing, so another user with an empty name
     * gets a null title.
     */
    private void updateTitle(final String first, final String last) {
        String display = isMe ? getString(R.string.drawer_title_my_account) : null;
        if (!TextUtils.isEmpty(first) && !TextUtils.isEmpty(last)) {
            display = new StringBuilder(first).append(" ").append(last).toString();
        }
        getActivity().setTitle(display);
    }

    private void updateStats(final ProfileData data) {
        profileView.setTotalFuel(ActivityHelper.formatFuel(data.totalFuel));
        profileView.setAverage30DayFuelPerActiveDay(ActivityHelper.formatFuel(data.average30DayFuel));
        profileView.setAverage30DayStarsPerActiveDay(String.valueOf(data.average30DayStars));
        profileView.setGoalsHitPercent(getActivity().getString(R.string.profile_title_goals_hit_format, data.goalsHitPercent()));
        // The default image is set first, so an avatar URL that fails validation leaves the
        // placeholder.
        avatarImage.setDefaultImageResId(R.drawable.icon_global_default_avatar);
        if(ImageUrlValidator.isValidImageUrl(data.avatarUrl)) {
            avatarImage.setImageUrl(data.avatarUrl, VolleyProvider.getImageLoader(getActivity()));
        }

        // Avoids dividing by zero. The fill is totalFuel over nextMilestoneFuel in float math, so
        // 750 of 1000 gives 0.75; at 0 the milestone view keeps its previous fill and target.
        if (data.nextMilestoneFuel != 0) {
            milestoneView.setFill((float) data.totalFuel / data.nextMilestoneFuel);
            milestoneView.setNextMilestone(data.nextMilestoneFuel);
        }

        milestoneView.setGender(data.gender);

        // Performance stats appear only with at least 30 active days; 29 hides them.
        if (data.activeDays < 30) {
            profileView.setPerformanceVisible(false);
        } else {
            profileView.setPerformanceVisible(true);
        }
    }

    private void showPublicLayout(final ProfileData data) {
        milestoneView.setVisibility(View.VISIBLE);
        showBestRecords(data.records);
        showActivities(data.runCount, data.basketballCount, data.trainingCount, data.otherCount);
        showFriends(data.friends, data.friendsTitle);
    }

    private void showPrivateLayout(final ProfileData data) {
        // Levels 1 and 3 leave the private notice hidden; for level 3, updateMenu shows the invite
        // header instead.
        if (data.privacyLevel == 1 || data.privacyLevel == 3) {
            return;
        }
        privateLayout.setVisibility(View.VISIBLE);
        int titleId, subId;
        // Any gender value other than "f" selects the male strings.
        if (data.gender.equals("f")) {
            titleId = R.string.profile_private_title_female;
            subId = R.string.profile_private_subtitle_female;
        } else {
            titleId = R.string.profile_private_title_male;
            subId = R.string.profile_private_subtitle_male;
        }
        // Both strings are format patterns filled with the user's first name.
        String title = String.format(getString(titleId), data.firstName);
        String sub = String.format(getString(subId), data.firstName);

        privateTitle.setText(title);
        privateSubtitle.setText(sub);
    }

    /**
     * The add friend menu appears only for another user whose privacy level is not 0, 1 or 3;
     * level 3 shows the accept/reject invite header instead.
     */
    private void updateMenu(final ProfileData data) {
        if (isMe || data.privacyLevel == 1 || data.privacyLevel == 0) {
            setHasOptionsMenu(false);
        } else if (data.privacyLevel == 3) {
            setHasOptionsMenu(false);
            showInviteHeader(data.firstName, data.lastName);
        } else {
            setHasOptionsMenu(true);
        }
    }

    private void showInviteHeader(final String first, final String last) {
        inviteView.setVisibility(View.VISIBLE);
        inviteView.setTitle(first, last);
    }

    private void showBestRecords(HashMap<String, Achievement> recordsSet) {
        // A null map leaves the records list unchanged; a missing key passes null to that record's
        // view.
        if (recordsSet != null) {
            recordsList.setVisibility(View.VISIBLE);
            recordsList.updateBestDay(recordsSet.get("dayBestFuel"), getActivity());
            recordsList.updateBestWeek(recordsSet.get("weekBestFuel"), getActivity());
            recordsList.updateBestMonth(recordsSet.get("monthBestFuel"), getActivity());
            recordsList.updateLongestStreak(recordsSet.get("longestStreak"), getActivity());
            recordsList.setBestSevenDaysView(getActivity());
            recordsList.setRecordClickListener(this);
        }
    }

    private void showActivities(int runCount, int basketballCount, int trainingCount, int otherCount) {
        activitiesView.setCounts(runCount, basketballCount, trainingCount, otherCount);
    }

    private void showFriends(ArrayList<Friend> friends, int title) {
        // Fills four fixed slots. With two friends, slots 0 and 1 show them and slots 2 and 3 are
        // hidden; friends past the fourth are not shown here. The list stays hidden when the
        // stored global privacy is PRIVATE, even when friends exist.
        if (friends != null && friends.size() > 0) {
            boolean showFriends = !"PRIVATE".equals(ProfileStore.getGlobalPrivacy(getActivity()));
            friendsList.setVisibility(showFriends ? View.VISIBLE : View.GONE);
            friendsList.setFriendListTitle(title);
            for (int i = 0; i < 4; i++) {
                if (i < friends.size()) {
                    friendsList.showFriend(friends.get(i), i);
                } else {
                    friendsList.hideFriend(i);
                }
            }
        } else {
            friendsList.setVisibility(View.GONE);
        }
    }

    /**
     * true displays flipper child 0 and false displays child 1; reload passes true, and every
     * ProfileLoadListener callback passes false.
     */
    private void showContent(boolean show) {
        if (show) {
            flipper.setDisplayedChild(0);
        } else {
            flipper.setDisplayedChild(1);
        }
    }

    @Override
    public void onBestDayClicked(Time time) {
        Logger.trackEvent(getActivity().getApplicationContext(), "profile", "n.click", "profile:achievements:best day");
        // Best day, week and month pass the record time in millis to showDay, showWeek and showMonth
        // respectively.
        activityListener.showDay(time.toMillis(false));
    }

    @Override
    public void onLongestStreakClicked(Time longestStreakTime) {
    }

    @Override
    public void onBestWeekClicked(Time time) {
        Logger.trackEvent(getActivity().getApplicationContext(), "profile", "n.click", "profile:achievements:best week");
        activityListener.showWeek(time.toMillis(false));
    }

    @Override
    public void onBestMonthClicked(Time time) {
        Logger.trackEvent(getActivity().getApplicationContext(), "profile", "n.click", "profile:achievements:best month");
        activityListener.showMonth(time.toMillis(false));
    }

    @Override
    public void onSeeAllClicked() {
        Logger.trackEvent(getActivity().getApplicationContext(), "profile", "n.click", "profile:view all friends");
        // Takes the first name from the data manager's current profile, and clears the activity
        // title before the host navigates.
        ProfileData data = profileLoader.getProfile();
        navigationListener.openFriendsList(upmid, data.firstName, isMe);
        getActivity().setTitle("");
    }

    @Override
    public void onFriendClicked(int position) {
        Logger.trackEvent(getActivity().getApplicationContext(), "profile", "n.click", "profile:view friends profile");
        ProfileData data = profileLoader.getProfile();
        // The position is checked against the loaded friends, so a click before loading or past
        // the end of the list does nothing.
        if (data != null && data.friends != null && position < data.friends.size()) {
            Friend friend = data.friends.get(position);
            navigationListener.openProfile(friend.upmid);
            getActivity().setTitle("");
        }
    }

    @Override
    public void onBestSevenDaysClicked() {
        startActivity(new Intent(getActivity(), ProfileBestDaysActivity.class));
    }

    @Override
    public void onInvitationInserted(FriendItem newUser) {
        // Feedback is skipped when the fragment isn't visible.
        if (isVisible()) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.friends_invitation_sent), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onInvitationFailed() {
        if (isVisible()) {
            // Turns the menu back on so adding the friend can be retried.
            setHasOptionsMenu(true);
            Toast.makeText(getActivity(), getActivity().getString(R.string.friends_invitation_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAcceptClicked() {
        loadFriends(true);
    }

    @Override
    public void onRejectClicked() {
        loadFriends(false);
    }

    /**
     * Always hides the invite header. When a loaded profile has a upmid, accepting starts the
     * notifications loader and accepts the request, and that loader's non-empty result triggers
     * reload; rejecting dismisses the notification and reloads at once.
     */
    public void loadFriends(boolean accept) {
        inviteView.setVisibility(View.GONE);
        ProfileData data = profileLoader.getProfile();
        if (data != null && !TextUtils.isEmpty(data.upmid)) {
            if (accept) {
                // initLoader reuses an existing loader with this id instead of starting a new
                // query.
                getLoaderManager().initLoader(LOADER_INCOMING_NOTIFICATIONS, null, this);
                FriendRequestHelper.acceptFriendByUpmid(getActivity(), data.upmid);
            } else {
                FriendRequestHelper.dismissNotification(getActivity(), data.upmid);
                reload();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null for an unknown id or when no loaded profile has a upmid.
        Loader loader = null;
        switch (id) {
            case LOADER_INCOMING_NOTIFICATIONS:
                ProfileData data = profileLoader.getProfile();
                if (data != null && !TextUtils.isEmpty(data.upmid)) {
                    String[] cols;
                    String selection;
                    String[] selectionArgs;
                    {
                        cols = new String[]{"friend_dirty",
                                        "friend_status",
                                        "upmid"
                        };
                        // Matches rows for this upmid whose friend_status and friend_dirty are
                        // both 0; the upmid is passed as a bound argument, not concatenated.
                        selection = "friend_status" + " = " + 0 + " AND "
                                + "friend_dirty" + " = 0 AND "
                                + "upmid" + " = ? ";
                        selectionArgs = new String[]{data.upmid};
                        loader = new CursorLoader(getActivity(), NotificationsContract.FRIEND_NOTIFICATIONS_URI,
                                cols,
                                selection,
                                selectionArgs,
                                null
                        );
                    }
                }
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor c = (Cursor) data;
        handleLoadResult(loader, c);
    }

    /**
     * Any matching row triggers reload; a null or empty cursor leaves the screen unchanged.
     */
    public void handleLoadResult(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_INCOMING_NOTIFICATIONS:
                if (data != null && data.getCount() > 0) {
                    reload();
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

}
