package com.jalsalix.fb.activity;

import com.jalsalix.fb.R;

/** Handler for clicks on the session list. */
class SessionTypeClickHandler implements ActivityMonthlySessions.OnSessionSelectedListener {
    SessionTypeClickHandler(ActivityMonthFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSessionSelected(String tag) {
        String storedTag = tag;
        // May be marked as untagged, in which case set tag null
        String untaggedStr = owner.getString(R.string.session_type_untagged);
        // The untagged label is shown only in the list. It becomes a null tag so the history
        // request matches sessions stored without one.
        if (untaggedStr.equals(tag)) {
            storedTag = null;
        }
        owner.historyRequestListener.onSessionHistoryRequested(storedTag,
                owner.getSelectedTime().month,
                owner.getSelectedTime().year);
    }

    final ActivityMonthFragment owner;
}
