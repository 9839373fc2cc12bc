/*
 * Time picker dialog for the picker fragment of SessionDurationFragment that reports every wheel
 * change, not only the final set. Each change is stored in the host's hour and minute and
 * forwarded to the target SessionDurationFragment's onTimeSet, with the host's picker id and false
 * as the last argument.
 */
package com.jalsalix.fb.sessions;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

import galralio.Logger;

class SessionTimePickerDialog extends TimePickerDialog {

    final SessionDurationFragment.TimePickerFragment host;

    SessionTimePickerDialog(SessionDurationFragment.TimePickerFragment host, Context context, final OnTimeSetListener callBack,
            int hourOfDay, int minute, boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, is24HourView);

        this.host = host;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        super.onTimeChanged(view, hourOfDay, minute);

        // Stored on the host, so the picker fragment always holds the latest shown value.
        host.hour = hourOfDay;
        host.minute = minute;

        final SessionDurationFragment onTimeSetListener = (SessionDurationFragment) host.getTargetFragment();

        // A missing target is logged with a fresh exception, which supplies a stack trace, instead
        // of being thrown.
        if (onTimeSetListener == null)
            Logger.error(SessionDurationFragment.TAG, "Could not get target fragment", new NullPointerException());
        else
            onTimeSetListener.onTimeSet(host.pickerId, hourOfDay, minute, false);
    }

    /**
     * From API 26 on the set button calls this rather than the listener given to setButton, so
     * the press is handed on to the picker fragment here.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        host.onClick(dialog, which);
    }
}
