/*
 * A clickable compound view that shows a goal number under a title and subtitle. The constructor
 * inflates its layout into itself and then binds the three text views that the setters write to.
 */
package com.jalsalix.fb.dailygoal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsalix.fb.R;

public class DailyGoalButton extends RelativeLayout {

    private TextView goalView;
    private TextView titleView;
    private TextView subtitleView;

    public DailyGoalButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context)
                .inflate(R.layout.daily_goal_button, this);

        // Binding has to come after inflation, because findViewById searches the children that
        // inflate has just added to this layout.
        bindViews();

        setClickable(true);
    }

    private void bindViews() {
        titleView = ((TextView) findViewById(R.id.title));
        subtitleView = (TextView) findViewById(R.id.subtitle);
        goalView = (TextView) findViewById(R.id.new_goal);
    }

    public void setGoal(int value) {
        goalView.setText(Integer.toString(value));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
    }
}
