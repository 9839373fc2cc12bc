/*
 * Maps activity-metric calls onto NikeRequests sent through sendRequest, and manages notification
 * routes on the shared link. The calls cover steps, calories, fuel, the hours-won bitfield, move
 * reminders, activity sessions and notification subscriptions. Integer reads use
 * Cmd_Settings_Get_Int with an IntegerKeyValuePair, writes use Cmd_Settings_Set with a one-key
 * BundleData, and matching string keys tie each setter to its getter. Most request methods send
 * nothing in QUERY mode but still return true. Listeners are registered as NikeRoutes on mLink;
 * session listeners are wrapped first, and mSessionWrappers keeps each wrapper so unregistering
 * can pass the same object.
 */
package com.jalsalix.nikerf.services.impl;

import com.jalsalix.nikerf.CommunicationStateListener;
import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.NikeException;
import com.jalsalix.nikerf.NikeRequest;
import com.jalsalix.nikerf.NikeRoute;
import com.jalsalix.nikerf.data.BundleData;
import com.jalsalix.nikerf.data.IntegerKeyValuePair;
import com.jalsalix.nikerf.data.MoveReminder;
import com.jalsalix.nikerf.data.Notification;
import com.jalsalix.nikerf.data.Session;
import com.jalsalix.nikerf.data.SessionNotification;
import com.jalsalix.nikerf.data.Steps;
import com.jalsalix.nikerf.data.Subscribe;
import com.jalsalix.nikerf.data.listener.ActivityStatsListener;
import com.jalsalix.nikerf.data.listener.BundleDataSignalListener;
import com.jalsalix.nikerf.data.listener.IntegerListener;
import com.jalsalix.nikerf.data.listener.MetricsListener;
import com.jalsalix.nikerf.data.listener.MoveReminderListener;
import com.jalsalix.nikerf.data.listener.SessionListener;
import com.jalsalix.nikerf.data.listener.SessionNotificationListener;
import com.jalsalix.nikerf.data.listener.UntypedListener;
import com.jalsalix.nikerf.link.NikeLogicalLink;
import com.jalsalix.nikerf.services.NikeService;
import com.jalsalix.nikerf.services.base.ActivityMetricsService;
import com.jalsalix.nikerf.util.LogManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MetricsService extends ActivityMetricsService
{
    /**
     * Zone and tag passed to LogManager in every logging call here.
     */
    private static final String ZONE = "Service";
    private static final String TAG = "NotificationService";

    Boolean mNotificationsEnabled = true;

    /**
     * Maps each registered SessionNotificationListener to the SessionListenerWrapper actually
     * handed to the link. Registering the same listener twice replaces the entry, so only the
     * newer wrapper can be found when unregistering. The HashMap is not synchronized.
     */
    private final Map<SessionNotificationListener, SessionListenerWrapper> mSessionWrappers =
            new HashMap<SessionNotificationListener, SessionListenerWrapper>();

    public MetricsService(NikeLogicalLink link)
    {
        super(link);
    }

    /**
     * HANDLE_EXCLUSIVE is also the action used for the metrics and envelope-closed routes below.
     */
    @Override
    protected NotificationAction defaultNotificationAction()
    {
        return NotificationAction.HANDLE_EXCLUSIVE;
    }

    /**
     * Cmd_Session_Ctrl carries three subcommands in this class: 0x00 here with a bare Object
     * payload, 0x01 from startActivitySession and 0x02 from stopActivitySession. The latter two
     * send a Session holding the tag.
     */
    @Override
    public boolean getActivitySessionStats(SessionListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "getActivitySessionStats called");
        NikeRequest nikeRequest;
        if (getMode() != Mode.QUERY)
        {
            nikeRequest = new NikeRequest("Cmd_Session_Ctrl", new Object(), listener);
            nikeRequest.putSubcommand(0x00);
            sendRequest(nikeRequest);
        }

        return true;
    }

    /**
     * The payload is an ActivityUpdate Notification, the same type
     * registerMetricsNotificationListener routes. It is pre-filled with FUEL, STEPS and CALORIES
     * at 0, the three keys the other setters and getters use one at a time.
     */
    @Override
    public boolean getActivityStats(ActivityStatsListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "getActivityStats called");
        NikeRequest nikeRequest;
        if (getMode() != NikeService.Mode.QUERY)
        {
            Notification notification = new Notification("MetricsService$getActicityStats", NikeConstants.NotificationType.ActivityUpdate);
            notification.data.putInt("FUEL", 0);
            notification.data.putInt("STEPS", 0);
            notification.data.putInt("CALORIES", 0);
            nikeRequest = new NikeRequest("Cmd_Settings_Get_Activity_Stats", notification, (ActivityStatsListener) listener);
            sendRequest(nikeRequest);
        }

        return true;
    }

    @Override
    public void onCommunicationStateChanged(CommunicationStateListener.CommunicationState newState)
    {
        // do not care right now about this event
    }

    /**
     * Runs as two requests in order. getMoveReminder reads the current hours, and the
     * Cmd_Settings_Set write is sent only when that read's callback reports status 0. A non-zero
     * read status is passed straight to the caller's listener and no write happens. Returns true
     * before either request has completed; in QUERY mode neither is sent.
     */
    @Override
    public boolean setMoveReminderDisabled(final BundleDataSignalListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "setMoveReminderDisabled called");
        if (getMode() != Mode.QUERY)
        {
            // read the hours and then write them back with the on flag = false
            getMoveReminder(new MoveReminderListener()
            {
                @Override
                public boolean onReceive(int status, MoveReminder item)
                {
                    LogManager.logD(ZONE, TAG, "got move reminder hours, status = " + status);
                    if (status != 0)
                    {
                        listener.onReceive(status);
                    }
                    else
                    {
                        MoveReminder reminder = new MoveReminder("MetricsService$setMoveReminderDisabled");
                        reminder.reminderOn = false;
                        // Sets bit 31 of the hours read back and keeps the other bits, so the
                        // result is negative: 0x00000FF0 becomes 0x80000FF0, which is -2147479568.
                        // The value goes into both the field and the MOVE_REMINDER_HRS bundle key.
                        reminder.reminderHours = (0x80000000 | item.reminderHours);
                        reminder.data.putInt("MOVE_REMINDER_HRS", reminder.reminderHours);
                        // Written with the generic Cmd_Settings_Set, while enabling uses
                        // Cmd_Settings_Set_MoveReminder.
                        NikeRequest nikeRequest = new NikeRequest("Cmd_Settings_Set", reminder, listener);
                        sendRequest(nikeRequest);
                    }
                    return true;
                }
            });
        }

        return true;
    }

    /**
     * Enabling sends the start and stop dates on the MoveReminder itself and puts nothing into its
     * data bundle. The disable path, by contrast, writes MOVE_REMINDER_HRS.
     */
    @Override
    public boolean setMoveReminderEnabledStartingAt(Date start, Date end, BundleDataSignalListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "setMoveReminderEnabledStartingAt called:" +
                " start = " + start +
                ", end = " + end);
        if (getMode() != Mode.QUERY)
        {
            MoveReminder reminder = new MoveReminder("MetricsService$setMoveReminderEnabledStartingAt");
            reminder.reminderOn = true;
            reminder.start = start;
            reminder.stop = end;
            NikeRequest nikeRequest = new NikeRequest("Cmd_Settings_Set_MoveReminder", reminder, listener);
            sendRequest(nikeRequest);
        }

        return true;
    }

    /**
     * Reads MOVE_REMINDER_HRS through the dedicated Cmd_Settings_Get_MoveReminder command;
     * setMoveReminderDisabled relies on this read for the hours it writes back.
     */
    @Override
    public boolean getMoveReminder(MoveReminderListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "getMoveReminder called");
        NikeRequest nikeRequest;
        if (getMode() != Mode.QUERY)
        {
            nikeRequest = new NikeRequest("Cmd_Settings_Get_MoveReminder", new IntegerKeyValuePair("MOVE_REMINDER_HRS"), listener);
            sendRequest(nikeRequest);
        }

        return true;
    }

    /**
     * Writes CALORIES, the key getCalories reads back through Cmd_Settings_Get_Int. setFuel,
     * setLifetimeFuel, setSteps and setHoursWonBitfield follow the same one-key pattern.
     */
    @Override
    public boolean setCalories(final int calories, final BundleDataSignalListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "setCalories called:" +
                " cals = " + calories);
        NikeRequest nikeRequest;
        if (getMode() != Mode.QUERY)
        {
            BundleData data = new BundleData("MetricsService$setCalories");
            data.data.putInt("CALORIES", calories);
            nikeRequest = new NikeRequest("Cmd_Settings_Set", data, listener);
            sendRequest(nikeRequest);
        }
        return true;
    }

    /**
     * Integer reads send an IntegerKeyValuePair naming the key, and the value comes back through
     * the IntegerListener.
     */
    @Override
    public boolean getCalories(final IntegerListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "getCalories called");
        NikeRequest nikeRequest;
        if (getMode() != Mode.QUERY)
        {
            nikeRequest = new NikeRequest("Cmd_Settings_Get_Int", new IntegerKeyValuePair("CALORIES"), listener);
            sendRequest(nikeRequest);
        }
        return true;
    }

    @Override
    public boolean setFuel(int fuel, final BundleDataSignalListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "setFuel called:" +
                " fuel = " + fuel);
        NikeRequest nikeRequest;
        if (getMode() != Mode.QUERY)
        {
            BundleData data = new BundleData("MetricsService$setFuel");
            data.data.putInt("FUEL", fuel);
            nikeRequest = new NikeRequest("Cmd_Settings_Set", data, listener);
            sendRequest(nikeRequest);
        }
        return true;
    }

    /**
     * Unlike the neighbouring setters, no API-call log entry is written for this call or for
     * getLifetimeFuel.
     */
    @Override
    public boolean setLifetimeFuel(int lifetimeFuel, final BundleDataSignalListener listener)
    {
        NikeRequest nikeRequest;
        if (getMode() != Mode.QUERY)
        {
            BundleData data = new BundleData("MetricsService$setLifetimeFuel");
            data.data.putInt("LIFETIME_FUEL", lifetimeFuel);
            nikeRequest = new NikeRequest("Cmd_Settings_Set", data, listener);
            sendRequest(nikeRequest);
        }
        return true;
    }

    /**
     * The key-value pair here is given an explicit starting value of 0, where getCalories and
     * getSteps use the key-only constructor.
     */
    @Override
    public boolean getFuel(final IntegerListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "getFuel called");
        NikeRequest nikeRequest;
        if (getMode() != Mode.QUERY)
        {
            IntegerKeyValuePair keyValue = new IntegerKeyValuePair("FUEL", Integer.valueOf(0));
            nikeRequest = new NikeRequest("Cmd_Settings_Get_Int", keyValue, listener);
            sendRequest(nikeRequest);
        }

        return true;
    }

    @Override
    public boolean getLifetimeFuel(final IntegerListener listener)
    {
        NikeRequest nikeRequest;
        if (getMode() != Mode.QUERY)
        {
            IntegerKeyValuePair keyValue = new IntegerKeyValuePair("LIFETIME_FUEL", Integer.valueOf(0));
            nikeRequest = new NikeRequest("Cmd_Settings_Get_Int", keyValue, listener);
            sendRequest(nikeRequest);
        }

        return true;
    }

    @Override
    public boolean setSteps(int steps, final BundleDataSignalListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "setSteps called:" +
                " steps = " + steps);
        NikeRequest nikeRequest;
        if (getMode() != Mode.QUERY)
        {
            new Steps().numberOfSteps = steps;
            BundleData data = new BundleData("MetricsService$setSteps");
            data.data.putInt("STEPS", steps);
            nikeRequest = new NikeRequest("Cmd_Settings_Set", data, listener);
            sendRequest(nikeRequest);
        }
        return true;
    }

    @Override
    public boolean getSteps(final IntegerListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "getSteps called");
        NikeRequest nikeRequest;
        if (getMode() != Mode.QUERY)
        {
            nikeRequest = new NikeRequest("Cmd_Settings_Get_Int", new IntegerKeyValuePair("STEPS"), listener);
            sendRequest(nikeRequest);
        }
        return true;
    }

    /**
     * Reads HOURSWON, the key setHoursWonBitfield writes.
     */
    public boolean getDailyStarBitfield(final IntegerListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "getDailyStarBitfield called");
        NikeRequest nikeRequest;
        if (getMode() != Mode.QUERY)
        {
            nikeRequest = new NikeRequest("Cmd_Settings_Get_Int", new IntegerKeyValuePair("HOURSWON"), listener);
            sendRequest(nikeRequest);
        }
        return true;
    }

    /**
     * The tag is a single byte carried on the Session sent with subcommand 0x01;
     * stopActivitySession sends the same structure with 0x02.
     */
    @Override
    public boolean startActivitySession(final byte sessionTag, final SessionListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "startActivitySession called:" +
                " tag = " + sessionTag);
        NikeRequest nikeRequest;
        if (getMode() != Mode.QUERY)
        {
            Session session = new Session("MetricsService$startActivitySession");
            session.sessionTag = sessionTag;
            nikeRequest = new NikeRequest("Cmd_Session_Ctrl", session, listener);
            nikeRequest.putSubcommand(0x01);
            sendRequest(nikeRequest);
        }

        return true;
    }

    @Override
    public boolean stopActivitySession(final byte sessionTag, final SessionListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "stopActivitySession called");
        NikeRequest nikeRequest;
        if (getMode() != Mode.QUERY)
        {
            Session session = new Session("MetricsService$stopActivitySession");
            session.sessionTag = sessionTag;
            nikeRequest = new NikeRequest("Cmd_Session_Ctrl", session, listener);
            nikeRequest.putSubcommand(0x02);
            sendRequest(nikeRequest);
        }

        return true;
    }

    /**
     * Registers without a QUERY check. unregisterMetricsNotificationListener removes it by
     * building a new route from the same type, action and listener.
     */
    public void registerMetricsNotificationListener(MetricsListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "registerMetricsNotificationListener called");
        mLink.registerNotificationListener(new NikeRoute(NikeConstants.NotificationType.ActivityUpdate, NotificationAction.HANDLE_EXCLUSIVE, listener));
    }

    public void unregisterMetricsNotificationListener(MetricsListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "unregisterMetricsNotificationListener called");
        mLink.unregisterNotificationListener(new NikeRoute(NikeConstants.NotificationType.ActivityUpdate, NotificationAction.HANDLE_EXCLUSIVE, listener));
    }

    /**
     * No QUERY check here, so the subscribe request is sent in every mode. A frequency not
     * divisible by 5 makes the helper throw NikeException before anything is sent.
     */
    @Override
    public boolean setMetricsNotificationInterval(int frequencyInSeconds, BundleDataSignalListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "setMetricsNotificationInterval called:" +
                " frequency = " + frequencyInSeconds);
        sendNotificationSubscribeCommand(frequencyInSeconds, listener);
        return true;
    }

    /**
     * Only the wrapper reaches the link, so the caller's listener object never appears in a route;
     * the map entry is what connects the two for later removal.
     */
    @Override
    public boolean registerSessionNotificationListener(SessionNotificationListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "registerSessionNotificationListener called");
        if (getMode() != Mode.QUERY)
        {
            // The wrapper is kept, so the unregister call below can remove the same route.
            SessionListenerWrapper wrapper = new SessionListenerWrapper(listener);
            mSessionWrappers.put(listener, wrapper);
            mLink.registerNotificationListener(new NikeRoute(NikeConstants.NotificationType.SessionUpdate, NotificationAction.HANDLE, wrapper));
        }
        return true;
    }

    @Override
    public boolean unregisterSessionNotificationListener(SessionNotificationListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "unregisterSessionNotificationListener called");
        if (getMode() != Mode.QUERY)
        {
            // remove both looks up and drops the entry. For a listener that was never registered
            // it yields null, and the route built for unregistering then carries a null listener.
            mLink.unregisterNotificationListener(new NikeRoute(NikeConstants.NotificationType.SessionUpdate, NotificationAction.HANDLE, mSessionWrappers.remove(listener)));
        }
        return true;
    }

    /**
     * Move-reminder listeners go to the link unwrapped, with HANDLE rather than HANDLE_EXCLUSIVE.
     */
    @Override
    public boolean registerMoveReminderNotificationListener(MoveReminderListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "registerMoveReminderNotificationListener called");
        if (getMode() != Mode.QUERY)
        {
            mLink.registerNotificationListener(new NikeRoute(NikeConstants.NotificationType.MoveReminder, NotificationAction.HANDLE, listener));
        }
        return true;
    }

    @Override
    public boolean unregisterMoveReminderNotificationListener(MoveReminderListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "unregisterMoveReminderNotificationListener called");
        if (getMode() != Mode.QUERY)
        {
            mLink.unregisterNotificationListener(new NikeRoute(NikeConstants.NotificationType.MoveReminder, NotificationAction.HANDLE, listener));
        }
        return true;
    }

    /**
     * The bitfield is logged in binary (5 appears as 101) and sent whole under HOURSWON, with no
     * bits checked or masked.
     */
    public boolean setHoursWonBitfield(int bitfield, final BundleDataSignalListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "setHoursWonBitfield called:" +
                " bitfield = " + Integer.toBinaryString(bitfield));
        NikeRequest nikeRequest;
        if (getMode() != Mode.QUERY)
        {
            BundleData data = new BundleData("MetricsService$setHoursWonBitfield");
            data.data.putInt("HOURSWON", bitfield);
            nikeRequest = new NikeRequest("Cmd_Settings_Set", data, listener);
            sendRequest(nikeRequest);
        }

        return true;
    }

    /**
     * Registration and removal run in every mode and always return true.
     */
    @Override
    public boolean registerEnvelopeClosedListener(EnvelopeClosedListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "registerEnvelopeClosedListener called");
        mLink.registerNotificationListener(new NikeRoute(NikeConstants.NotificationType.EnvelopeClosed,
                NotificationAction.HANDLE_EXCLUSIVE, listener));
        LogManager.logD(ZONE, TAG, "registered EnvelopeClosedListener");
        return true;
    }

    @Override
    public boolean unregisterEnvelopeClosedListener(EnvelopeClosedListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "unregisterEnvelopeClosedListener called");
        mLink.unregisterNotificationListener(new NikeRoute(NikeConstants.NotificationType.EnvelopeClosed,
                NotificationAction.HANDLE_EXCLUSIVE, listener));
        LogManager.logD(ZONE, TAG, "un-registered EnvelopeClosedListener");
        return true;
    }

    /**
     * Only multiples of 5 pass; delayTime == 0 is also covered by the modulo test. For example, 30
     * gives interval 6, 0 gives 0, and 7 throws NikeException. The quotient is cast to a byte, so
     * 640 seconds gives 128, stored as -128. Negative multiples also pass, with -10 giving -2.
     */
    private void sendNotificationSubscribeCommand(int delayTime, BundleDataSignalListener listener)
    { // the interval is sent in units of 5 seconds
        if (delayTime == 0 || delayTime % 5 == 0)
        {
            Subscribe subscribe = new Subscribe();
            subscribe.interval = (byte) (delayTime == 0 ? 0 : delayTime / 5);
            sendRequest(new NikeRequest("Cmd_Notification_Subscribe", subscribe, listener));
        }
        else
            throw new NikeException("frequency should be divisible by 5 seconds");
    }

    /**
     * Adds no methods to UntypedListener; it only gives envelope-closed routes their own listener
     * type.
     */
    public static interface EnvelopeClosedListener extends UntypedListener
    {
    }

    /**
     * Non-static inner class, so each wrapper holds a reference to its MetricsService. Forwards
     * each session notification to the wrapped listener and returns false whatever that listener
     * returned.
     */
    public class SessionListenerWrapper implements SessionNotificationListener
    {
        protected SessionNotificationListener mListener;

        public SessionListenerWrapper(SessionNotificationListener l)
        {
            mListener = l;
        }

        public boolean onReceive(int status, SessionNotification notification)
        {
            mListener.onReceive(status, notification);
            return false;
        }

    }
}
