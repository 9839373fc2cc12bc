/*
 * Contract shared by the overview views: setData supplies aggregate statistics, and setCallback
 * registers a receiver that gets a session id when a statistic is clicked.
 */
package com.jalsalix.fb.sessions.view;

public interface SessionOverview
{
    interface OverviewCallback
    {
        void onStatClick(long sessionId);
    }

    /**
     * The fields ending in Session hold session ids, which the click listeners pass to
     * onStatClick; the fields beside them hold the values shown.
     */
    class SessionOverviewData
    {
        public long startTime;
        public int sessionCount;

        public int totalFuel;

        public int mostNikefuel;
        public long mostNikefuelSession;
        public int avgNikefuel;

        public long longestSession;
        public long longestDuration;
        public long shortestSession;
        public long shortestDuration;
        public long avgDuration;

        public float mostIntense;
        public long mostIntenseSession;
        public float avgIntensity;
    }

    void setData(SessionOverviewData data);
    void setCallback(OverviewCallback callback);
}
