/*
 * Dialog preference that picks a whole hour and persists it as an int. The dialog is a TimePicker
 * whose minute spinner and divider are hidden by looking up the platform's internal view ids, and
 * whose hour spinner is limited and relabelled for 12 or 24 hour mode. The held Time's hour seeds
 * the picker; on confirm the hour goes to the change listener and, if accepted, is stored and
 * shown as the summary.
 */
package com.jalsalix.fb.settings;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalsalix.fb.R;

public class TimePreference extends DialogPreference {
    private TimePicker timePicker = null;
    /**
     * Only the hour matters; minute is forced to 0 on confirm, and callers can also set the hour
     * directly with setHour.
     */
    private Time time;

    public TimePreference(Context context) {
        this(context, null);
    }

    public TimePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);

        setPositiveButtonText(R.string.prefs_device_time_picker_set);
        setNegativeButtonText(android.R.string.cancel);

        time = new Time();
    }

    @Override
    protected View onCreateDialogView() {
        timePicker = new TimePicker(getContext());

        // Resources.getSystem() gives the framework's own resources, so getIdentifier can find the
        // TimePicker's internal child ids; each lookup result is null-checked, so a picker built
        // with other ids is left unchanged.
        Resources resources = Resources.getSystem();
        if (resources != null) {
            //remove the minutes
            int id = resources.getIdentifier("minute", "id", "android");
            NumberPicker picker = (NumberPicker) timePicker.findViewById(id);
            if (picker != null) {
                picker.setVisibility(View.GONE);
                picker.setValue(0);
            }

            id = resources.getIdentifier("divider", "id", "android");
            TextView textView = (TextView) timePicker.findViewById(id);
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }

            id = resources.getIdentifier("hour", "id", "android");
            picker = (NumberPicker) timePicker.findViewById(id);
            if (picker != null) {
                if (DateFormat.is24HourFormat(getContext())) {
                    // The hour range is 0..23 or 1..12, with labels from the arrays. Each array
                    // needs at least 24 or 12 entries.
                    picker.setMinValue(0);
                    picker.setMaxValue(23);
                    picker.setDisplayedValues(getContext().getResources().getStringArray(R.array.prefs_device_move_reminder_24hours));
                    timePicker.setIs24HourView(true);
                } else {
                    picker.setMinValue(1);
                    picker.setMaxValue(12);
                    picker.setDisplayedValues(getContext().getResources().getStringArray(R.array.prefs_device_move_reminder_12hours));
                }

                // Blocking descendant focus keeps the spinner's text field from taking focus, so
                // the hour can be scrolled but not typed.
                picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            }
        }
        return (timePicker);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        // The picker is reset from the held hour each time the dialog is bound, so a cancelled
        // change does not carry over to the next opening.
        timePicker.setCurrentHour(time.hour);
        timePicker.setCurrentMinute(0);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // getCurrentHour returns 0 to 23 in either view; for example 5 PM picked in 12 hour
            // view gives 17, which is the value persisted.
            int hour = timePicker.getCurrentHour();
            int minute = 0;

            // The listener sees the hour alone. The time and summary are set, the hour is
            // persisted and observers are notified only if the listener accepts it.
            if (callChangeListener(hour)) {
                time.hour = hour;
                time.minute = minute;

                // The summary format follows the system 12 or 24 hour setting at the moment the
                // dialog closes.
                if (DateFormat.is24HourFormat(getContext())) {
                    setSummary(time.format(getContext().getString(R.string.prefs_device_time_24hour_format)));
                } else {
                    setSummary(time.format(getContext().getString(R.string.prefs_device_time_12hour_format)));
                }

                persistInt(hour);
                notifyChanged();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return (a.getString(index));
    }

    /**
     * Both branches set the same hour whatever defaultValue is: the persisted int on restore, or 0
     * when none is stored, and 0 otherwise.
     */
    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {

        if (restore) {
            if (defaultValue == null)
                time.hour = getPersistedInt(0);
            else {
                time.hour = getPersistedInt(0);
            }
        } else {
            if (defaultValue == null)
                time.hour = 0;
            else {
                time.hour = 0;
            }
        }

        // The summary shows only the held hour, formatted for the system clock setting at the time
        // this runs.
        if (DateFormat.is24HourFormat(getContext())) {
            setSummary(time.format(getContext().getString(R.string.prefs_device_time_24hour_format)));
        } else {
            setSummary(time.format(getContext().getString(R.string.prefs_device_time_12hour_format)));
        }
    }

    /**
     * Changes only the held value: nothing is persisted and the summary is not updated, so callers
     * such as MoveReminderCallback set the summary themselves.
     */
    public void setHour(int hour) {
        this.time.hour = hour;
    }

    public int getHour() {
        return time.hour;
    }
}
