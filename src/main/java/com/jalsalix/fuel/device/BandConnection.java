package com.jalsalix.fuel.device;

import android.os.Handler;

import com.jalsalix.nikerf.data.Session;
import com.jalsalix.nikerf.data.SessionNotification;

/**
 * Data contract to communicate with connected band
 */
public interface BandConnection {

    // Non-setters

    byte[] getKey();

    /**
     * These calls return nothing. Results come back through the callbacks, and callers pass the
     * Handler they use, for example the service's workHandler.
     */
    void isReady(SuccessCallback<Boolean> successListener,
                 ErrorCallback errorListener,
                 Handler handler);

    void isConnected(SuccessCallback<Boolean> successListener,
                     ErrorCallback errorListener,
                     Handler handler);

    void isLocked(SuccessCallback<Boolean> successListener,
                  ErrorCallback errorListener,
                  Handler handler);

    void isCharging(SuccessCallback<Boolean> successListener,
                    ErrorCallback errorListener,
                    Handler handler);

    void getSessionCount(SuccessCallback<Integer> successListener,
                         ErrorCallback errorListener,
                         Handler handler);

    void getGoal(SuccessCallback<Integer> successListener,
                 ErrorCallback errorListener,
                 Handler handler);

    void getNextGoal(SuccessCallback<Integer> successListener,
                     ErrorCallback errorListener,
                     Handler handler);

    /**
     * A null result is possible here; LifetimeFuelCallback treats it as no reading.
     */
    void getLifetimeFuel(SuccessCallback<Integer> successListener,
                         ErrorCallback errorListener,
                         Handler handler);

    void getStepsToday(SuccessCallback<Integer> successListener,
                       ErrorCallback errorListener,
                       Handler handler);

    void getBattery(SuccessCallback<Integer> successListener,
                    ErrorCallback errorListener,
                    Handler handler);

    void getFirmware(SuccessCallback<String> successListener,
                     ErrorCallback errorListener,
                     Handler handler);

    void getBandState(SuccessCallback<BandState> successListener,
                      ErrorCallback errorListener,
                      Handler handler);

    void getSession(SuccessCallback<Session> successListener,
                    ErrorCallback errorListener,
                    Handler handler);

    void getSessionStats(SuccessCallback<Session> successListener,
                         ErrorCallback errorListener,
                         Handler handler);

    void getActiveSession(SuccessCallback<Session> successListener,
                          ErrorCallback errorListener,
                          Handler handler);

    // Setters

    void setFuelRange(int min,
                      int max,
                      SuccessCallback<Void> successListener,
                      ErrorCallback errorListener,
                      Handler handler);

    /**
     * NextGoalCallback calls this only after getNextGoal shows a different value.
     */
    void setGoal(int goal,
                 SuccessCallback<Void> successListener,
                 ErrorCallback errorListener,
                 Handler handler);

    void setLocked(Boolean locked,
                   SuccessCallback<Void> successListener,
                   ErrorCallback errorListener,
                   Handler handler);

    void setAutoSync(Boolean autoSync,
                     SuccessCallback<Void> successListener,
                     ErrorCallback errorListener,
                     Handler handler);


    /**
     * Takes an int, while SyncCounters holds lifetime fuel as a long. LifetimeFuelCallback writes
     * only when the band's value is lower.
     */
    void setLifetimeFuel(int fuel,
                         SuccessCallback<Void> successListener,
                         ErrorCallback errorListener,
                         Handler handler);

    void setValue(Integer value,
                  SuccessCallback<Void> successListener,
                  ErrorCallback errorListener,
                  Handler handler);

    /**
     * Unlike the other setters, success delivers a Boolean instead of Void.
     */
    void setName(String name,
                 SuccessCallback<Boolean> successListener,
                 ErrorCallback errorListener,
                 Handler handler);

    void setNotificationsEnabled(Boolean enabled,
                                 SuccessCallback<Void> successListener,
                                 ErrorCallback errorListener,
                                 Handler handler);

    // Other operations

    void disconnect();

    void sendBytes(byte[] data,
                   SuccessCallback<Void> successListener,
                   ErrorCallback errorListener,
                   Handler handler);

    /**
     * Session data arrives through SessionDataListener rather than through a success and error
     * pair.
     */
    void subscribeSessionData(long timestamp,
                              SessionDataListener listener,
                              Handler handler);

    void registerCallback(ConnectionListener cb);

    void registerCallback(ConnectionListener cb, Handler handler);

    void reset();

    void setCounters(SyncCounters counters,
                     SuccessCallback<Void> successListener,
                     ErrorCallback failureListener,
                     Handler handler);

    /**
     * The first two overloads take no ErrorCallback; only the three-argument form gives a caller a
     * callback for failure.
     */
    void getTotals(SuccessCallback<DeviceTotals> successListener);

    void getTotals(SuccessCallback<DeviceTotals> successListener, Handler handler);

    void getTotals(SuccessCallback<DeviceTotals> successListener,
                   ErrorCallback errorListener,
                   Handler handler);

    /**
     * TempGoalCallback calls this only when the band's temp goal differs from the wanted one.
     */
    void setTempGoal(int tempGoal,
                     SuccessCallback<Void> successListener,
                     ErrorCallback errorListener,
                     Handler handler);

    /**
     * No overload takes an ErrorCallback, so a failed read has no error callback to report to.
     */
    void getTempGoal(SuccessCallback<Integer> successListener);

    void getTempGoal(SuccessCallback<Integer> successListener, Handler handler);

    void clearAlarms(SuccessCallback<Void> successListener,
                     ErrorCallback errorListener,
                     Handler handler);

    /**
     * The LSO is a long; the DeviceLsoSet callbacks log it in hex.
     */
    void setDeviceLso(long lso,
                      SuccessCallback<Void> successListener,
                      ErrorCallback errorListener,
                      Handler handler);

    void setHeartbeat(int flag,
                      SuccessCallback<Void> successListener,
                      ErrorCallback errorListener,
                      Handler handler);

    void setVibrate(Boolean vibrate,
                    SuccessCallback<Void> successListener,
                    ErrorCallback errorListener,
                    Handler handler);

    void setTimeOffset(int offset,
                       SuccessCallback<Void> successListener,
                       ErrorCallback errorListener,
                       Handler handler);

    void setMode(int mode,
                 SuccessCallback<Void> successListener,
                 ErrorCallback errorListener,
                 Handler handler);

    void getNotifications(SuccessCallback<SessionNotification> successListener);

    void getNotifications(SuccessCallback<SessionNotification> successListener, Handler handler);

    void getNotifications(SuccessCallback<AuthResult> successListener,
                          ErrorCallback errorListener,
                          Handler handler);

    void clearSessions(SuccessCallback<Void> successListener,
                       ErrorCallback errorListener,
                       Handler handler);

    void getCounters(SuccessCallback<SyncCounters> successListener,
                     ErrorCallback errorListener,
                     Handler handler);
}
