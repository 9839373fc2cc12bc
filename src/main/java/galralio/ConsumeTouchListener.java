/*
 * Touch handler that reports every touch as consumed, so touches on the super-goal view go no
 * further.
 */
package galralio;

import android.view.MotionEvent;
import android.view.View;

class ConsumeTouchListener implements View.OnTouchListener {

    final SuperGoalDialogFragment fragment;

    ConsumeTouchListener(SuperGoalDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // do nothing
        return true;
    }
}
