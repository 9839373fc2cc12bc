/*
 * Shows a dialog where the user picks a new daily goal, either by typing it or by tapping one of
 * two presets that raise the current goal by 10% and 20%. onCreateView reads yesterday's goal from
 * GoalChanges and fills the labels and presets from it. It leaves Save disabled until edit mode
 * starts, which happens when a preset is tapped or the input gains focus. Save checks the typed
 * value against a range of 100 to 35000. When the value is valid, Save passes it to the hosting
 * activity, which must implement ValueListener, and closes the dialog.
 */
package com.jalsalix.fb.dailygoal;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalsalix.fb.R;
import com.jalsalix.fb.settings.ValueListener;
import com.jalsalix.fb.ui.FuelEditText;
import com.jalsalix.fuel.data.GoalChanges;
import com.jalsalix.profile.data.ProfileStore;

import galralio.Logger;
import galralio.TextBlanks;

public class DailyGoalDialogFragment extends DialogFragment implements View.OnClickListener,View.OnFocusChangeListener {
    private static final String TAG = DailyGoalDialogFragment.class.getSimpleName();

    private static final int DAILY_GOAL_MINIMUM = 100;
    private static final int DAILY_GOAL_MAXIMUM = 35000;

    private TextView titleText;
    private TextView currentGoalText;
    private FuelEditText goalInput;
    private TextView averageText;
    private TextView messageText;
    private DailyGoalButton stepItUpButton;
    private DailyGoalButton pushItButton;
    private int currentGoal;
    private Button saveButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.daily_goal_main, container);
        bindViews(v);
        // Yesterday's goal is the base for both presets and for the changed-goal message.
        currentGoal = GoalChanges.getYesterdayGoal(getActivity().getContentResolver());
        goalInput.setText(Integer.toString(currentGoal));
        goalInput.clearFocus();
        // The listener is attached only after the field is filled and unfocused, so these setup
        // steps don't trigger it.
        goalInput.setOnFocusChangeListener(this);
        Resources r = getResources();
        currentGoalText.setText(String.format(r.getString(R.string.daily_goal_current_goal), currentGoal));
        int avg = ProfileStore.getLifetimeAvgDailyFuel(getActivity());
        // A lifetime average of -1 shows the unknown string instead of a number.
        averageText.setText(String.format(getString(R.string.daily_goal_daily_avg),
                avg == -1 ? getString(R.string.unknown) : Integer.toString(avg)));
        // The cast truncates: a goal of 2500 gives 2750 here and 3000 for push it, and a goal of
        // 1234 gives 1357 from 1357.4.
        stepItUpButton.setGoal((int) (currentGoal * 1.1));
        stepItUpButton.setTitle(getString(R.string.daily_goal_step_it_up));
        stepItUpButton.setSubtitle(getString(R.string.daily_goal_increase_10));
        stepItUpButton.setOnClickListener(this);
        pushItButton.setGoal((int) (currentGoal * 1.2));
        pushItButton.setTitle(getString(R.string.daily_goal_push_it));
        pushItButton.setSubtitle(getString(R.string.daily_goal_increase_20));
        pushItButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // Save stays disabled until enterEditMode runs.
        saveButton.setEnabled(false);
        showChangedGoalMessage();
        v.findViewById(R.id.daily_goal_cancel).setOnClickListener(this);
        return v;
    }

    private void bindViews(View v) {
        titleText = (TextView) v.findViewById(R.id.goal_title);
        currentGoalText = (TextView) v.findViewById(R.id.current_goal);
        goalInput = (FuelEditText) v.findViewById(R.id.goal_value);
        averageText = (TextView) v.findViewById(R.id.daily_average);
        messageText = (TextView) v.findViewById(R.id.daily_goal_message);
        stepItUpButton = (DailyGoalButton) v.findViewById(R.id.step_it_up_button);
        pushItButton = (DailyGoalButton) v.findViewById(R.id.push_it_button);
        saveButton = (Button) v.findViewById(R.id.daily_goal_save);

    }

    private void showChangedGoalMessage() {
        // Only the first row of today's changes is read, and its goal is compared with
        // yesterday's. The message shows only when the two differ, and the cursor is closed
        // whether or not a row was found.
        Cursor c = GoalChanges.queryToday(getActivity().getContentResolver());
        if (c != null) {
            if (c.moveToFirst()) {
                int col = c.getColumnIndex("new_goal");
                int newGoal = c.getInt(col);
                if (newGoal != currentGoal) {
                    messageText.setText(String.format(getString(R.string.daily_goal_changed_goal_message), newGoal));
                    messageText.setVisibility(View.VISIBLE);
                }
            }
            c.close();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must be called before the window's content is added, so the title bar is
        // removed here while the dialog is being created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case  R.id.step_it_up_button:
                Logger.trackEvent(getActivity().getApplicationContext(), "settings", "n.click", "settings:daily goal:step it up");
                // A preset only fills in the field and enters edit mode; the user still has to
                // press Save.
                goalInput.setText(Integer.toString((int) (currentGoal * 1.1)));
                enterEditMode();
                break;
            case R.id.push_it_button:
                Logger.trackEvent(getActivity().getApplicationContext(), "settings", "n.click", "settings:daily goal:push it");
                goalInput.setText(Integer.toString((int) (currentGoal * 1.2)));
                enterEditMode();
                break;
            case R.id.daily_goal_cancel:
                dismiss();
                break;
            case R.id.daily_goal_save:
                int newGoal;
                Editable goal = goalInput.getText();
                // Blank input gets its own toast. Only a parsed value that is in range reaches the
                // activity.
                if (!TextBlanks.isBlank(goal)) {
                    try {
                        newGoal = Integer.parseInt(goal.toString());
                    } catch (NumberFormatException e) {
                        // A value that cannot be parsed, such as one too long for an int, shows
                        // the maximum message. It then skips the range check below.
                        Logger.error(TAG, "NumberFormatException when user enters goal", e);
                        Toast.makeText(getActivity(), String.format(getResources().getString(R.string.daily_goal_maximum_message), DAILY_GOAL_MAXIMUM), Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // Both bounds are inclusive: 100 and 35000 are accepted, 99 shows the minimum
                    // message and 35001 the maximum one. The dialog stays open in both of these
                    // cases.
                    if (newGoal < DAILY_GOAL_MINIMUM) {
                        Toast.makeText(getActivity(), String.format(getResources().getString(R.string.daily_goal_minimum_message), DAILY_GOAL_MINIMUM), Toast.LENGTH_SHORT).show();
                    } else if (newGoal > DAILY_GOAL_MAXIMUM) {
                        Toast.makeText(getActivity(), String.format(getResources().getString(R.string.daily_goal_maximum_message), DAILY_GOAL_MAXIMUM), Toast.LENGTH_SHORT).show();
                    } else {
                        // The host activity must implement ValueListener, and it receives the goal
                        // before the dialog is dismissed.
                        ValueListener listener = (ValueListener) getActivity();
                        listener.onValueSelected(newGoal);
                        Logger.trackEvent(getActivity(), "settings", "app>galralio>settings>daily goal", String.valueOf(newGoal));
                        dismiss();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.daily_goal_empty_goal_message), Toast.LENGTH_SHORT).show();
                }
                break;
                default:
        }
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        if (view.getId() == R.id.goal_value) {
            if (focused) {
                enterEditMode();
                // Gaining focus empties the field for a fresh value, which also erases any preset
                // value already placed there.
                goalInput.setText("");
            }
        }
    }

    private void enterEditMode() {
        // Edit mode only changes views: it retitles the dialog, shows the current-goal and message
        // lines, and enables Save. Calling it again changes nothing further.
        titleText.setText(getResources().getString(R.string.daily_goal_new_title));
        currentGoalText.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.VISIBLE);
        saveButton.setEnabled(true);
    }
}
