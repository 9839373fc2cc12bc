/*
 * Runs a background sync service that downloads activity samples from connected bands through a
 * bound DeviceService and stores them through content providers. Start intents, binder calls, band
 * callbacks and timed tasks are mostly posted to one worker HandlerThread. On that thread,
 * setState moves between DISCONNECTED, the two _WAIT states and FOREGROUND or BACKGROUND, binding
 * the DeviceService and registering listeners on leaving DISCONNECTED. Bands pass from
 * connectingDevices to connectedDevices and get a clock reading; syncDeviceIfNeeded then starts a
 * SyncSession whose final envelope triggers the clock and metrics exchange and onSyncStopped.
 * onSyncStopped records the result, may move the hi-res epoch and requests a remote sync, while
 * status and daily totals are posted to observers on their own handlers.
 */
package com.jalsalix.fuel.device;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.format.Time;

import com.jalsalix.account.AccountTokens;
import com.jalsalix.fuel.data.FuelContract;
import com.jalsalix.profile.data.ProfileStore;

import galralio.Logger;
import galralio.TimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The DeviceSyncService downloads activity data from connected bands and stores it.
 *
 * It is started with FOREGROUND, BACKGROUND and SCAN_ALARM actions to follow the UI state, and
 * bound by the UI to observe sync progress and daily totals.
 *
 * After a successful download it runs a BiDi (bidirectional) sync: the band clock, time zone and
 * DST offset are compared with the phone and written back to the band if they differ, then the
 * daily totals, lifetime fuel and goals are exchanged with the band.
 */
public class DeviceSyncService extends Service implements OnAccountsUpdateListener,
        DeviceListener {

  /**
   * Also used as the name of the worker HandlerThread created in onCreate.
   */
  final static String LOG_TAG = DeviceSyncService.class.getSimpleName();

  /** Waiting for the DeviceService connection before entering FOREGROUND. */
  final static int FOREGROUND_WAIT = 0;
  /** The UI is visible and the DeviceService is connected. */
  final static int FOREGROUND = 1;
  /** Waiting for the DeviceService connection before entering BACKGROUND. */
  final static int BACKGROUND_WAIT = 2;
  /** No UI is visible and the DeviceService is connected. */
  final static int BACKGROUND = 3;
  /** The state when there is no running connection */
  final static int DISCONNECTED = -1;
  /** Allowed drift between the band clock and the phone clock */
  private static final long DEVICE_CLOCK_DRIFT_TOLERANCE_MILLIS = 30000L;
  /** The current state of the state machine. */
  int state = -1;

  /** The total daily fuel observed on this device since the last reset */
  private int dailyFuel = -1;
  /** The total daily calories observed on this device since the last reset */
  private int dailyCalories = -1;
  /** The total daily steps observed on this device since the last reset */
  private int dailySteps = -1;
  /** The binder for the Android DeviceService */
  private DeviceBinder deviceService;
  /** The IDs for all connected devices */
  private HashMap<BandConnection, Long> connectedDevices;
  /** The devices that are currently connecting */
  Set<BandConnection> connectingDevices;
  /** The watch clock states for all connected devices */
  HashMap<BandConnection, DeviceClockState> deviceClockStates;
  /**
   * Activity listeners registered on a band, keyed by that band; onDeviceLost removes the band's
   * listener from the band and then drops the entry.
   */
  Map<BandConnection, SuccessCallback<DeviceTotals>> pendingRequests;
  /** The set of active syncs */
  private HashMap<BandConnection, SyncSession> activeSyncs;
  /** The connection to the frameworks DeviceService */
  private ServiceConnection deviceServiceConnection;
  /** The last time seen */
  private Time lastKnownTime;
  /** Daily fuel at the end of the last sync. A change of more than 200 triggers a new sync. */
  private int lastNotifiedFuel;
  /** The listeners interested in broadcasts from this service */
  Map<SyncListener, Handler> observers;
  /** Wall clock minus elapsed realtime, used to detect changes of the phone clock */
  private long bootTimeOffset;
  /** The current timezone offset of the device. Used to detect changes that need bi-directional sync */
  private long phoneTzOffset;
  /** The current daylight savings offset of the device. Used to detect changes that need bi-directional sync. */
  private long phoneDstOffset;
  /** The last time a band activity update was applied to the daily totals. */
  private Time lastUpdateTime;
  /** Content observer for goal changes */
  private com.jalsalix.fuel.data.GoalObserver contentObserver;
  /**
   * Posted with a 35 minute delay in BACKGROUND without bands, or 65 minutes with bands; removed
   * on leaving BACKGROUND and re-posted whenever the connected count crosses zero while in
   * BACKGROUND.
   */
  private Runnable backgroundTimeout = new BackgroundTimeoutTask(this);
  /** True when the service is scanning */
  private boolean scanning = false;
  /** The PendingIntent for the scan alarm, used while no devices are connected */
  private PendingIntent scanAlarmIntent;
  /**
   * Schedules and cancels the repeating scan alarm built on scanAlarmIntent.
   */
  private AlarmManager alarmManager;
  /** The percent complete in the sync */
  private float syncProgress = -1;
  /** Handler for the service's worker thread */
  Handler workHandler;
  /**
   * Read by SyncSession: while true, session-start records are not stored as activities and the
   * BiDi sync after a finished download is not started. SyncSession clears it when the app stored
   * a session duration.
   */
  boolean sessionInProgress = false;
  /**
   * Posted 15 minutes after foreground work or a finished sync in FOREGROUND, 30 minutes in
   * BACKGROUND; onSyncStopped removes any pending copy before re-posting it.
   */
  private Runnable idleCheck = new ScheduledSyncTask(this);
  /** True once a device has connected since the service was created */
  private boolean devicesConnectedBefore = false;

  /** Band updates within this many millis of midnight are ignored. */
  private static final long SAMPLE_DROP_WINDOW = 1000 * 30;
  /**
   * Starts true so the first successful download requests a remote sync. Set again when the
   * previous success is over 90 minutes old, when a band's DST or time zone differs, or when daily
   * fuel moves more than 200 from lastNotifiedFuel; cleared only once ContentResolver.requestSync
   * is called.
   */
  private boolean needsRemoteSync = true;

  /**
   * Registered when leaving DISCONNECTED for time set, time zone, date and minute tick broadcasts;
   * unregistered on entering DISCONNECTED.
   */
  private BroadcastReceiver timeChangeReceiver = new DeviceSyncReceiver(this);

  /**
   * Snapshot sent to observers; codes 0 to 4 mean idle, connecting, syncing, success and failure
   * as toString spells out. connectedDeviceIds is the live values() view of the service's map
   * rather than a copy, so it reflects later connects and disconnects.
   */
  public static class SyncStatus {
    public final int state;
    public final Collection<Long> connectedDeviceIds;
    public final float percentComplete;
    public final long earliestSample;
    public final int connectingCount;

    public SyncStatus(int state, Collection<Long> connectedDeviceIds, float percentComplete, long earliestSample, int connectingCount) {
      this.state = state;
      this.connectedDeviceIds = connectedDeviceIds;
      this.percentComplete = percentComplete;
      this.earliestSample = earliestSample;
      this.connectingCount = connectingCount;
    }

    @Override
    public String toString() {
      StringBuilder bld = new StringBuilder();
      bld.append("State: ");
      // A code outside 0 to 4 appends no name after "State: ".
      switch(state) {
        case 0:
          bld.append("IDLE");
          break;
        case 1:
          bld.append("CONNECTING");
          break;
        case 2:
          bld.append("SYNCING");
          break;
        case 3:
          bld.append("SYNC_SUCCESS");
          break;
        case 4:
          bld.append("SYNC_FAILURE");
          break;
      }
      bld.append(" Percent Complete: ").append(percentComplete);
      // -1 means no sample time is known; any other value is printed in RFC 3339 form.
      if(earliestSample != -1) {
        Time time = new Time();
        time.set(earliestSample);
        bld.append(" Earliest Sample: ").append(time.format3339(false));
      }
      bld.append(" Connected Device ids: ");
      // Every id is followed by ", ", including the last one.
      for(Long connectedId : connectedDeviceIds) {
        bld.append(connectedId).append(", ");
      }
      bld.append(" Connecting device count: ").append(connectingCount);
      return bld.toString();
    }
  };

  /**
   * Totals handed to observers and to the binder; dayStart is the date of the given Time as
   * encoded by TimeUtils.toDateInt, so listeners can tell which day the numbers belong to.
   */
  public static class DailyActivityTotals {
    public final int fuel;
    public final int calories;
    public final int steps;
    public final int dayStart;

    public DailyActivityTotals(int fuel, int calories, int steps, Time date) {
      this.fuel = fuel;
      this.calories = calories;
      this.steps = steps;
      this.dayStart = TimeUtils.toDateInt(date);
    }

    @Override
    public String toString() {
      return "Fuel: " + fuel + " Calories: " + calories + " Steps: " + steps;
    }
  };

  /**
   * Last known clock reading from a band. The offsets are compared with phoneTzOffset and
   * phoneDstOffset, and clockDrift with the 30 s tolerance, to decide whether a BiDi sync is
   * needed.
   */
  public static class DeviceClockState {
    /** Device clock minus phone clock, in millis. */
    public long clockDrift;
    /**
     * Filled from a band clock reply in handleClockResponse; zero until a reply has been applied.
     */
    public long deviceTimeMillis = 0L;
    public int tzOffsetSeconds = 0;
    public int dstOffsetMinutes = 0;
  }

  /**
   * Used only in log messages; any value other than the five state constants gives UNKNOWN.
   */
  static String stateName(int state) {
    String ret;
    switch(state) {
      case FOREGROUND:
        ret = "FOREGROUND";
        break;
      case BACKGROUND:
        ret = "BACKGROUND";
        break;
      case BACKGROUND_WAIT:
        ret = "BACKGROUND_WAIT";
        break;
      case FOREGROUND_WAIT:
        ret = "FOREGROUND_WAIT";
        break;
      case DISCONNECTED:
        ret = "DISCONNECTED";
        break;
      default:
        ret = "UNKNOWN";
    };
    return ret;
  }

  /**
   * Called when the service is first constructed.
   */
  @Override
  public void onCreate() {
    Logger.info(LOG_TAG, "onCreate");
    super.onCreate();
    // The worker thread serializes intent handling, state changes, band callbacks and most binder
    // requests, so the maps created below are changed from that one thread.
    HandlerThread thread = new HandlerThread(LOG_TAG);
    thread.start();
    workHandler = new Handler(thread.getLooper());
    connectedDevices = new HashMap<>();
    connectingDevices = new HashSet<>();
    deviceClockStates = new HashMap<>();
    activeSyncs = new HashMap<>();
    observers = new HashMap<>();
    pendingRequests = new HashMap<>();
    alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
    Intent intent = new Intent(this, DeviceSyncService.class);
    intent.setAction("com.jalsalix.fuel.device.action.SCAN_ALARM");
    // FLAG_CANCEL_CURRENT replaces any earlier scan PendingIntent; this same object is later
    // passed to alarmManager.cancel so the cancel matches the scheduled alarm.
    scanAlarmIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    lastKnownTime = new Time();
    lastKnownTime.setToNow();
    // The phone offsets are read before setAllDay, which only trims lastKnownTime for the
    // day-change check in onTimeChanged.
    phoneTzOffset = TimeUtils.getOffsetSeconds(lastKnownTime);
    phoneDstOffset = TimeUtils.getDstOffsetMinutes(lastKnownTime);
    TimeUtils.setAllDay(lastKnownTime);
  }

  /**
   * Called when the service is ready to be destroyed.
   */
  @Override
  public void onDestroy() {
    // quitSafely lets messages already due run; the join waits at most one second, and quit drops
    // any remaining messages only when that wait is interrupted.
    workHandler.getLooper().quitSafely();
    try {
      workHandler.getLooper().getThread().join(1000);
    } catch(java.lang.InterruptedException ex) {
      Logger.warn(LOG_TAG, "Could not join worker thread, exiting uncleanly");
      workHandler.getLooper().quit();
    }
    super.onDestroy();
  }

  /**
   * Get an IBinder handle.
   *
   * @param intent The intent that called this service.
   * @return A binder through which the UI controls this service.
   */
  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder; its methods act on the outer service.
    return new ServiceBinder();
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    // Intent handling runs later on the worker thread through ServiceIntentTask; with
    // START_NOT_STICKY the system does not recreate the service after killing it unless a start is
    // pending.
    if(intent != null) {
      workHandler.post(new ServiceIntentTask(this, intent));
    }
    return Service.START_NOT_STICKY;
  }

  @Override
  public void onTrimMemory(int level) {
    // TRIM_MEMORY_UI_HIDDEN is delivered when the app's UI is no longer visible, and only that
    // level queues a SyncRunnable on the worker thread.
    if(level == TRIM_MEMORY_UI_HIDDEN) {
      workHandler.post(new SyncRunnable(this));
    }
  }

  /**
   * State machine for the service. Leaving DISCONNECTED registers the listeners and binds the
   * DeviceService; the _WAIT states last until the DeviceService is connected.
   * @param newState The new state to enter.
   */
  void setState(int newState) {
    // Re-entering the current state does nothing, so exit and entry actions run only on real
    // transitions.
    if(newState == state) {
      Logger.info(LOG_TAG, "State unchanged: " + stateName(state));
      return;
    }
    Logger.info(LOG_TAG, "Exiting state: "+stateName(state)+ " for " + stateName(newState));
    switch(state) {
      case DISCONNECTED:
        registerAccountListener();
        registerGoalObserver();
        // The binder arrives later through DeviceServiceConnection; bootTimeOffset is taken now so
        // onTimeChanged measures wall clock jumps from this point.
        bindDeviceService();
        bootTimeOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        registerTimeReceiver();
        break;
      case FOREGROUND:
        workHandler.removeCallbacks(idleCheck);
        break;
      case BACKGROUND:
        workHandler.removeCallbacks(idleCheck);
        workHandler.removeCallbacks(backgroundTimeout);
        break;
      case FOREGROUND_WAIT:
      case BACKGROUND_WAIT:
        // Connected bands are queried only when a wait ends in a connected state; a wait that ends
        // in DISCONNECTED skips it because the binder may not have been kept.
        if(newState == FOREGROUND || newState == BACKGROUND) {
          registerDeviceListeners();
        }
        break;
    }
    // The field is updated before the entry actions so they and anything they broadcast see the
    // new state.
    state = newState;
    Logger.info(LOG_TAG, "Entering state: " + stateName(state));
    int nextState = state;
    switch(state) {
      case FOREGROUND:
        startForegroundWork();
        break;
      case FOREGROUND_WAIT:
        break;
      case BACKGROUND:
        // May return DISCONNECTED, in which case the recursive call below runs the DISCONNECTED
        // entry actions.
        nextState = startBackgroundWork();
        break;
      case BACKGROUND_WAIT:
        break;
      case DISCONNECTED:
        unregisterAccountListener();
        unregisterGoalObserver();
        // Each in-flight session is cancelled before the map is cleared; its running flag then
        // makes it ignore late data.
        for(SyncSession sync : activeSyncs.values()) {
          sync.stopSync();
        }
        activeSyncs.clear();
        unregisterReceiver(timeChangeReceiver);
        unbindDeviceService();
        // -1 marks all totals as unknown until a band reports or the day rolls over.
        dailyFuel = dailyCalories = dailySteps = lastNotifiedFuel = -1;
        break;
    }
    // Recursion stops after one step: only BACKGROUND entry can change nextState, and DISCONNECTED
    // entry leaves it unchanged.
    if(nextState != state) {
      setState(nextState);
    }
  }

  /**
   * With bands connected, syncs each one and arms the 15 minute idle check; with none, scans at
   * once and arms the scan alarm to repeat every 5 minutes.
   */
  private void startForegroundWork() {
    if(connectedDevices.size() > 0) {
      syncAllDevices();
      workHandler.postDelayed(idleCheck, 900000L);
      // activeSyncs can stay empty when every band synced under a minute ago with matching clocks,
      // so idle is broadcast straight away.
      if(activeSyncs.size() == 0) {
        Logger.info(LOG_TAG, connectedDevices.size() + " connected devices but no syncs, IDLE");
        broadcastIdle();
      } else {
        Logger.info(LOG_TAG, "Currently syncing: " + activeSyncs.size() + " Devices");
      }
    } else {
      Logger.info(LOG_TAG, "No connected devices, requesting scan");
      deviceService.startScan(getDiscoveryToken());
      scanning = true;
      scheduleScan(300000L);
    }
  }

  /**
   * Returns the state to move to: DISCONNECTED when no band has connected since creation,
   * otherwise BACKGROUND with the timeout armed for 35 minutes without bands or 65 minutes with
   * bands.
   */
  private int startBackgroundWork() {
    if(connectedDevices.size() == 0) {
      // The hourly scan alarm is set even on the DISCONNECTED path; onScanAlarm in DISCONNECTED
      // calls onBackground, which brings the service back through BACKGROUND_WAIT.
      scheduleScan(3600000L);
      if(!devicesConnectedBefore) {
        return DISCONNECTED;
      }
      Logger.info(LOG_TAG, "Setting background disconnected timeout minutes: 35");
      workHandler.postDelayed(backgroundTimeout, 2100000L);
    } else {
      Logger.info(LOG_TAG, "Setting background connected timeout minutes: 65");
      workHandler.postDelayed(backgroundTimeout, 3900000L);
      workHandler.postDelayed(idleCheck, 1800000L);
    }
    return state;
  }

  /**
   * Inexact repeating alarm on the elapsed realtime clock: first fire about waitPeriod from now,
   * then about every waitPeriod, and ELAPSED_REALTIME does not wake a sleeping device. Example:
   * 300000 logs 5 minutes.
   */
  private void scheduleScan(long waitPeriod) {
    Logger.info(LOG_TAG, "No devices connected, setting scan interval to minutes: " + waitPeriod / 60000L);
    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + waitPeriod, waitPeriod, scanAlarmIntent);
  }

  /**
   * Safe to iterate the key set here because syncing only adds to activeSyncs, not to
   * connectedDevices.
   */
  final void syncAllDevices() {
    for(BandConnection device : connectedDevices.keySet()) {
      syncDeviceIfNeeded(device);
    }
  }

  /**
   * Returns false only when the sync is skipped as too recent; true when the band is already
   * syncing or a sync was started.
   */
  boolean syncDeviceIfNeeded(BandConnection device) {
    boolean ret = true;
    if(activeSyncs.containsKey(device)) {
      Logger.info(LOG_TAG, "Already syncing this device");
      return ret;
    }
    DeviceClockState clockState = deviceClockStates.get(device);
    // A band with no clock reading yet counts as needing BiDi, so it is synced regardless of its
    // last sync time.
    boolean bidi = true;
    if(clockState != null) {
      // Example: a stored drift of 45000 ms exceeds 30000, so bidi is true; a drift of 10000 with
      // matching offsets gives false.
      bidi = Math.abs(clockState.clockDrift) > DEVICE_CLOCK_DRIFT_TOLERANCE_MILLIS
          || clockState.dstOffsetMinutes != phoneDstOffset || clockState.tzOffsetSeconds != phoneTzOffset;
    }
    // The band must be present in connectedDevices, since its id is unboxed here.
    long deviceId = connectedDevices.get(device);
    long lastSync = com.jalsalix.fuel.data.DeviceTable.getLastSyncElapsedRealtime(this, deviceId);
    // abs covers a stored time later than now. Example: stored 100000, now 130000 gives 30000 ms,
    // under 60000, so the sync is skipped unless bidi.
    lastSync = Math.abs(SystemClock.elapsedRealtime() - lastSync);
    if(!bidi && lastSync < 60000L) {
      ret = false;
      Logger.info(LOG_TAG, "Already synced " + (lastSync / 1000) + " seconds ago. Skipping sync.");
    } else {
      startDeviceSync(device, deviceId);
    }
    return ret;
  }

  private void startDeviceSync(BandConnection device, long deviceId) {
    if(activeSyncs.containsKey(device)) {
      Logger.info(LOG_TAG, "Already syncing this device");
      return;
    }
    // The session check result comes back on the worker thread through SessionCheckCallback or
    // SessionStatsFailure.
    device.getSession(new SessionCheckCallback(this), new SessionStatsFailure(this), workHandler);
    // Status 0 is written as the sync starts; onSyncStopped later writes either the success record
    // or status 2.
    com.jalsalix.fuel.data.DeviceTable.updateLastSyncStatus(getContentResolver(), deviceId, 0);
    SyncSession session = new SyncSession(device, deviceId, this, workHandler);
    // The download starts from the offset stored for this device id, and the new session receives
    // each envelope on the worker thread.
    long enveloperOffset = com.jalsalix.fuel.data.DeviceTable.getLastSampleOffset(this, deviceId);
    device.startSync(enveloperOffset, session, workHandler);
    activeSyncs.put(device, session);
    // -1 means no sync in flight; the first sync starts progress at 0 while later ones keep the
    // current average.
    if(syncProgress < 0) {
      syncProgress = 0;
    }
    // Only the first concurrent sync announces a start; further syncs send a progress update
    // instead.
    if (activeSyncs.size() > 1) {
      broadcastSyncProgress();
    } else {
      broadcastSyncStarted();
    }
  }

  /**
   * BIND_NOT_FOREGROUND keeps this binding from raising the DeviceService to foreground priority;
   * BIND_AUTO_CREATE starts it if needed.
   */
  private void bindDeviceService() {
    deviceServiceConnection = new DeviceServiceConnection();
    bindService(new Intent(this, DeviceService.class), deviceServiceConnection, BIND_AUTO_CREATE | BIND_NOT_FOREGROUND);
  }

  private void unbindDeviceService() {
    if(deviceServiceConnection != null) {
      unbindService(deviceServiceConnection);
    }
  }

  /**
   * The connected-device list comes back on the worker thread through ConnectedDevicesCallback or
   * ConnectedDevicesFailure.
   */
  private void registerDeviceListeners() {
    deviceService.getConnectedDevices(new ConnectedDevicesCallback(this), new ConnectedDevicesFailure(this), workHandler);
  }

  private byte[] getDiscoveryToken() {
    return ProfileStore.getDiscoveryToken(this);
  }

  /**
   * Each observer is called on its own Handler; every observer receives the same status object.
   */
  private void broadcastStatus(SyncStatus status) {
    for(Map.Entry<SyncListener,Handler> observation : observers.entrySet()) {
      Handler handler = observation.getValue();
      SyncListener listener = observation.getKey();
      handler.post(new SyncCallbackTask(this, listener, status));
    }
  }

  /**
   * The totals are built once from the current fields and posted to every observer through
   * SyncErrorTask on that observer's Handler.
   */
  private void broadcastDailyTotals() {
    DailyActivityTotals totals = new DailyActivityTotals(dailyFuel, dailyCalories, dailySteps, lastKnownTime);
    for(Map.Entry<SyncListener,Handler> observation : observers.entrySet()) {
      Handler handler = observation.getValue();
      SyncListener listener = observation.getKey();
      handler.post(new SyncErrorTask(this, listener, totals));
    }
  }

  /**
   * Derives the code from current state instead of a fixed value: 2 with any active sync plus the
   * earliest sample across sessions, 1 while scanning or in any state but FOREGROUND, otherwise 0.
   * Example: BACKGROUND with no syncs gives 1.
   */
  final SyncStatus getSyncStatus() {
    // 0 = idle, 1 = connecting, 2 = syncing
    int state;
    long earliestSample = -1;
    if(activeSyncs.size() != 0) {
      state = 2;
      for(SyncSession session : activeSyncs.values()) {
        long sampleTime = session.getEarliestSample();
        // Keeps the smallest sample time seen across sessions, with -1 as the start value.
        if(earliestSample == -1 || (sampleTime < earliestSample)) {
          earliestSample = sampleTime;
        }
      }
    } else if(scanning || this.state == FOREGROUND_WAIT || this.state == BACKGROUND_WAIT || this.state == BACKGROUND || this.state == DISCONNECTED){
      state = 1;
    } else {
      state = 0;
    }
    return new SyncStatus(state, connectedDevices.values(), syncProgress, earliestSample, connectingDevices.size());
  }

  /**
   * The fixed codes in these helpers match SyncStatus.toString: 1 connecting, 2 syncing, 3
   * success, 4 failure and 0 idle; only the progress broadcast fills in an earliest sample.
   */
  private void broadcastConnecting() {
    SyncStatus status = new SyncStatus(1, connectedDevices.values(), syncProgress, -1, connectingDevices.size());
    broadcastStatus(status);
  }

  private void broadcastSyncStarted() {
    SyncStatus status = new SyncStatus(2, connectedDevices.values(), syncProgress, -1, connectingDevices.size());
    broadcastStatus(status);
  }

  private void broadcastSyncProgress() {
    long earliestSample = -1;
    if(activeSyncs.size() != 0) {
      for(SyncSession session : activeSyncs.values()) {
        long sampleTime = session.getEarliestSample();
        if(earliestSample == -1 || (sampleTime < earliestSample)) {
          earliestSample = sampleTime;
        }
      }
    }
    SyncStatus status = new SyncStatus(2, connectedDevices.values(), syncProgress, earliestSample, connectingDevices.size());
    broadcastStatus(status);
  }

  private void broadcastSyncSuccess() {
    SyncStatus status = new SyncStatus(3, connectedDevices.values(), syncProgress, -1, connectingDevices.size());
    broadcastStatus(status);
  }

  private void broadcastSyncFailure() {
    SyncStatus status = new SyncStatus(4, connectedDevices.values(), syncProgress, -1, connectingDevices.size());
    broadcastStatus(status);
  }

  final void broadcastIdle() {
    SyncStatus status = new SyncStatus(0, connectedDevices.values(), syncProgress, -1, connectingDevices.size());
    broadcastStatus(status);
  }

  /**
   * Sent as a plain broadcast with only the action and no extras.
   */
  private void broadcastNeedsSetup() {
    Intent ret = new Intent();
    ret.setAction("com.jalsalix.fuel.broadcast.NEEDS_SETUP");
    sendBroadcast(ret);
  }

  private void broadcastNeedsLogout() {
    Intent intent = new Intent();
    intent.setAction("com.jalsalix.fuel.broadcast.NEEDS_LOGOUT");
    sendBroadcast(intent);
  }

  /**
   * Runs on the worker thread; actions are matched by exact string and anything else is only
   * logged.
   */
  void handleIntent(Intent intent) {
    String action = intent.getAction();
    if("com.jalsalix.fuel.device.action.FOREGROUND".equals(action)) {
      onForeground();
    } else if("com.jalsalix.fuel.device.action.BACKGROUND".equals(action)) {
      onBackground();
    } else if("com.jalsalix.fuel.device.action.SCAN_ALARM".equals(action)) {
      onScanAlarm();
    } else {
      Logger.warn(LOG_TAG, "Unknown action received: " + action);
    }
  }

  /**
   * Only the two foreground states move down; a wait state keeps waiting but will settle in
   * BACKGROUND.
   */
  final void onUiHidden() {
    switch(state) {
      case FOREGROUND:
        setState(BACKGROUND);
        break;
      case FOREGROUND_WAIT:
        setState(BACKGROUND_WAIT);
        break;
      default:
        Logger.info(LOG_TAG, "UI Hidden but in state: " + stateName(state));
    };
  }

  /**
   * In FOREGROUND or BACKGROUND a scan starts only while no band is connected. In DISCONNECTED the
   * alarm revives the service through onBackground; other states only log.
   */
  private void onScanAlarm() {
    switch(state) {
      case BACKGROUND:
        if(connectedDevices.size() == 0) {
          deviceService.startScan(getDiscoveryToken());
        } else {
          Logger.warn(LOG_TAG, "Received scan alarm that should have been cleared.");
        }
        break;
      case FOREGROUND:
        if(connectedDevices.size() == 0) {
          deviceService.startScan(getDiscoveryToken());
        } else {
          Logger.warn(LOG_TAG, "Received scan alarm that should have been cleared.");
        }
        break;
      case DISCONNECTED:
        onBackground();
        break;
      default:
        Logger.warn(LOG_TAG, "Scan alarm received but in state: " + stateName(state));
    }
  }

  /**
   * TIME_TICK arrives every minute and is delivered only to receivers registered in code, so
   * onTimeChanged runs at least once a minute while the receiver is registered.
   */
  private void registerTimeReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.intent.action.TIME_SET");
    filter.addAction("android.intent.action.TIMEZONE_CHANGED");
    filter.addAction("android.intent.action.DATE_CHANGED");
    filter.addAction("android.intent.action.TIME_TICK");
    registerReceiver(timeChangeReceiver, filter);
  }

  /**
   * Any earlier observer is removed first, so repeated calls leave exactly one. The observer is
   * also put in observers, so it receives the same status and totals posts as UI listeners, on the
   * worker thread.
   */
  private void registerGoalObserver() {
    unregisterGoalObserver();
    contentObserver = new com.jalsalix.fuel.data.GoalObserver(this, getContentResolver(), workHandler);
    observers.put(contentObserver, workHandler);
    getContentResolver().registerContentObserver(com.jalsalix.fuel.data.GoalChanges.CONTENT_URI, true, contentObserver);
  }

  private void unregisterGoalObserver() {
    if(contentObserver != null) {
      getContentResolver().unregisterContentObserver(contentObserver);
      observers.remove(contentObserver);
      contentObserver = null;
    }
  }

  /**
   * Account callbacks run on the worker thread; true asks the AccountManager for an immediate
   * callback with the current accounts.
   */
  private void registerAccountListener() {
    AccountManager manager = AccountManager.get(this);
    if(manager != null) {
      manager.addOnAccountsUpdatedListener(this, workHandler, true);
    }
  }

  private void unregisterAccountListener() {
    AccountManager manager = AccountManager.get(this);
    if(manager != null) {
      manager.removeOnAccountsUpdatedListener(this);
    }
  }

  /**
   * Called when the phone's time, time zone or date changes, and on each time tick.
   */
  final void onTimeChanged() {
    Time changed = new Time();
    changed.setToNow();
    Logger.debug(LOG_TAG, "Time changed: " + changed.format3339(false));
    // Wall time minus elapsed realtime only changes when the wall clock is set, so driftDelta is
    // the size of the jump. Example: a clock set 60000 ms forward gives driftDelta 60000.
    long newOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    long driftDelta = newOffset - bootTimeOffset;
    bootTimeOffset = newOffset;
    long oldTimeOffset = phoneTzOffset;
    long oldDstOffset = phoneDstOffset;
    phoneTzOffset = TimeUtils.getOffsetSeconds(changed);
    phoneDstOffset = TimeUtils.getDstOffsetMinutes(changed);
    // A time zone or DST change sends every band with a clock reading through syncDeviceIfNeeded,
    // which compares the stored band offsets with the new phone offsets.
    if(oldTimeOffset != phoneTzOffset || oldDstOffset != phoneDstOffset) {
      for (Map.Entry<BandConnection, DeviceClockState> deviceClock : deviceClockStates.entrySet()) {
        syncDeviceIfNeeded(deviceClock.getKey());
      }
    } else {
      // The clock jump is subtracted from each stored drift, and a band is resynced once its drift
      // passes 30 s.
      if(Math.abs(driftDelta) > 0) {
        for(Map.Entry<BandConnection, DeviceClockState> deviceClock : deviceClockStates.entrySet()) {
          DeviceClockState state = deviceClock.getValue();
          // Example: a stored drift of 10000 ms and a phone jump of +45000 ms gives -35000, past
          // the tolerance, so that band is synced.
          state.clockDrift -= driftDelta;
          if(Math.abs(state.clockDrift) > DEVICE_CLOCK_DRIFT_TOLERANCE_MILLIS) {
            syncDeviceIfNeeded(deviceClock.getKey());
          }
        }
      }
    }
    // Only yearDay is compared; on a change lastKnownTime moves to the new day, the totals and
    // lastNotifiedFuel reset to 0 rather than -1, and the zeros are broadcast.
    int changedDay = changed.yearDay;
    if(changedDay != lastKnownTime.yearDay) {
      lastNotifiedFuel = dailyFuel = dailyCalories = dailySteps = 0;
      lastKnownTime = changed;
      TimeUtils.setAllDay(lastKnownTime);
      broadcastDailyTotals();
    }
  }

  /**
   * The UI became visible. Moves towards the FOREGROUND state.
   */
  final void onForeground() {
    // From BACKGROUND the DeviceService is already bound, so FOREGROUND is entered directly; from
    // DISCONNECTED or BACKGROUND_WAIT the wait lasts until the binder arrives.
    switch(state) {
      case BACKGROUND:
        setState(FOREGROUND);
        break;
      case BACKGROUND_WAIT:
      case DISCONNECTED:
        setState(FOREGROUND_WAIT);
        break;
      default:
        Logger.warn(LOG_TAG, "Start foreground requested but in state: " + stateName(state));
    }
  }

  private void onBackground() {
    // Only DISCONNECTED reacts; a visible UI is moved to BACKGROUND only through onUiHidden.
    switch(state) {
      case DISCONNECTED:
        setState(BACKGROUND_WAIT);
        break;
      default:
        Logger.warn(LOG_TAG, "Start background requested but in state: " + stateName(state));
    };
  }

  final void onDisconnectRequested() {
    switch(state) {
      case BACKGROUND:
      case BACKGROUND_WAIT:
      case FOREGROUND_WAIT:
      case FOREGROUND:
        setState(DISCONNECTED);
        break;
      default:
        Logger.warn(LOG_TAG, "Disconnect requested but in state: " + stateName(state));
    }
  }

  /**
   * Only a wait state accepts the binder. It is kept only when a discovery token exists and at
   * least one device is stored; otherwise setup is requested and the service returns to
   * DISCONNECTED, which skips registerDeviceListeners.
   */
  void onDeviceServiceConnected(DeviceBinder binder) {
    switch(state) {
      case FOREGROUND_WAIT:
      case BACKGROUND_WAIT:
        Logger.info(LOG_TAG, "DeviceService connected.");
        byte[] token = getDiscoveryToken();
        if(token != null && com.jalsalix.fuel.data.DeviceTable.countDevices(this) > 0) {
          deviceService = binder;
          deviceService.addListener(this, workHandler);
          // The scan starts before the state change; leaving the wait state then queries bands
          // that are already connected.
          deviceService.startScan(token);
          if(state == FOREGROUND_WAIT) {
            setState(FOREGROUND);
          } else {
            setState(BACKGROUND);
          }
        } else {
          Logger.warn(LOG_TAG, "No discovery token and/or no devices. Requesting setup.");
          broadcastNeedsSetup();
          setState(DISCONNECTED);
        }
        break;
      default:
        Logger.warn(LOG_TAG, "Device service connected but in state: " + stateName(state));
    }
  }

  final void onDeviceServiceDisconnected() {
    // The state is left unchanged, and onDeviceServiceConnected accepts a new binder only in a
    // wait state; sessions are dropped without stopSync because the binder is gone.
    switch(state) {
      case FOREGROUND:
      case BACKGROUND:
        Logger.info(LOG_TAG, "DeviceService disconnected.");
        deviceService = null;
        if(activeSyncs.size() != 0) {
          Logger.warn(LOG_TAG, "DeviceService disconnected with " + activeSyncs.size() + " syncs in flight." );
        }

        activeSyncs.clear();
        connectedDevices.clear();
        deviceClockStates.clear();
        break;
      default:
        Logger.warn(LOG_TAG, "Device service disconnected but in state: " + stateName(state));
    }
  }

  @Override
  public void onDeviceUpdate(BandConnection brokenDevice, long deviceId) {
    // Handles a band that finished connecting: it moves from connectingDevices to connectedDevices
    // and its clock is read. The first band cancels the scan alarm and, in BACKGROUND, swaps the
    // 35 minute timeout for 65 minutes.
    if (connectedDevices.containsKey(brokenDevice)) {
      Logger.warn(LOG_TAG, "onDeviceConnected for a device we thought was already connected: " + connectedDevices.get(brokenDevice));
    } else {
      boolean connecting =  connectingDevices.remove(brokenDevice);
      if (!connecting) {
        Logger.error(LOG_TAG, "Device connected that we didn't know was connecting");
      }
      devicesConnectedBefore = true;
      if (connectedDevices.size() == 0) {
        Logger.info(LOG_TAG, "Cancelling scan alarm");
        alarmManager.cancel(scanAlarmIntent);
        if (state == BACKGROUND) {
          Logger.info(LOG_TAG, "Setting background connected timeout minutes: 65");
          workHandler.removeCallbacks(backgroundTimeout);
          workHandler.postDelayed(backgroundTimeout, 3900000L);
        }
      } else {
        // The count is logged before the put below, hence the +1.
        Logger.info(LOG_TAG, "Devices connected: " + (connectedDevices.size() + 1));
      }
      Logger.info(LOG_TAG, "Device connected.");
      connectedDevices.put(brokenDevice, deviceId);
      // The clock reply arrives on the worker thread through DeviceTimeCallback or
      // DeviceTimeFailCallback.
      brokenDevice.readDeviceTime(new DeviceTimeCallback(this, brokenDevice), new DeviceTimeFailCallback(this, brokenDevice), workHandler);
    }
  }

  @Override
  public void onDeviceLost(BandConnection deadDevice) {
    // Clears every trace of the band: connecting entry, in-flight session (cancelled), connected
    // entry, clock state and pending activity listener, so a later reconnect starts fresh.
    if (connectingDevices.contains(deadDevice)) {
      connectingDevices.remove(deadDevice);
      Logger.info(LOG_TAG, "Device connection failed");
      if (activeSyncs.size() == 0 && connectingDevices.size() == 0) {
        broadcastIdle();
      }
    } else {
      Logger.info(LOG_TAG, "Device disconnected.");
    }
    SyncSession session = activeSyncs.get(deadDevice);
    if(session != null) {
      Logger.warn(LOG_TAG, "Cancelling sync.");
      session.stopSync();
      activeSyncs.remove(deadDevice);
    }
    if(connectedDevices.containsKey(deadDevice)) {
      connectedDevices.remove(deadDevice);
      // When the last band goes, the idle check stops and scanning resumes every 5 minutes in
      // FOREGROUND, or hourly in BACKGROUND with the timeout cut back to 35 minutes.
      if(connectedDevices.size() == 0) {
        workHandler.removeCallbacks(idleCheck);
        Logger.info(LOG_TAG, "Last device disconnected, setting scan alarm.");
        switch (state) {
          case FOREGROUND:
            scheduleScan(300000L);
            break;
          case BACKGROUND:
            scheduleScan(3600000L);
            Logger.info(LOG_TAG, "Setting background connected timeout minutes: 35");
            workHandler.removeCallbacks(backgroundTimeout);
            workHandler.postDelayed(backgroundTimeout, 2100000L);
        }
      }
    } else {
      Logger.warn(LOG_TAG, "Device disconnected that we didn't know was connected.");
    }
    deviceClockStates.remove(deadDevice);
    if(pendingRequests.containsKey(deadDevice)) {
      deadDevice.removeActivityListener(pendingRequests.get(deadDevice));
      pendingRequests.remove(deadDevice);
    }
  }

  @Override
  public void onDeviceFound(BandConnection newDevice) {
    // A Set, so a repeated discovery of the same connection object counts once in the connecting
    // total.
    connectingDevices.add(newDevice);
    Logger.info(LOG_TAG, "Device found, connecting count: " + connectingDevices.size());
  }

  @Override
  public void onScanStarted() {
    // While scanning is true, getSyncStatus reports connecting.
    scanning = true;
    broadcastConnecting();
  }

  @Override
  public void onScanStopped() {
    scanning = false;
    Logger.info(LOG_TAG, "Scan stopped, current syncs: " + activeSyncs.size() + " Visible devices: " + connectingDevices.size());
    // Idle is broadcast only when nothing is syncing or connecting; otherwise no status is sent.
    if(activeSyncs.size() == 0 && connectingDevices.size() == 0) {
      broadcastIdle();
    } else if(connectingDevices.size() != 0) {

    }
  }

  @Override
  public void onAccountsUpdated(Account[] accounts) {
    // A logout is requested only when an account is stored and the account check no longer finds
    // it; with no stored account nothing changes.
    if(state == DISCONNECTED) {
      Logger.warn(LOG_TAG, "Accounts updated, but in state: " + stateName(state));
      return;
    }
    Logger.info(LOG_TAG, "Accounts updated, checking if ours went missing.");
    Account account = ProfileStore.getAccount(this);
    if(account != null && !AccountTokens.hasAccount(this, account)) {
      Logger.warn(LOG_TAG, "Our account has been deleted, shutting down and requesting logout.");
      broadcastNeedsLogout();
      setState(DISCONNECTED);
    }
  }

  private void startBiDiSync(BandConnection device) {
    // Needs a clock state from an earlier reading; the fresh reading is passed with that same
    // state object to DeviceTimeResponseCallback, so the stored state can be updated in place.
    DeviceClockState state = deviceClockStates.get(device);
    if(state == null) {
      Logger.warn(LOG_TAG, "BiDi Sync requested but no state stored for device");
      return;
    }
    device.readDeviceTime(new DeviceTimeResponseCallback(this, device, state), new DeviceTimeUpdateError(this), workHandler);
  }

  /**
   * In the reply, lifetimeFuel holds the band time in millis, calories the DST offset in minutes
   * and steps the time zone offset in seconds, as the assignments below show; the clock write
   * reuses the same fields.
   */
  final void handleClockResponse(BandConnection device, DeviceClockState deviceState, SyncCounters response) {
    if(!connectedDevices.containsKey(device)) {
      Logger.warn(LOG_TAG, "Received response from device we don't know about anymore");
      return;
    }
    Time now = new Time();
    now.setToNow();
    long tzOffset = TimeUtils.getOffsetSeconds(now);
    long dstOffset = TimeUtils.getDstOffsetMinutes(now);
    long drift = response.lifetimeFuel - now.toMillis(false);
    deviceState.deviceTimeMillis = response.lifetimeFuel;
    deviceState.dstOffsetMinutes = response.calories;
    deviceState.tzOffsetSeconds = response.steps;
    deviceState.clockDrift = response.lifetimeFuel - System.currentTimeMillis();
    // Example: a band 40000 ms ahead exceeds 30000, so the phone time and offsets are written
    // back; within tolerance and with equal offsets, the metrics exchange follows at once.
    if (Math.abs(drift) > DEVICE_CLOCK_DRIFT_TOLERANCE_MILLIS || response.calories != dstOffset || response.steps != tzOffset) {
      //update the clock with our framework clock;
      SyncCounters newTime = new SyncCounters();
      newTime.lifetimeFuel = now.toMillis(false);
      newTime.steps = (int)tzOffset;
      newTime.calories = (int)dstOffset;
      Logger.info(LOG_TAG, "Setting device clock to: " +now.format3339(false) + " Drift: " + drift + " TZ offset seconds: " + deviceState.tzOffsetSeconds + " should be " + tzOffset
          + " DST offset minutes: " + deviceState.dstOffsetMinutes + " should be " + dstOffset);
      // The write result goes to DeviceTimeWriteCallback with the stored state and the time
      // written, or to DeviceTimeWriteError.
      device.writeDeviceClock(newTime, new DeviceTimeWriteCallback(this, deviceState, newTime, device), new DeviceTimeWriteError(this), workHandler);
    } else {
      Logger.info(LOG_TAG, "Device clock drift of " + drift + " is within +/- " + DEVICE_CLOCK_DRIFT_TOLERANCE_MILLIS + ". DST and TZ match.");
      syncDeviceMetrics(device);
    }
  }

  /**
   * Skipped within 30 s of UTC midnight. Otherwise today's summary over [today, tomorrow) is read
   * and sent with the band's totals reply; lifetime fuel and yesterday's goal are exchanged even
   * when the summary query fails.
   */
  final void syncDeviceMetrics(BandConnection device) {
    if(!connectedDevices.containsKey(device)) {
      Logger.warn(LOG_TAG, "Received response from device we don't know about anymore");
      return;
    }
    Time now = TimeUtils.nowUtc();
    if(isNearMidnight(now)) {
      Logger.error(LOG_TAG, "Skipping BiDi metrics updates within " + SAMPLE_DROP_WINDOW + " of midnight.");
    } else {
      TimeUtils.truncateToDay(now);
      long today = now.toMillis(false);
      now.monthDay = now.monthDay + 1;
      TimeUtils.truncateToDay(now);
      long tomorrow = now.toMillis(false);
      Cursor homeScreenSamples = getContentResolver().query(com.jalsalix.fuel.data.FuelContract.summaryUri(today, tomorrow),
              new String[]{"fuel", "calories", "steps"}, null, null, null);
      // Only the first row is read, and the cursor is closed on both paths.
      if (homeScreenSamples != null && homeScreenSamples.moveToFirst()) {
        int fuel = homeScreenSamples.getInt(homeScreenSamples.getColumnIndexOrThrow("fuel"));
        int calories = homeScreenSamples.getInt(homeScreenSamples.getColumnIndexOrThrow("calories"));
        int steps = homeScreenSamples.getInt(homeScreenSamples.getColumnIndexOrThrow("steps"));
        homeScreenSamples.close();
        device.readActivityTotals(new FuelSyncCallback(this, fuel, calories, steps, device), new CurrentActivityFailure(this), workHandler);
      } else {
        Logger.warn(LOG_TAG, "Couldn't get current activity totals, skipping metrics bidi");
        if(homeScreenSamples != null) {
          homeScreenSamples.close();
        }
      }
      int bandFuel = ProfileStore.getLifetimeBandFuel(this);
      device.readLifetimeFuel(new LifetimeFuelCallback(this, bandFuel, device), new LifetimeFuelFailure(this), workHandler);
      int tempGoal = com.jalsalix.fuel.data.GoalChanges.getYesterdayGoal(getContentResolver());
      device.getTempGoal(new TempGoalCallback(this, tempGoal, device), new GoalFailure(this), workHandler);
    }
  }

  /**
   * Today's goal is read first and passed with the band's next-goal reply to NextGoalCallback.
   */
  final void syncDeviceStats(BandConnection device) {
    int nextGoal = com.jalsalix.fuel.data.GoalChanges.getTodayGoal(getContentResolver());
    device.readNextGoal(new NextGoalCallback(this, nextGoal, device), new NextGoalFailure(this), workHandler);
  }

  /**
   * Overall progress is the mean of every in-flight session. Example: sessions at 0.5 and 1.0 give
   * 0.75.
   */
  private void onSyncProgress(SyncSession syncSession) {
    int activeCount = activeSyncs.size();
    if(!activeSyncs.containsKey(syncSession.getDevice())) {
      Logger.warn(LOG_TAG, "Unexpected sync progress notification, given sync not in flight");
    } else {
      float progress = 0;
      for(SyncSession syncInFlight : activeSyncs.values()) {
        progress += syncInFlight.getProgress();
      }
      syncProgress = progress / activeCount;
      broadcastSyncProgress();
    }
  }

  /**
   * Runs when a session finishes or fails: records the outcome, broadcasts the combined result,
   * may request a remote sync and re-arms the idle check.
   */
  private void onSyncStopped(SyncSession syncSession) {
    if(!activeSyncs.containsKey(syncSession.getDevice())) {
      Logger.warn(LOG_TAG, "Unexpected sync stopped notification, given sync not in flight");
    } else {
      activeSyncs.remove(syncSession.getDevice());
      Bundle bundle = new Bundle();
      if(syncSession.isComplete()) {
        long lastSync = com.jalsalix.fuel.data.DeviceTable.getLastSyncElapsedRealtime(this, syncSession.getDeviceId());
        // Reads the previous success time before updateLastSyncSuccess below. Example: 5400000 ms
        // is 90 minutes, so a gap longer than that flags a remote sync.
        if (Math.abs(SystemClock.elapsedRealtime() - lastSync) > 5400000L) {
          needsRemoteSync = true;
        }
        long earliestSample = com.jalsalix.fuel.data.DeviceSampleTable.getEarliestSampleTime(getContentResolver(), syncSession.getDeviceId());
        long originalFuelEpoch = ProfileStore.getHiResFuelEpoch(this);
        // Runs before updateLastSyncSuccess, while the table still shows the device as never
        // synced; when the epoch moves, the bundle carries the cleared range to the remote sync
        // request.
        if (isFirstSuccessfulSync(getContentResolver(), syncSession.getDeviceId(), earliestSample, originalFuelEpoch)) {
          setHiResEpoch(this, getContentResolver(), bundle, earliestSample, originalFuelEpoch);
        }
        // The offset stored on the band and in the table is the session's envelope offset, which
        // is -1 if no source 1 sample was stored.
        long lso = syncSession.getEnvelopeOffset();
        com.jalsalix.fuel.data.DeviceTable.updateLastSyncSuccess(this, syncSession.getDeviceId(), lso);
        syncSession.getDevice().setDeviceLso(lso, new DeviceLsoSetSuccess(this, lso), new DeviceLsoSetFailure(this, lso), workHandler);
      } else {
        // Status 2 records the failure; status 0 was written when the sync started.
        com.jalsalix.fuel.data.DeviceTable.updateLastSyncStatus(getContentResolver(), syncSession.getDeviceId(), 2);
      }
      boolean lastSuccess = syncSession.isComplete();
      int activeCount = activeSyncs.size();
      // When the last session ends, only this session's outcome counts: success broadcasts 3,
      // failure broadcasts 4, or connecting if bands are still connecting.
      if(activeCount == 0) {
        if(lastSuccess) {
          syncProgress = 1;
          Logger.info(LOG_TAG, "All syncs complete");
          broadcastSyncSuccess();
        } else {
          if(connectingDevices.size() == 0) {
            Logger.warn(LOG_TAG, "Sync failed.");
            broadcastSyncFailure();
          } else {
            Logger.warn(LOG_TAG, "Sync failed, but " + connectingDevices.size() + " devices still connecting.");
            broadcastConnecting();
          }
        }
        // Progress returns to -1, and lastNotifiedFuel becomes the current fuel so the 200 fuel
        // trigger in onActivityReceived measures from here.
        syncProgress = -1;
        lastNotifiedFuel = dailyFuel;
      } else {
        // Still-running sessions have complete false, so lastSuccess stays false and the remote
        // sync below waits for the final session.
        float progress = 0;
        for(SyncSession syncInFlight : activeSyncs.values()) {
          progress += syncInFlight.getProgress();
          lastSuccess = lastSuccess && syncInFlight.isComplete();
        }
        syncProgress = progress / activeCount;
        broadcastSyncProgress();
      }
      // The bundle is empty unless setHiResEpoch filled it, and the flag is cleared only when a
      // request is actually made.
      if(lastSuccess && needsRemoteSync) {
        Account account = ProfileStore.getAccount(this);
        if(account != null) {
          Logger.info(LOG_TAG, "Device sync successful, requesting remote sync.");
          ContentResolver.requestSync(account, "com.jalsalix.fuel", bundle);
          needsRemoteSync = false;
        } else {
          Logger.warn(LOG_TAG, "Could not start remote sync, no accounts found");
        }
      }
      workHandler.removeCallbacks(idleCheck);
      if(state == FOREGROUND) {
        workHandler.postDelayed(idleCheck, 900000L);
      } else if (state == BACKGROUND) {
        workHandler.postDelayed(idleCheck, 1800000L);
      }
    }
  }

  /**
   * A stored last_sync_idealized_millis of 0 marks a device with no earlier success. True only
   * then, and only when earliestSample is positive and earlier than the epoch. Example: 0 stored,
   * sample 1000, epoch 5000 gives true; no cursor or row gives false.
   */
  static boolean isFirstSuccessfulSync(ContentResolver resolver, long deviceId, long earliestSample, long originalFuelEpoch) {
    Cursor cursor = resolver.query(com.jalsalix.fuel.data.DeviceTable.deviceUri(deviceId), new String[]{"last_sync_idealized_millis"}, null, null, null);
    if (cursor != null) {
      try {
        if (cursor.moveToFirst()) {
          long lastSync = cursor.getLong(0);
          if (lastSync == 0) {
            Logger.info(LOG_TAG, "Found first successful device sync");
            return earliestSample > 0 && earliestSample < originalFuelEpoch;
          }
        }
      } finally {
        cursor.close();
      }
    }
    return false;
  }

  /**
   * Deletes stored activity samples from the first day of the earliest sample's month to the end
   * of the month holding the day before the old epoch, then makes the range start the new epoch.
   * Example: sample mid-March, epoch 1 June clears 1 March through 31 May.
   */
  static void setHiResEpoch(Context context, ContentResolver resolver, Bundle bundle, long earliestSample, long originalFuelEpoch) {
    Time earlySample = TimeUtils.timeFromMillis(earliestSample);
    Logger.info(LOG_TAG, "First device sample occurs before Hi Res Fuel Epoch: " + earlySample.format3339(false));
    TimeUtils.startOfMonth(earlySample);
    Logger.info(LOG_TAG, "Setting Hi Res Fuel Epoch to + " + earlySample.format3339(false));
    long rangeStart = earlySample.toMillis(true);
    earlySample.set(originalFuelEpoch);
    earlySample.monthDay--;
    earlySample.normalize(true);
    TimeUtils.endOfMonth(earlySample);
    long rangeEnd = earlySample.toMillis(true);
    resolver.delete(
            FuelContract.activitySamplesUri,
            "idealized_timestamp BETWEEN ? AND ?",
            new String[] { Long.toString(rangeStart), Long.toString(rangeEnd) });
    ProfileStore.setHiResFuelEpoch(context, rangeStart);
    bundle.putLong("activitySamplesStart", rangeStart);
    bundle.putLong("activitySamplesEnd", rangeEnd);
  }

  /**
   * Band totals reach the daily counters only when the band's clock state is known, its offsets
   * match the phone, the time is over 30 s from local midnight and the band's drifted clock falls
   * on the phone's date.
   */
  void onActivityReceived(BandConnection device, DeviceTotals totals) {
    DeviceClockState drift = deviceClockStates.get(device);
    if(drift == null) {
      Logger.warn(LOG_TAG, "Received activity for a device that we don't have time info for yet.");
    } else if(drift.dstOffsetMinutes != phoneDstOffset || drift.tzOffsetSeconds != phoneTzOffset) {
      //DRIFT!
      Logger.error(LOG_TAG, "Device DST settings don't match phone, requesting sync.");
      needsRemoteSync = true;
      syncDeviceIfNeeded(device);
    } else {
      Time current = new Time();
      current.setToNow();
      if(isNearMidnight(current)) {
        Logger.error(LOG_TAG, "Ignoring band updates within " + SAMPLE_DROP_WINDOW + " of midnight.");
      } else {
        int yearDay = current.yearDay;
        int year = current.year;
        long deviceTime = current.toMillis(false);
        // Example: phone at 23:59:00 with a drift of +90000 ms puts the band at 00:00:30 the next
        // day, so the update is dropped.
        deviceTime += drift.clockDrift;
        current.set(deviceTime);
        int deviceDay = current.yearDay;
        int deviceYear = current.year;
        if(deviceDay == yearDay && deviceYear == year) {
          // Totals reset when the last applied update fell on an earlier day than today.
          if(lastUpdateTime != null) {
            int updateDay = lastUpdateTime.yearDay;
            int todayDay = TimeUtils.nowStartOfDay().yearDay;
            if(updateDay != todayDay) {
              Logger.info(LOG_TAG, "Midnight rolled over since last update, resetting metrics.");
              dailySteps = dailyCalories = dailyFuel = 0;
            }
          }
          int oldFuel = dailyFuel;
          int oldCalories = dailyCalories;
          int oldSteps = dailySteps;
          // Math.max means a first report replaces the -1 start values and a lower report never
          // lowers a total within the day.
          dailyFuel = Math.max(oldFuel, totals.fuel);
          dailyCalories = Math.max(oldCalories, totals.calories);
          dailySteps = Math.max(oldSteps, totals.steps);
          if(oldFuel != dailyFuel || oldCalories != dailyCalories || oldSteps != dailySteps) {
            broadcastDailyTotals();
            // Example: lastNotifiedFuel 1000 and dailyFuel 1250 differ by 250, so a remote sync is
            // flagged and every band is synced.
            if(Math.abs(dailyFuel - lastNotifiedFuel) > 200) {
              needsRemoteSync = true;
              syncAllDevices();
            }
          }
          current.setToNow();
          lastUpdateTime = current;
        } else {
          Logger.error(LOG_TAG, "Ignoring device update, phone year day: " + yearDay + " device year day: " + deviceDay);
        }
      }
    }
  }

  /**
   * True within 30 s after the start of the day or before the start of the next, in the time zone
   * of current. Example: 23:59:45 is 15000 ms before midnight, so true.
   */
  private static boolean isNearMidnight(Time current) {
    long unixTime = current.toMillis(false);
    Time midnight = new Time(current);
    TimeUtils.truncateToDay(midnight);
    long startMidnight = midnight.toMillis(false);
    midnight.monthDay = midnight.monthDay + 1;
    TimeUtils.truncateToDay(midnight);
    long endMidnight = midnight.toMillis(false);
    return ((endMidnight - unixTime) < SAMPLE_DROP_WINDOW || (unixTime  - startMidnight) < SAMPLE_DROP_WINDOW);
  }

  /**
   * Both framework callbacks only post tasks, so the binder is handled on the worker thread.
   */
  class DeviceServiceConnection implements ServiceConnection {
    final DeviceSyncService service = DeviceSyncService.this;

    private DeviceServiceConnection() {}

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      workHandler.post(new BinderConnectedTask(this, service));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      workHandler.post(new ServiceStartTask(this));
    }
  }

  /**
   * Every method except getDailyActivityTotals posts to the worker thread; that getter reads the
   * totals on the caller's thread.
   */
  class ServiceBinder extends Binder implements SyncServiceBinder {
    final DeviceSyncService service = DeviceSyncService.this;

    private ServiceBinder() {}

    @Override
    public void stop() {
      workHandler.post(new ServiceStopTask(this));
    }

    @Override
    public void requestUpdates(SyncListener listener, Handler handler) {
      workHandler.post(new PostSessionTask(this, handler, listener));
    }

    @Override
    public DailyActivityTotals getDailyActivityTotals() {
      return new DailyActivityTotals(dailyFuel, dailyCalories, dailySteps, lastKnownTime);
    }

    @Override
    public void addListener(SyncListener listener, Handler handler) {
      workHandler.post(new RegisterListenerTask(this, listener, handler));
    }

    @Override
    public void removeListener(SyncListener listener) {
      workHandler.post(new UnregisterListenerTask(this, listener));
    }

    @Override
    public void disconnect() {
      workHandler.post(new ServiceNotifyTask(this));
    }

    @Override
    public void connect(final BandConnection device) {
      if(device != null) {
        workHandler.post(new Runnable() {
          @Override
          public void run() {
            // The band must still be connected when the task runs; startDeviceSync skips it if
            // already syncing, and no recent-sync check applies, unlike syncDeviceIfNeeded.
            if (connectedDevices.containsKey(device)) {
              startDeviceSync(device, connectedDevices.get(device));
            }
          }
        });
      }
    }
  }

  /**
   * Handles one band's download: each envelope is written to the sample table, session records
   * become activities, and progress, earliest sample and envelope offset are tracked until the
   * final envelope or a failure reports to the service.
   */
  static class SyncSession implements SessionDataListener {
    private long deviceId;
    private float progress = 0;
    private boolean sessionRecorded = false;
    private BandConnection device;
    private boolean complete = false;
    private boolean running = true;
    private Handler handler;
    private DeviceSyncService service;
    /**
     * Time of the last session-stop record, -1 when none; a session start becomes an activity only
     * when it is not later than this.
     */
    private long sessionStopTime = -1;
    /**
     * Stays -1 until the first stored activity sample with source 1 sets it; reset to -1 when a
     * session start arrives while a session is in progress.
     */
    private long envelopeOffset = -1;
    private long earliestSampleTime = -1;

    public SyncSession(BandConnection device, long deviceId, DeviceSyncService service, Handler handler) {
      this.device = device;
      this.deviceId = deviceId;
      this.handler = handler;
      this.service = service;
    }

    public BandConnection getDevice() {
      return this.device;
    }

    public long getDeviceId() {
      return deviceId;
    }

    public float getProgress() {
      return progress;
    }

    public long getEarliestSample() {
      return earliestSampleTime;
    }

    public boolean isComplete() {
      return complete;
    }

    public long getEnvelopeOffset() {
      return envelopeOffset;
    }

    /**
     * running is cleared at once, so data that arrives before the cancel completes is ignored.
     */
    public void stopSync() {
      device.cancelSync(new SyncCancelSuccess(this), new SyncCancelFailure(this), handler);
      running = false;
    }

    @Override
    public void onSessionData(SessionData received) {
      if(!running) {
        Logger.warn(LOG_TAG, "Samples received but not currently syncing");
        return;
      }
      Logger.info(LOG_TAG, "Received " + received.size + " samples." + " Sync complete: " + received.enabled + " Sync percent: " + received.position + " offset: 0x" + Long.toHexString(received.lastTimestamp));
      // The first envelope of this sync clears the band's in-memory samples exactly once.
      if(!sessionRecorded) {
        com.jalsalix.fuel.data.DeviceSampleTable.deleteInMemorySamples(service, deviceId);
        sessionRecorded = true;
      }
      long processingStart = SystemClock.elapsedRealtime();
      int skipped = 0;
      ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>(received.size);
      // A UTC Time reused only to format session timestamps for the log.
      Time now = new Time("UTC");
      now.setToNow();
      for(int i = 0; i < received.size; i++) {
        if(earliestSampleTime == -1 || received.timestamps[i] < earliestSampleTime) {
          earliestSampleTime = received.timestamps[i];
        }
        switch(received.types[i]) {
          // activity samples
          case 1:
          case 2:
            int fuel = received.starts[i];
            int calories = received.values[i];
            int steps = received.ids[i];
            int stars = received.modes[i];
            int distance = received.counts[i];
            // All-zero samples are counted as skipped and not stored.
            if(fuel == 0 && steps == 0 && calories == 0 && distance == 0 && stars == 0) {
              skipped++;
            } else {
              ContentValues cv = new ContentValues();
              cv.put("device_id", deviceId);
              cv.put("fuel", fuel);
              cv.put("calories", calories);
              cv.put("steps", steps);
              cv.put("stars", stars);
              cv.put("gmt_timestamp", received.timestamps[i]);
              cv.put("source", received.index);
              cv.put("envelope_offset", received.lastTimestamp);
              cv.put("timezone_offset", received.extras[i]);
              cv.put("dst_offset", received.tags[i]);
              contentValues.add(cv);
              // Only the first stored sample with source 1 fixes the offset for this session.
              if (envelopeOffset == -1 && received.index == 1) {
                envelopeOffset = received.lastTimestamp;
              }
            }
            break;
          // session start
          case 3:
            now.set(received.timestamps[i]);
            String customTag = ProfileStore.getCustomSessionTag(service.getApplicationContext());
            ProfileStore.setCustomSessionTag(service.getApplicationContext(), null);
            int sessionDuration = ProfileStore.getSessionDuration(service.getApplicationContext());
            ProfileStore.setSessionDuration(service.getApplicationContext(), 0);
            // A duration saved by the app wins: the stop time becomes start plus duration seconds
            // and the in-progress flag is cleared. Both saved values are reset, so they apply to
            // one session. Example: 600 gives a stop 600000 ms after the start.
            if (sessionDuration > 0) {
              Logger.info(LOG_TAG, "Got session duration from user stopping session in the app instead of on the band = " + sessionDuration);
              sessionStopTime = sessionDuration*1000 + received.timestamps[i];
              service.sessionInProgress = false;
            }
            // An ongoing session is not recorded; envelopeOffset goes back to -1 so a later source
            // 1 sample in this sync can set it again.
            if(service.sessionInProgress) {
              Logger.debug(LOG_TAG, "Received session start but no session stop @ " + now.format3339(false) + " Session in progress");
              envelopeOffset = -1;
              break;
            }
            // A start later than the last stop, including when no stop has been seen and the stop
            // is -1, is logged and skipped.
            if(received.timestamps[i] > sessionStopTime) {
              String sessionStartTime = now.format3339(false);
              now.set(sessionStopTime);
              Logger.debug(LOG_TAG, "Session start: " + sessionStartTime + " is after Session stop:" + now.format3339(false) + " ignoring session.", new Throwable());
            } else {
              Logger.info(LOG_TAG, "Creating session" +
                  " - fuel: " + received.starts[i] +
                  " calories: " + received.values[i] +
                  " steps: " + received.ids[i] +
                  " distance: " + received.counts[i] +
                  " stars: " + received.modes[i] +
                  " timestamp: " + now.format3339(false) +
                  " tz Offset: " + received.extras[i] +
                  " dst offset: " + received.tags[i] +
                  " duration: " + (sessionStopTime-received.timestamps[i]) +
                  " custom tag: " + customTag);
              // The stored duration is the stop minus the start, capped at 24 hours.
              com.jalsalix.fuel.data.ActivityContract.insertActivity(service.getContentResolver(), received.names[i],
                  deviceId,
                  received.starts[i],
                  received.values[i],
                  received.ids[i],
                  received.counts[i],
                  received.modes[i],
                  received.timestamps[i],
                  received.extras[i],
                  received.tags[i],
                  Math.min((long) 24*60*60*1000, sessionStopTime - received.timestamps[i]),
                  customTag);
            }
            if(service.sessionInProgress) {
              Logger.warn(LOG_TAG, "Session started but not stopped");
              sessionStopTime = -1;
            }
            break;
          // session stop
          case 4:
            // Kept for the next session-start record in this or a later envelope.
            sessionStopTime = received.timestamps[i];
            break;
        }
      }
      ContentValues[] toInsert = new ContentValues[contentValues.size()];
      toInsert = contentValues.toArray(toInsert);
      int inserted = 0;
      if(toInsert.length != 0) {
        inserted = service.getContentResolver().bulkInsert(com.jalsalix.fuel.data.DeviceSampleTable.deviceSamplesUri, toInsert);
        Logger.info(LOG_TAG, "Inserted " + inserted + " samples in " + ((SystemClock.elapsedRealtime() - processingStart)) + " millis. Ignored " + skipped + " empty samples and " + (received.size - skipped - inserted) + " duplicates.");
      } else {
        Logger.info(LOG_TAG, "Empty envelope.");
      }
      // position is a percentage. Example: 40 gives 0.4.
      progress = received.position / 100f;
      // enabled marks the final envelope: the BiDi clock check starts unless a session is in
      // progress, and running is cleared before onSyncStopped so later data is ignored.
      if(received.enabled) {
        complete = true;
        progress = 1;
        if (!service.sessionInProgress) {
          service.startBiDiSync(device);
        }
        running = false;
        service.onSyncStopped(this);
      } else {
        service.onSyncProgress(this);
      }
    }

    /**
     * Called when the sync fails.
     */
    @Override
    public void onComplete() {
      // Marks the session incomplete and hands it to onSyncStopped, which records status 2 and
      // broadcasts the failure or connecting status.
      if(!running) {
        Logger.error(LOG_TAG, "Received sync failed notification but not currently syncing");
        return;
      }
      Logger.warn(LOG_TAG, "Sync failed");
      complete = false;
      service.onSyncStopped(this);
    }
  }
}
