/*
 * Full-screen dialog that plays one of six videos chosen by a goal type index, with its title,
 * description, fuel score and yesterday's goal. The goal type indexes three parallel resource
 * arrays, so it must be 0 to 5. The host activity must implement SuperGoalListener and is told
 * when the dialog is closed or dismissed. Playback runs between onResume and onPause; when the
 * first frame renders, VideoInfoListener reveals the fuel views and starts the animator that grows
 * the title, whose end shows the description.
 */
package galralio;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalsalix.fb.R;
import com.jalsalix.fb.ui.RollingNumbersView;
import com.jalsalix.fuel.data.GoalChanges;

/**
 * Fragment that shows the 'Super Goal' screen after the user achieved the daily goal.
 */
public class SuperGoalDialogFragment extends DialogFragment
        implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    public interface SuperGoalListener {
        void onSuperGoalDismissed();
    }

    /**
     * Parallel to goalTitleIds and goalDescriptionIds: the same goalType index selects the video,
     * title and description of one goal.
     */
    private static final int[] goalVideoIds = {
            R.raw.daily_goal,
            R.raw.super_goal_water,
            R.raw.super_goal_ice,
            R.raw.super_goal_fire,
            R.raw.super_goal_rainbow,
            R.raw.super_goal_nova
    };

    private static final int[] goalTitleIds = {
            R.string.daily_goal,
            R.string.super_goal_water,
            R.string.super_goal_ice,
            R.string.super_goal_fire,
            R.string.super_goal_rainbow,
            R.string.super_goal_nova
    };

    private static final int[] goalDescriptionIds = {
            R.string.daily_goal_description,
            R.string.super_goal_water_description,
            R.string.super_goal_ice_description,
            R.string.super_goal_fire_description,
            R.string.super_goal_rainbow_description,
            R.string.super_goal_nova_description
    };

    /**
     * Package-private so CloseClickListener and VideoInfoListener can reach the views, animator
     * and host listener.
     */
    ViewGroup container;
    View placeHolder;
    ValueAnimator progressAnimator;
    SuperGoalListener listener;
    private TextView titleView;
    private TextView descriptionView;
    private VideoView videoView;

    private int goalType;
    private int fuel;
    /**
     * Playback position in milliseconds, kept in memory from onPause to the next onResume; it is
     * not written to the saved state, so a recreated dialog starts at 0.
     */
    private int seekPosition;
    /**
     * Full title size in pixels read from the layout; the animator scales the title from 0 up to
     * this value.
     */
    private float titleTextSize;

    private final View.OnClickListener closeListener = new CloseClickListener(this);

    private final MediaPlayer.OnInfoListener infoListener = new VideoInfoListener(this);

    /**
     * Stores the goal type and fuel as arguments so they survive recreation; type 3, for example,
     * selects the fire video, title and description.
     */
    public static SuperGoalDialogFragment newInstance(int type, int fuel) {
        SuperGoalDialogFragment frag = new SuperGoalDialogFragment();
        Bundle args = new Bundle();
        args.putInt("goal_type", type);
        args.putInt("fuel", fuel);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Only goalType is saved; fuel is read from the arguments again on each onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("goal_type", goalType);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SuperGoalListener) {
            this.listener = (SuperGoalListener) activity;
        } else {
            throw new ClassCastException("Activity must implement interface SuperGoalDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        listener.onSuperGoalDismissed();
        super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        // Saved state wins over arguments: -1 marks the type unset, and the arguments' type is
        // used only when no saved type replaced it.
        goalType = -1;
        if (savedInstanceState != null) {
            goalType = savedInstanceState.getInt("goal_type");
        }

        Bundle args = getArguments();
        if (args != null) {
            if (goalType < 0) {
                goalType = args.getInt("goal_type");
            }
            fuel = args.getInt("fuel");
        }

        View v = inflater.inflate(R.layout.supergoal_fragment, root, false);
        if (v == null) {
            v = null;
        } else {
            // Make sure clicking on the dialog doesn't propagate to the views underneath
            v.setOnTouchListener(new ConsumeTouchListener(this));

            container = (ViewGroup) v.findViewById(R.id.superGoalFuelContainer);
            placeHolder = v.findViewById(R.id.superGoalPlaceHolder);

            RollingNumbersView fuelView = (RollingNumbersView) v.findViewById(R.id.superGoalFuelScore);
            fuelView.setValueAnimated(fuel, false);

            TextView fuelTargetView = (TextView) v.findViewById(R.id.superGoalFuelTarget);

            // Zero or less hides the target view instead of showing a number.
            int yesterdayGoal = GoalChanges.getYesterdayGoal(getActivity().getContentResolver());
            if (yesterdayGoal > 0) {
                fuelTargetView.setText(String.valueOf(yesterdayGoal));
            } else {
                fuelTargetView.setVisibility(View.GONE);
            }

            titleView = (TextView) v.findViewById(R.id.superGoalType);
            titleView.setText(goalTitleIds[goalType]);
            // The laid-out size is captured before the title is shrunk to 0, so the title starts
            // invisible until the animator grows it.
            titleTextSize = titleView.getTextSize();
            titleView.setTextSize(0);

            descriptionView = (TextView) v.findViewById(R.id.superGoalDescription);
            descriptionView.setText(goalDescriptionIds[goalType]);

            videoView = (VideoView) v.findViewById(R.id.superGoalVideo);

            v.findViewById(R.id.superGoalClose).setOnClickListener(closeListener);

            // Runs for 1000 ms after a 1000 ms delay once started; the overshoot interpolator with
            // tension 1 takes the fraction briefly past 1, so the title grows slightly beyond its
            // full size before settling.
            progressAnimator = ValueAnimator.ofFloat(0f, 1f);
            progressAnimator.setDuration(1000);
            progressAnimator.setStartDelay(1000);
            progressAnimator.setInterpolator(new OvershootInterpolator(1));
            progressAnimator.addUpdateListener(this);
            progressAnimator.addListener(this);

            Uri videoUri = getVideoUri();
            videoView.setVideoURI(videoUri);
            videoView.setOnInfoListener(infoListener);

            setVideoSize(videoUri);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes from the position saved in onPause, or from 0 the first time.
        videoView.seekTo(seekPosition);
        videoView.start();
    }

    @Override
    public void onPause() {
        // The position is read before stopPlayback, which releases the player and would lose it.
        seekPosition = videoView.getCurrentPosition();
        videoView.stopPlayback();

        // Cancelling a running animator also triggers onAnimationEnd, so the description becomes
        // visible when the dialog pauses mid-animation.
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }

        super.onPause();
    }

    private Uri getVideoUri() {
        // Builds an android.resource URI from the package name and the raw resource id for this
        // goal type.
        return Uri.parse("android.resource://" + getActivity().getPackageName() + "/" + goalVideoIds[goalType]);
    }

    /**
     * Sizes the video view to cover the visible window frame while keeping the video's aspect
     * ratio, letting one side extend past the frame; nothing changes when height or width metadata
     * is missing.
     */
    private void setVideoSize(Uri videoUri) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(getActivity(), videoUri);
        String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        try {
            mmr.release();
        } catch (Exception e) {
            // The metadata has already been read, so nothing else depends on the retriever.
        }

        if (height != null && width != null) {
            int h = Integer.parseInt(height);
            int w = Integer.parseInt(width);

            Window window = getActivity().getWindow();

            Rect rectangle = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

            int winWidth = rectangle.width();
            int winHeight = rectangle.height();

            float videoRatio = (float) h / (float) w;
            float windowRatio = (float) winHeight / (float) winWidth;

            ViewGroup.LayoutParams params = videoView.getLayoutParams();

            // Example: a 1080x1920 video (ratio 1.78) in a 1080x1776 frame (ratio 1.64) takes this
            // branch, giving about 1080x1920, so the width fills and the height overflows; a
            // relatively wider video fills the height instead.
            if (videoRatio >= windowRatio) {
                params.width = winWidth;
                params.height = (int) (winWidth * videoRatio);
            } else {
                params.height = winHeight;
                params.width = (int) (winHeight / videoRatio);
            }

            videoView.setLayoutParams(params);
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        descriptionView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Sets the title size in pixels to the full size times the interpolated fraction, so 0.5
        // of a 60 px title gives 30 px.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize * progressAnimator.getAnimatedFraction());
    }
}
