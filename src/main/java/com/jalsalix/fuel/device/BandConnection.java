/*
 * Asynchronous contract the sync code uses to talk to one band: reads, writes, authentication,
 * session and sync control, and listener registration. The reads, writes, authenticate,
 * startSession, stopSession and cancelSync each take a success callback, an error callback and an
 * android Handler. The callbacks in this package chain the next call from inside a callback,
 * passing the sync service's workHandler; they read a value first and write only when it differs.
 * Connection state arrives through ConnectionStateListener, and repeated data through the
 * add/remove listener pairs.
 */
package com.jalsalix.fuel.device;

import android.os.Handler;

import com.jalsalix.nikerf.data.Session;
import com.jalsalix.nikerf.data.SessionNotification;

/**
 * Data contract to communicate with connected band
 */
public interface BandConnection {

    // Non-setters

    /**
     * The token the band advertises; DeviceService connects only to the band whose token matches.
     */
    byte[] getDiscoveryToken();

    /**
     * Yields an AuthResult; DeviceUploader later reads its name, serialNumber and uuid to build
     * the profile upload request.
     */
    void getDeviceInfo(SuccessCallback<AuthResult> successListener,
                       ErrorCallback errorListener,
                       Handler handler);

    void getSerialNumber(SuccessCallback<String> successListener,
                         ErrorCallback errorListener,
                         Handler handler);

    /**
     * The band clock comes back in SyncCounters: lifetimeFuel holds the time in millis, calories
     * the DST offset in minutes and steps the TZ offset in seconds.
     */
    void readDeviceTime(SuccessCallback<SyncCounters> successListener,
                        ErrorCallback errorListener,
                        Handler handler);

    /**
     * One-off read of DeviceTotals; addActivityListener delivers values of the same type instead
     * of a single result.
     */
    void readActivityTotals(SuccessCallback<DeviceTotals> successListener,
                            ErrorCallback errorListener,
                            Handler handler);

    /**
     * LifetimeFuelCallback handles this result: a null value is logged and dropped, otherwise it
     * is compared with the fuel the service wants to write.
     */
    void readLifetimeFuel(SuccessCallback<Integer> successListener,
                          ErrorCallback errorListener,
                          Handler handler);

    /**
     * TempGoalCallback consumes this; on an equal value it goes straight to syncDeviceStats,
     * otherwise it calls setTempGoal first.
     */
    void getTempGoal(SuccessCallback<Integer> successListener,
                     ErrorCallback errorListener,
                     Handler handler);

    /**
     * NextGoalCallback consumes this; a null result ends the check with a warning and no write.
     */
    void readNextGoal(SuccessCallback<Integer> successListener,
                      ErrorCallback errorListener,
                      Handler handler);

    /**
     * A Session result carries sessionActive, which SessionCheckCallback copies into the sync
     * service's sessionInProgress flag.
     */
    void getSession(SuccessCallback<Session> successListener,
                    ErrorCallback errorListener,
                    Handler handler);

    void readBatteryPercent(SuccessCallback<Integer> successListener,
                            ErrorCallback errorListener,
                            Handler handler);

    void readBandColor(SuccessCallback<Integer> successListener,
                       ErrorCallback errorListener,
                       Handler handler);

    /**
     * Reads return boxed Integers; unboxing a null one into setOrientation's int parameter would
     * throw NullPointerException.
     */
    void readOrientation(SuccessCallback<Integer> successListener,
                         ErrorCallback errorListener,
                         Handler handler);

    /**
     * The four display reads return Boolean, matching the Boolean parameters their setters take
     * below.
     */
    void readStepsDisplay(SuccessCallback<Boolean> successListener,
                          ErrorCallback errorListener,
                          Handler handler);

    void readCaloriesDisplay(SuccessCallback<Boolean> successListener,
                             ErrorCallback errorListener,
                             Handler handler);

    void readHoursWonDisplay(SuccessCallback<Boolean> successListener,
                             ErrorCallback errorListener,
                             Handler handler);

    void read24HourClock(SuccessCallback<Boolean> successListener,
                         ErrorCallback errorListener,
                         Handler handler);

    /**
     * Move reminder state comes back as a BandState, while setMoveReminders writes a start and end
     * hour instead.
     */
    void readMoveReminders(SuccessCallback<BandState> successListener,
                           ErrorCallback errorListener,
                           Handler handler);

    // Setters

    /**
     * NextGoalCallback calls this only after readNextGoal shows a different value.
     */
    void setGoal(int goal,
                 SuccessCallback<Void> successListener,
                 ErrorCallback errorListener,
                 Handler handler);

    /**
     * TempGoalSetSuccess continues to syncDeviceStats only when this write succeeds;
     * TempGoalSetFailure just logs, so a failed write ends that chain.
     */
    void setTempGoal(int tempGoal,
                     SuccessCallback<Void> successListener,
                     ErrorCallback errorListener,
                     Handler handler);

    void setFuel(int fuel,
                 SuccessCallback<Void> successListener,
                 ErrorCallback errorListener,
                 Handler handler);

    /**
     * CaloriesUpdateFailure only logs, so a failed calories write changes no shared state.
     */
    void setCalories(int calories,
                     SuccessCallback<Void> successListener,
                     ErrorCallback errorListener,
                     Handler handler);

    /**
     * StepsUpdateSuccess logs the DeviceTotals steps beside the steps held by FuelSyncCallback;
     * StepsUpdateFailure only logs.
     */
    void setSteps(int steps,
                  SuccessCallback<Void> successListener,
                  ErrorCallback errorListener,
                  Handler handler);

    /**
     * LifetimeFuelCallback writes only when the band's value is lower.
     */
    void setLifetimeFuel(int fuel,
                         SuccessCallback<Void> successListener,
                         ErrorCallback errorListener,
                         Handler handler);

    /**
     * Takes the key as a String and reports a Boolean, unlike authenticate, which takes raw bytes
     * and reports Void.
     */
    void setAuthKey(String din,
                    SuccessCallback<Boolean> successListener,
                    ErrorCallback errorListener,
                    Handler handler);

    /**
     * Takes the same SyncCounters type that readDeviceTime fills.
     */
    void writeDeviceClock(SyncCounters counters,
                          SuccessCallback<Void> successListener,
                          ErrorCallback failureListener,
                          Handler handler);

    /**
     * DeviceLsoSetSuccess and DeviceLsoSetFailure only log the value, so neither outcome changes
     * sync state.
     */
    void setDeviceLso(long lso,
                      SuccessCallback<Void> successListener,
                      ErrorCallback errorListener,
                      Handler handler);

    void setOrientation(int orientation,
                        SuccessCallback<Void> successListener,
                        ErrorCallback errorListener,
                        Handler handler);

    void setStepsDisplay(Boolean enabled,
                         SuccessCallback<Void> successListener,
                         ErrorCallback errorListener,
                         Handler handler);

    void setCaloriesDisplay(Boolean enabled,
                            SuccessCallback<Void> successListener,
                            ErrorCallback errorListener,
                            Handler handler);

    void setHoursWonDisplay(Boolean enabled,
                            SuccessCallback<Void> successListener,
                            ErrorCallback errorListener,
                            Handler handler);

    void set24HourClock(Boolean enabled,
                        SuccessCallback<Void> successListener,
                        ErrorCallback errorListener,
                        Handler handler);

    void setMoveReminders(int startHour,
                          int endHour,
                          SuccessCallback<Void> successListener,
                          ErrorCallback errorListener,
                          Handler handler);

    void disableMoveReminders(SuccessCallback<Void> successListener,
                              ErrorCallback errorListener,
                              Handler handler);

    // Other operations

    void connect();

    void disconnect();

    /**
     * AuthSuccessCallback and AuthFailureCallback match these callback types; success records the
     * connection in devicePending, and failure may record a retry count in authAttempts.
     */
    void authenticate(byte[] key,
                      SuccessCallback<Void> successListener,
                      ErrorCallback errorListener,
                      Handler handler);

    /**
     * startSession and stopSession both report a Session, the same type getSession returns.
     */
    void startSession(SuccessCallback<Session> successListener,
                      ErrorCallback errorListener,
                      Handler handler);

    void stopSession(SuccessCallback<Session> successListener,
                     ErrorCallback errorListener,
                     Handler handler);

    /**
     * Unlike the other operations, sync results come through a SessionDataListener, with
     * onSessionData for SessionData and onComplete, and there is no error callback.
     */
    void startSync(long timestamp,
                   SessionDataListener listener,
                   Handler handler);

    /**
     * SyncCancelSuccess and SyncCancelFailure only log, so the outcome of a cancel is not fed back
     * into sync state.
     */
    void cancelSync(SuccessCallback<Void> successListener,
                    ErrorCallback errorListener,
                    Handler handler);

    /**
     * ConnectionCallbacks is one such listener; it forwards each of its five state events to
     * DeviceService together with its connection.
     */
    void addConnectionListener(ConnectionStateListener cb, Handler handler);

    /**
     * Removal takes no Handler; pass the same instance that was given to addConnectionListener.
     */
    void removeConnectionListener(ConnectionStateListener cb);

    /**
     * The listeners below keep receiving updates until removed with the same callback.
     */
    void addActivityListener(SuccessCallback<DeviceTotals> successListener, Handler handler);

    void removeActivityListener(SuccessCallback<DeviceTotals> successListener);

    void addSessionListener(SuccessCallback<SessionNotification> successListener, Handler handler);

    void removeSessionListener(SuccessCallback<SessionNotification> successListener);

    void addBatteryListener(SuccessCallback<Integer> successListener, Handler handler);

    void removeBatteryListener(SuccessCallback<Integer> successListener);
}
