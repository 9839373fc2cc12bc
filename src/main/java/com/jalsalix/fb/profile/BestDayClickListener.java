package com.jalsalix.fb.profile;

import android.view.View;

class BestDayClickListener implements View.OnClickListener {

    final ProfileBestDaysFragment fragment;

    BestDayClickListener(ProfileBestDaysFragment owner) {
        this.fragment = owner;
    }


    @Override
    public void onClick(View view) {
        // the tag holds the best day's time in millis
        Long when = (Long)view.getTag();

        // Rows without a record have no tag and a click on them does nothing; a non-positive time
        // is ignored too.
        if (when != null && when > 0) {

            // hand the selected day to the activity
            fragment.selector.showDay(when);
        }
    }
}
