/*
 * Watches the super-goal video's player; when the first frame renders it shows the fuel container,
 * starts the title animation and hides the placeholder, returning false for other info events.
 */
package galralio;

import android.media.MediaPlayer;
import android.view.View;

class VideoInfoListener implements MediaPlayer.OnInfoListener {

    final SuperGoalDialogFragment fragment;

    VideoInfoListener(SuperGoalDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            // video started; hide the placeholder
            fragment.container.setVisibility(View.VISIBLE);
            fragment.progressAnimator.start();
            fragment.placeHolder.setVisibility(View.GONE);
            return true;
        }

        return false;
    }
}
