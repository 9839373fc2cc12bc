package com.jalsalix.fb.activity;

/** Translates clicks in the sessions view to the callbacks on the fragment */
class WeeklySessionsForwarder implements ActivityWeeklySessions.SessionListener {
    /**
     * Reads fragment.weekListener at each call, so it follows attach and detach without being
     * rebuilt.
     */
    final ActivityWeekFragment fragment;

    WeeklySessionsForwarder(ActivityWeekFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClear() {
        fragment.weekListener.onMoreSessionsRequested();
    }

    @Override
    public void onSessionSelected(long start) {
        fragment.weekListener.onSessionSelected(start);
    }
}
