package com.jalsalix.fb;

/**
 * Timer callbacks for start, stop and reset, each given the elapsed time at that moment.
 */
public interface ElapsedTimeListener {
    void onStart2(long elapsedTime);
    void onStop2(long elapsedTime);
    void onReset(long elapsedTime);
}
