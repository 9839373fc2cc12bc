/*
 * Runs a sync of the device's sample store over a logical link and reports the records it reads to
 * a caller's listener. beginSyncWithSyncMarker resets the shared decode and progress state, then
 * gets the serial number (asking the device info service if it isn't known yet). It then reads the
 * time-zone and DST offsets and registers a StoreServiceListener before sending the asynchronous
 * sync request. That listener groups incoming packets by token into envelopes with
 * EnvelopePacketSequencer, parses each complete envelope into records and reports each good
 * envelope separately. At the end of each batch it decides whether to retry, ask for more or
 * finish. A main-looper timeout, restarted with each request, cancels the sync if the device goes
 * quiet. The fields mSyncInProgress, mEnvelopeCrcErrors, mGoodEnvelopesInThisBatch and mRetryCount
 * are shared between the outer service and the listener, and so is the inherited
 * mLastSyncErrorCode.
 */
package com.jalsalix.nikerf.services.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.jalsalix.nikerf.CommunicationStateListener;
import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.NikeDevice;
import com.jalsalix.nikerf.NikeRecord;
import com.jalsalix.nikerf.NikeRequest;
import com.jalsalix.nikerf.NikeRoute;
import com.jalsalix.nikerf.data.BundleData;
import com.jalsalix.nikerf.data.DataStore;
import com.jalsalix.nikerf.data.DataStoreAsync;
import com.jalsalix.nikerf.data.DataStoreSync;
import com.jalsalix.nikerf.data.NikeData;
import com.jalsalix.nikerf.data.Notification;
import com.jalsalix.nikerf.data.listener.BundleDataListener;
import com.jalsalix.nikerf.data.listener.BundleDataSignalListener;
import com.jalsalix.nikerf.data.listener.DataListener;
import com.jalsalix.nikerf.data.listener.DataStoreListener;
import com.jalsalix.nikerf.link.NikeLogicalLink;
import com.jalsalix.nikerf.messages.NikeMessage;
import com.jalsalix.nikerf.protocol.EnvelopeCRCMismatchException;
import com.jalsalix.nikerf.protocol.EnvelopeParserException;
import com.jalsalix.nikerf.protocol.impl.CopperheadEnvelopeDecodeState;
import com.jalsalix.nikerf.protocol.impl.CopperheadEnvelopeParser;
import com.jalsalix.nikerf.services.NikeService;
import com.jalsalix.nikerf.services.base.BaseDataStoreService;
import com.jalsalix.nikerf.services.util.SyncProgressManager;
import com.jalsalix.nikerf.services.util.SyncProgressTracker;
import com.jalsalix.nikerf.util.LogManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * When getMode() is QUERY, registerNotificationListener, unregisterNotificationListener,
 * beginSyncWithSyncMarker, getSyncMarker, cancelSync and setSyncMarker only log. Each of them
 * returns true on every path, so callers learn of success or failure only through their listeners.
 */
public class CopperheadDataStoreService
extends BaseDataStoreService
{
	private static final String ZONE = "Service";
    /**
     * Package-private so that SyncTimeoutHandler can log under the same tag.
     */
    static final String
    TAG = CopperheadDataStoreService.class.getSimpleName();

    /** Only forward error messages to the sample store listener. */
    private class OnlyForwardErrorsDsListener extends StoreServiceListener {
    	@Override
    	public boolean onReceive(int status, NikeData data) {
    		// Returns false when the status is 0, or when no sync listener exists, for example
    		// after cleanupSync has set mSampleStoreListener to null.
    		return status != 0 && mSampleStoreListener != null ? mSampleStoreListener.onReceive(status, data) : false;
    	}
    }
    /**
     * A new instance is made for each sync in TimeOffsetsListener and is reused by sendRetry and
     * sendAcknowledgement.
     */
    private OnlyForwardErrorsDsListener mErrorsListener;
    
    /** This is called when the device info service returns and we have a serial number. */
    private class DeviceInfoListener implements BundleDataListener
    {
        private DeviceInfoService mDis;
        private DataStoreListener mListener;

        public DeviceInfoListener(DeviceInfoService dis, DataStoreListener listener)
        {
            mDis = dis;
            mListener = listener;
        }

        /**
         * Runs after getDeviceInfo finishes, when the serial number should now be readable from
         * the service. On success the chain continues to updateTimeOffsets. On a failed request or
         * a still-null serial number it clears mSyncInProgress, records CANNOT_GET_SERIAL_NUMBER
         * and reports status 1 with a null sync object. It returns true on every path.
         */
        @Override
        public boolean onReceive(int status, BundleData cmd)
        {
            if (status == 0) {
                String serialNumber = mDis.getSerialNumber();
                if (serialNumber != null) {
                    updateTimeOffsets(new TimeOffsetsListener(serialNumber, mListener));
                } else {
                    LogManager.logE(ZONE, TAG, "Can't start a new sync - can't get serial number. S/N not returned.");
                    mSyncInProgress = false;
                    mLastSyncErrorCode = CANNOT_GET_SERIAL_NUMBER;
                    mListener.onReceive(1, (DataStoreSync)null);
                }
            }
            else {
                LogManager.logE(ZONE, TAG, "Can't start a new sync - can't get serial number. Request failed.");
                mSyncInProgress = false;
                mLastSyncErrorCode = CANNOT_GET_SERIAL_NUMBER;
                mListener.onReceive(1, (DataStoreSync)null);
            }

            return true;
        }
    }

    /** This is called when the time offset request returns. */
    private class TimeOffsetsListener extends BundleDataSignalListener
    {
        private String mSerialNumber;
        private DataStoreListener mListener;

        public TimeOffsetsListener(String serialNumber, DataStoreListener listener)
        {
            mSerialNumber = serialNumber;
            mListener = listener;
        }

        /**
         * Last step before the sync request is sent. The coder offsets read here are the ones
         * updateTimeOffsets has just stored when its request succeeded.
         */
        @Override
        public void onReceive(int status)
        {
            if (status == 0) {
                // Passes the outer mDecodeState and mSyncProgressManager, which
                // beginSyncWithSyncMarker has already reset to the start token, so the listener
                // and the service share the same objects.
                mSampleStoreListener =
                        new StoreServiceListener(mSerialNumber,
                        		mLink.getCoder().getTimeZoneSecondsWestOfGmt(),
                        		mLink.getCoder().getDstMinutes(),
                        		mDecodeState, mSyncProgressManager, mListener);
                mErrorsListener =
                		new OnlyForwardErrorsDsListener();

                NikeRequest request = new NikeRequest("Cmd_SampleStoreAsync", new Object(), mErrorsListener);
                request.putSubcommand(5);
                // number of envelopes requested per batch
                request.getParams().putInt("DATA", 10);
                // Both notification types are registered before the request is sent, so the
                // packets and the end-of-batch notice that answer it find a listener.
                registerForNotifications(
                        NikeConstants.NotificationType.SampleStoreUpdate,
                        mSampleStoreListener);
                registerForNotifications(
                        NikeConstants.NotificationType.SampleStoreUpdateComplete,
                        mSampleStoreListener);
                LogManager.logSync(ZONE, TAG, "sending sync request");
                // The timer is started before sending. If nothing restarts or cancels it within
                // DEFAULT_SYNC_TIMEOUT ms, SyncTimeoutHandler calls cancelSync(null).
                startTimeout(DEFAULT_SYNC_TIMEOUT);
                sendRequest(request);
            }
            else {
                LogManager.logE(ZONE, TAG, "Can't start a new sync - cannot get time offsets.");
                mSyncInProgress = false;
                mLastSyncErrorCode = CANNOT_GET_TIME_OFFSETS;
                mListener.onReceive(1, (DataStoreSync)null);
            }
        }
    }

    /**
     * Bound to the main looper, so timeout callbacks, and the cancelSync they trigger, run on the
     * main thread whatever thread started the timer.
     */
    private Handler mHandler = new SyncTimeoutHandler(this, Looper.getMainLooper());
    
    /**Default amount of time copperhead has to send the first packet or
     * continue sending in between each packet */
    public static final long DEFAULT_SYNC_TIMEOUT = 10000;

    /**
     * Values stored in the inherited mLastSyncErrorCode, where 0 means no error. getErrorName
     * turns them into log text.
     */
    public static final int
        SYNC_ALREADY_IN_PROGRESS = 1,
        SYNC_CANCELED = 2,
        COMMUNICATION_STATE_NOT_ACTIVE = 3,
        GENERAL_FAILURE_DURING_SYNC = 4,
        UNIMPLEMENTED_API = 5,
        DEPRECATED_API = 6,
        REQUEST_NOT_SUPPORTED = 7,
        CRC_ERROR = 8,
        CANNOT_GET_TIME_OFFSETS = 9,
        CANNOT_GET_SERIAL_NUMBER = 10
        ;

    /**
     * This is the size of the datastore.
     */
    public static final long DATASTORE_SIZE = 786432;

    /**
     * Token marking an envelope that was read from the in-memory datastore.
     */
    public static final long IN_MEMORY_ENVELOPE_MARKER = 0xFFFFFFFFL;

    /**
     * Read-state flag set when no further envelope could be retrieved from the datastore.
     */
    public static final int ERROR_RETRIEVING_ENVELOPE_FLAG = 0x4;

    /**
     * Guard against overlapping syncs. It is set in beginSyncWithSyncMarker and cleared by
     * cancelSync, by loss of the link, by cleanupSync and by the failure paths of the setup
     * listeners.
     */
    private boolean mSyncInProgress = false;
    /**
     * Counts CRC mismatches and unassemblable envelopes in the current batch. While it is above
     * zero, processEnvelopePacket discards every packet until doReadCompleted resets it and asks
     * for a retry.
     */
    private int mEnvelopeCrcErrors;
    /**
     * The listener of the sync now running, or null between syncs. It is set in
     * TimeOffsetsListener and cleared by cleanupSync and cancelSync.
     */
    private StoreServiceListener mSampleStoreListener;
    /**
     * Tokens of envelopes already parsed and reported in this batch. They let resent envelopes be
     * skipped after a retry, and their count is compared with the number the device says it sent.
     */
    private Set<Long> mGoodEnvelopesInThisBatch = new HashSet<Long>();
    
    /** Number of retries allowed after CRC errors before the sync fails. */
    private final int MAX_CRC_ERROR_RETRY_COUNT = 4;
    /**
     * Retries requested since the last full batch. It is reset when a batch is acknowledged and in
     * endSync, and it is checked against MAX_CRC_ERROR_RETRY_COUNT only on the CRC-error path.
     */
    private int mRetryCount;    
    /**
     * Reset to the start token for each sync and passed to every envelope parse, so decoding state
     * carries across envelopes.
     */
    private CopperheadEnvelopeDecodeState mDecodeState = new CopperheadEnvelopeDecodeState();
    /**
     * Reset for each sync to the start token and DATASTORE_SIZE, and advanced with each reported
     * token to give the percent complete.
     */
    private SyncProgressTracker mSyncProgressManager = new SyncProgressManager();

    private static final int
        READ_STATE_END = 2;
    
    /**
     * Used only as the starting capacity of the stream an envelope is assembled into; the stream
     * grows if an envelope is larger.
     */
    private static final int MAX_ENVELOPE_SIZE = 8 * 16;
    /**
     * SyncTimeoutHandler matches this message with a literal 0, so the two must stay equal.
     */
    private static final int MSG_SYNC_TIMEOUT = 0;

    public CopperheadDataStoreService(NikeLogicalLink link)
    {
        super(link);
    }

    @Override
    protected NikeService.NotificationAction defaultNotificationAction()
    {
        return NikeService.NotificationAction.HANDLE_EXCLUSIVE;
    }

    /**
     * Register to receive sample store update notifications from the data store.
     * @param listener The listener that will have events sent to it.
     * @return true if this function succeeded, otherwise false.
     */
    public boolean registerNotificationListener(DataStoreListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "registerNotificationListener");

        // Check if the operation is valid.
        if (getMode() != NikeService.Mode.QUERY) {
            LogManager.logD(ZONE, TAG, "registered listener");
            // Routes only SampleStoreUpdate notifications to the caller, with HANDLE rather than
            // the service's default action.
            NikeRoute route = new NikeRoute(NikeConstants.NotificationType.SampleStoreUpdate, NikeService.NotificationAction.HANDLE, listener);
            mLink.registerNotificationListener(route);
        }

        // Done
        return true;
    }

    /**
     * Unregister to receive notifications from the data store.
     * @param listener The listener to unregister.
     * @return True if operation succeeds, otherwise false.
     */
    public boolean unregisterNotificationListener(DataStoreListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "unregisterNotificationListener");

        // Check if the operation is valid.
        if (getMode() != NikeService.Mode.QUERY) {
            LogManager.logD(ZONE, TAG, "unregistered listener");
            // The route is built from the same arguments as in registerNotificationListener.
            NikeRoute route = new NikeRoute(NikeConstants.NotificationType.SampleStoreUpdate, NikeService.NotificationAction.HANDLE, listener);
            mLink.unregisterNotificationListener(route);
        }

        // Done
        return true;
    }

    /**
     * Sends Cmd_Settings_Get with zeroed offset fields. On status 0 it copies the returned zone
     * and DST offsets into the link's coder. It passes the status to the given listener in every
     * case, so TimeOffsetsListener decides whether the sync goes on.
     */
    private void updateTimeOffsets(BundleDataSignalListener listener) {
    	BundleData updateTimeCmd = new BundleData("CopperheadDataStoreService$updateTimeOffsets");
        updateTimeCmd.data.putInt("ZONEOFFSET", 0);
        updateTimeCmd.data.putInt("DSTOFFSET", 0);
        NikeRequest updateTimeRequest = new NikeRequest("Cmd_Settings_Get", updateTimeCmd,
                new BundleDataListener() {
                    @Override
                    public boolean onReceive(int status, BundleData cmd) {
                        if (status == 0) {
                            int tzOffset = cmd.data.getInt("ZONEOFFSET");
                            int dstOffset = cmd.data.getInt("DSTOFFSET");
                            LogManager.logSync(ZONE, TAG, "updateTimeOffsets onReceive() status="+status+" tzOffset="+tzOffset+" dstOffset="+dstOffset);
                            mLink.getCoder().setTimeZoneSecondsWestOfGmt(tzOffset);
                            mLink.getCoder().setDstMinutes(dstOffset);
                        }
                        // Also reached on failure, so the waiting step is always told the outcome
                        // of the request.
                        listener.onReceive(status);
                        return true;
                    }
                });
        sendRequest(updateTimeRequest);
    }

    /**
     * Begin a sync of the data store.
     * @param token The sync marker at which to start reading records.
     * @param listener The listener to receive events on this sync.
     * @return true if the call succeeded, otherwise false.
     */
    @Override
    public boolean beginSyncWithSyncMarker(long token, DataStoreListener listener) {
        LogManager.logApiCall(ZONE, TAG, "beginSyncWithSyncMarker called: marker = 0x" + Long.toHexString(token));
        if (getMode() != NikeService.Mode.QUERY) {

            // A second call while a sync runs reports status 1 with SYNC_ALREADY_IN_PROGRESS and
            // leaves the running sync untouched.
            if (mSyncInProgress) {
                mLastSyncErrorCode = SYNC_ALREADY_IN_PROGRESS;
            	LogManager.logE(ZONE, TAG, "Can't start a new sync because a sync is already in progress.");
            	listener.onReceive(1, (DataStoreSync)null);
            	return true;
            }
            mSyncInProgress = true;
            mLastSyncErrorCode = 0;

            // The shared state is reset before any request goes out, because the listener created
            // later reads these same objects.
            mDecodeState.reset(token);
            mSyncProgressManager.reset(token, DATASTORE_SIZE);
            // Clears the per-batch state of any earlier sync; mRetryCount is not reset here.
            mGoodEnvelopesInThisBatch.clear();
            mEnvelopeCrcErrors = 0;
            String serialNumber;
            DeviceInfoService dis = null;
            // Each link in the device, info service and serial number chain may be null, and any
            // null leaves serialNumber null.
            NikeDevice device = mLink.getDevice();
            if (device != null) {
                dis = device.getDeviceInfoService();
                if (dis != null)
                    serialNumber = dis.getSerialNumber();
                else
                    serialNumber = null;
            }
            else
                serialNumber = null;

            // With no serial number the sync continues in DeviceInfoListener once getDeviceInfo
            // returns. Without a device info service it fails at once with
            // CANNOT_GET_SERIAL_NUMBER.
            if (serialNumber == null) {
                if (dis != null)
                    dis.getDeviceInfo(new DeviceInfoListener(dis, listener));
                else {
                    LogManager.logE(ZONE, TAG, "Can't start a new sync - can't get serial number. DIS is null.");
                    mLastSyncErrorCode = CANNOT_GET_SERIAL_NUMBER;
                    listener.onReceive(1, (DataStoreSync)null);
                }
            }
            else
                updateTimeOffsets(new TimeOffsetsListener(serialNumber, listener));
        }

        // Done
        return true;
    }

    /**
     * Get the sync marker of the data store.
     * @param listener The listener to receive data from this call.
     * @return true if the call succeeded, otherwise false.
     */
    @Override
    public boolean getSyncMarker(DataStoreListener listener)
    {
        // Sends Cmd_SampleStore with subcommand 3 and an empty DataStore. The reply goes straight
        // to the caller's listener, not through the sync machinery.
        LogManager.logApiCall(ZONE, TAG, "getSyncMarker called");

        // Check if the operation is valid.
        if (getMode() != NikeService.Mode.QUERY) {
            DataStore syncMarker = new DataStore("CopperheadDataStoreService$getSyncMarker");
            NikeRequest request = new NikeRequest("Cmd_SampleStore", syncMarker, listener);
            request.putSubcommand(3);
            sendRequest(request);
        }

        // Done.
        return true;
    }

    /**
     * Cancel any sync in progress.
     * @return True if operation succeeds, otherwise false.
     */
    @Override
    public boolean cancelSync(BundleDataSignalListener listener)
    {
        // Also called with a null listener by close() and by SyncTimeoutHandler. The timer is
        // cancelled first, even in QUERY mode.
        LogManager.logApiCall(ZONE, TAG, "cancelSync called");
        cancelSyncTimeout();
        // Check if the operation is valid.
        if (getMode() != NikeService.Mode.QUERY) {
            // Sends Cmd_SampleStore with subcommand 9 to the device. If a sync listener exists, it
            // stops taking notifications and its caller gets a failed, finished response.
            mSyncInProgress = false;
            DataStore p = new DataStore("CopperheadDataStoreService$cancelSync");
            NikeRequest request = new NikeRequest(
            		"Cmd_SampleStore", p, listener);
            request.putSubcommand(9);
            sendRequest(request);
            if (mSampleStoreListener != null) {
                unregisterForNotifications(
                        NikeConstants.NotificationType.SampleStoreUpdate,
                        mSampleStoreListener);
                unregisterForNotifications(
                        NikeConstants.NotificationType.SampleStoreUpdateComplete,
                        mSampleStoreListener);
                // SYNC_CANCELED is recorded only when a sync listener existed, so cancelling while
                // idle leaves the last error code as it was.
                mLastSyncErrorCode = SYNC_CANCELED;
                // sendResponse with status 1 ends the progress tracker, marks the response done
                // and calls cleanupSync, which also sets mSampleStoreListener to null.
                mSampleStoreListener.sendResponse(
                        1, 0); //Invalid token value 0
                mSampleStoreListener = null;
            }
        }

        // Done
        return true;
    }

    @Override
    public boolean getRecordsSync(DataStoreListener listener) {
        LogManager.logApiCall(ZONE, TAG, "getRecordsSync called"); 
        // Records DEPRECATED_API before handing the call to the base class.
        mLastSyncErrorCode = DEPRECATED_API;
        return super.getRecordsSync(listener);
    }

	@Override
	public void onCommunicationStateChanged(CommunicationStateListener.CommunicationState state) {
	     LogManager.logD(ZONE, TAG, getClass().getSimpleName() + ": onCommunicationStateChanged: state = " + state);
         LogManager.logD(ZONE, TAG, "\tthread ID = " + Thread.currentThread().getId() + ", name = " + Thread.currentThread().getName());
	     // Any state other than ACTIVE ends the sync. Unlike cancelSync, no command is sent to the
	     // device and the timer is not cancelled here.
	     if (state != CommunicationStateListener.CommunicationState.ACTIVE) {
	            mSyncInProgress = false;
                mLastSyncErrorCode = COMMUNICATION_STATE_NOT_ACTIVE;
                if (mSampleStoreListener != null) {
                    unregisterForNotifications(
                            NikeConstants.NotificationType.SampleStoreUpdate,
                            mSampleStoreListener);
                    unregisterForNotifications(
                            NikeConstants.NotificationType.SampleStoreUpdateComplete,
                            mSampleStoreListener);
                    // Reports a failed, finished response with token 0 to the sync's caller;
                    // sendResponse also runs cleanupSync.
                    mSampleStoreListener.sendResponse(
                            1, 0); // Invalid token value 0
                }
	     }
	}

    /**
     * Set the sync marker of the data store.
     * @param token The sync marker to set.
     * @param listener The listener to receive events on this call.
     * @return true if the call succeeded, otherwise false.
     */
    @Override
    public boolean setSyncMarker(long token, DataStoreListener listener)
    {
        LogManager.logApiCall(ZONE, TAG, "setSyncMarker called");

        // Check if the operation is valid.
        if (getMode() != NikeService.Mode.QUERY) {
            // Sends Cmd_SampleStore with subcommand 4, carrying the new marker in the DataStore
            // token.
            DataStore p = new DataStore("CopperheadDataStoreService$setSyncMarker");
            p.token = token;
            NikeRequest request = new NikeRequest(
            		"Cmd_SampleStore", p, listener);
            request.putSubcommand(
            		4);
            sendRequest(request);
        }

        // Done
        return true;
    }

    /**
     * This sets whether or not a sync is currently in progress.
     * @param aValue Whether or not a sync is in progress.
     */
    public void setSyncInProgress(boolean aValue)
    {
        // Changes only the guard flag; no listener, registration or timer is touched.
        mSyncInProgress = aValue;
    }
    
    /**
     * Turns an error code into log text. Values without a case give "NOT DEFINED".
     */
    public static String getErrorName(int err) {
    	switch (err) {
    	case 0: return "no error"; 
    	case SYNC_ALREADY_IN_PROGRESS: return "sync not supported";
    	case SYNC_CANCELED: return "sync cancelled";
    	case COMMUNICATION_STATE_NOT_ACTIVE: return "communication state not active";
    	case GENERAL_FAILURE_DURING_SYNC: return "general failure during sync";
    	case UNIMPLEMENTED_API: return "unimplemented api";
    	case DEPRECATED_API: return "deprecated api";
    	case REQUEST_NOT_SUPPORTED: return "request not supported";
    	case CRC_ERROR: return "crc error";
    	case CANNOT_GET_TIME_OFFSETS: return "cannot get time offsets";
    	case CANNOT_GET_SERIAL_NUMBER: return "cannot get serial number";
    	case MAX_ENVELOPE_SIZE: return "max envelope size";
    	default: return "NOT DEFINED";
    	}
    }
    
    /**
     * Collects the packets of one envelope, keyed by their sequence number, until the packet
     * flagged as last has been seen and the number of stored packets matches.
     */
    private static class EnvelopePacketSequencer {
        private int mEnvelopePacketCount = 0;
        private SparseArray<byte[]> mPackets = new SparseArray<byte[]>();
        
        /**
         * Add the specified packet to the sequence. Returns true if the envelope is complete.
         * @param EnvelopePacketMarker
         * @param data
         * @return
         */
        public boolean add(int EnvelopePacketMarker, byte[] data) {
            // Bits 3 to 7 of the marker give a sequence number from 0 to 31, and bit 1 flags the
            // last packet. For example, marker 0x1A (26) gives 26 >>> 3 = 3 with bit 1 set, so the
            // envelope has 4 packets, numbered 0 to 3.
            int sequenceNumber = (EnvelopePacketMarker >>> 3) & 0x1f;
            // A repeated sequence number replaces the earlier packet and does not raise the stored
            // count.
            mPackets.put(sequenceNumber, data);
            if ((EnvelopePacketMarker & 0x2) != 0) {
                mEnvelopePacketCount = sequenceNumber+1;
            }
            return isComplete();
        }
        
        /**
         * Assemble all the packets in sequence into an envelope. If an envelope can't be
         * assembled, this function will return null.
         * @return The envelope assembled from all the packets added to this sequencer, or
         * null if an envelope could not be assembled from the packets.
         */
        public byte[] assemble() {
            // Writes the packets in order from 0 to count minus one and returns null if any is
            // missing. For example, with a count of 2 and packets stored at 0 and 5, isComplete is
            // true because two packets are stored, but packet 1 is absent, so the result is null.
            ByteArrayOutputStream envelope = new ByteArrayOutputStream(MAX_ENVELOPE_SIZE);
            for (int i = 0; i < mEnvelopePacketCount; i++) {
                LogManager.logD(ZONE, TAG, "Writing packet: " + i);
                byte[] packet = mPackets.get(i);
                if (packet == null) {
                    envelope = null;
                    break;
                }
                envelope.write(packet, 0, packet.length);
            }
            return envelope == null ? null : envelope.toByteArray();
        }
        
        /**
         * Check if the envelope is complete.
         * @return True if the envelope is assumed to be complete.
         */
        public boolean isComplete() {
            // The count stays 0 until the last-flagged packet arrives, so an envelope is never
            // complete before then.
            return mEnvelopePacketCount != 0 && mPackets.size() == mEnvelopePacketCount;
        }
    }

    /**
     * Per-sync listener that receives sample-store notifications, builds envelopes, parses records
     * and reports them. It also drives the batch protocol of acknowledgements, retries and the
     * final acknowledgement, and cleans up when the sync ends.
     */
    private class StoreServiceListener implements DataListener<NikeData>
    {
        private CopperheadEnvelopeParser parser;
        /**
         * Token of the most recent packet. It is passed to the parser and used as the token in
         * responses.
         */
        private long mLastToken;
        private DataStoreListener mListener;
        /**
         * Start from the coder's offsets and change when a parsed envelope begins with a
         * time-changed record.
         */
        protected int mTzSecsWestOfGmt;
        protected int mDstMinutes;
        /**
         * Reference the outer service's decode state and progress tracker, which are passed in
         * through the constructor.
         */
        protected CopperheadEnvelopeDecodeState mDecodeState;
        protected SyncProgressTracker mSyncProgressManager;
        /**
         * Envelopes still being assembled, keyed by packet token.
         */
        private LongSparseArray<EnvelopePacketSequencer> mPartialEnvelopes = new LongSparseArray<EnvelopePacketSequencer>();
        /**
         * Records parsed since the last response; sendResponse copies and then clears them.
         */
        protected ArrayList<NikeRecord> mRecords = new ArrayList<NikeRecord>();

        /**
         * Used by OnlyForwardErrorsDsListener, which overrides onReceive, so the parser, listener
         * and trackers stay unset.
         */
        public StoreServiceListener() {}

        /**
         * A null data object goes to the DataStore overload. It returns false only for unknown
         * types, and otherwise returns true when the status is 0.
         */
        @Override
        public boolean onReceive(int status, NikeData data) {
            // Dispatch to the handler for the concrete data type
            if (data == null || data instanceof DataStore) {
                onReceive(status, (DataStore)data);
            }
            else if (data instanceof DataStoreSync) {
                onReceive(status, (DataStoreSync)data);
            }
            else if (data instanceof DataStoreAsync) {
                onReceive(status, (DataStoreAsync)data);
            }
            else {
                return false;
            }
            return status == 0;
        }
        
        public StoreServiceListener(String serialNumber,
        		int tzSecsWestOfGmt, int dstMinutes,
        		CopperheadEnvelopeDecodeState decodeState, SyncProgressTracker manager, DataStoreListener listener)
        {
            parser = new CopperheadEnvelopeParser(serialNumber);
            mTzSecsWestOfGmt = tzSecsWestOfGmt;
            mDstMinutes = dstMinutes;
            mDecodeState = decodeState;
            mSyncProgressManager = manager;
            mListener = listener;
        }

        /**
         * Returns true on success even when the envelope holds no records. A CRC mismatch counts
         * as a batch error and returns false, and other parser exceptions are rethrown to the
         * caller.
         */
        public boolean parseEnvelope(byte[] envelope) {
            LogManager.logD(ZONE, TAG, "parseEnvelope called");
            boolean ok;
            try {
                ArrayList<NikeRecord> data = parser.parse(envelope, mTzSecsWestOfGmt, mDstMinutes, mLastToken, mDecodeState);
                if (data != null && data.size() > 0) {
                    LogManager.logSync(ZONE, TAG, "envelope contained "+data.size()+" records");
                    mRecords.addAll(data);
    				// Because sendResponse clears mRecords after each parsed envelope, index 0 is
    				// normally this envelope's first record.
    				NikeRecord firstRecord = mRecords.get(0);
    				// time changed record
    				if (firstRecord.type == 5) {
    					// Later parse calls use the previous offsets carried by the time-changed
    					// record.
    					mTzSecsWestOfGmt = firstRecord.getInt(
    							"PREVZONEOFFSET");
    					mDstMinutes = firstRecord.getInt(
    							"PREVDSTOFFSET");
    				}
                }
                ok = true;
            }
            catch (EnvelopeCRCMismatchException e) {
                LogManager.logW(ZONE, TAG, "CRC mismatch in envelope token=" + mLastToken);
                ++mEnvelopeCrcErrors;
                ok = false;
            }
            catch (EnvelopeParserException e) {
                LogManager.logW(ZONE, TAG, "Unable to parse sample store envelope");
                throw e;
            }
            return ok;
        }
	
		/**
		 * Log text for record type codes; type 5 is the same time-changed type checked in
		 * parseEnvelope.
		 */
		private void logRecordType(NikeRecord r) {
			switch (r.type) {
			case 0:
				LogManager.logD(ZONE, TAG, "received event record");
				break;
			case 1:
				LogManager.logD(ZONE, TAG, "received metrics record");
				break;
			case 2:
				LogManager.logD(ZONE, TAG, "received start session record");
				break;
			case 3:
				LogManager.logD(ZONE, TAG, "received stop session record");
				break;
			case 4:
				LogManager.logD(ZONE, TAG, "received hour won record");
				break;
			case 5:
				LogManager.logD(ZONE, TAG, "received time changed record");
				break;
			default:
				LogManager.logD(ZONE, TAG, 
						"received unkown record type: " + r.type);
			}
		}

        /**
         * Sends one DataStoreSync to the caller, built from a copy of the pending records. A token
         * equal to IN_MEMORY_ENVELOPE_MARKER marks the source as RAM, and any other token marks it
         * as STORAGE. A status of 0 advances progress and sets the percent, token and done flag,
         * while any other status ends progress and forces done.
         */
        public void sendResponse(int status, long token) {
            LogManager.logSync(ZONE, TAG, "sendResponse called: status = " + status + " token = " + token);
            DataStoreSync syncResponse = new DataStoreSync("CopperheadDataStoreService.StoreServiceListener$sendResponse");
            new NikeMessage("Cmd_SampleStore", syncResponse).status = status;
            syncResponse.records = (ArrayList<NikeRecord>)mRecords.clone();
            if (token != IN_MEMORY_ENVELOPE_MARKER)
                syncResponse.source = NikeConstants.DataSource.STORAGE;
            else
                syncResponse.source = NikeConstants.DataSource.RAM;
            if (status == 0) {
                if (!mSyncProgressManager.isSyncComplete())
                    mSyncProgressManager.updateProgress(token);
            	syncResponse.syncPct = mSyncProgressManager.getPercentComplete();
            	syncResponse.token = token;
                syncResponse.done = isSyncComplete();
            }
            else {
            	// This is an error message. Fill in our own sync state. We don't know token 
            	// values or percent progress.
                mSyncProgressManager.endSync();
                syncResponse.done = true;
            }
            // Since the records get cloned into the above syncResponse, we can start
            // accumulating the next batch of records right away.
            DataStoreListener listener = mListener;
            mRecords.clear();
            // A finished or failed response ends the sync, so no further notifications reach this
            // listener.
            if (syncResponse.done || status != 0) {
                LogManager.logSync(ZONE, TAG, "Sync finished");
                cleanupSync();
            }
            listener.onReceive(status, syncResponse);
        }

        /**
         * Clears the in-progress flag, stops both notification types and drops the caller and the
         * outer reference to this listener. It does not cancel the timer.
         */
        private void cleanupSync() {
            mSyncInProgress = false;
            unregisterForNotifications(NikeConstants.NotificationType.SampleStoreUpdate, this);
            unregisterForNotifications(NikeConstants.NotificationType.SampleStoreUpdateComplete, this);
            mListener = null;
            mSampleStoreListener = null;
        }
        
        /**
         * Completion needs both the tracker to report the sync complete and the decoder not to be
         * inside a session.
         */
        private boolean isSyncComplete() {
            return mSyncProgressManager.isSyncComplete() && mDecodeState.getState() != CopperheadEnvelopeDecodeState.DecoderState.InSession;
        }
        
        /**
         * Handles the device's end-of-batch notice, which carries the number of envelopes it sent.
         * If the sync is not finished, CRC errors lead to a retry, or to failure once the limit is
         * reached. No good envelopes means nothing is sent and the timer stays cancelled. Fewer
         * good envelopes than sent leads to a retry, and a full batch is acknowledged with a
         * request for 10 more. A finished sync goes to endSync.
         */
        private void doReadCompleted(byte aMostEnvelopes) {
            LogManager.logSync(ZONE, TAG, "doReadCompleted called");
            cancelSyncTimeout();
            if (!mSyncInProgress) {
                LogManager.logSync(ZONE, TAG, "\tsync not in-progress");
            } else if (!isSyncComplete()) {
                LogManager.logSync(ZONE, TAG, "\tsync not done");
                if (mEnvelopeCrcErrors > 0) {
                    LogManager.logSync(ZONE, TAG, "\thad CRC errors");
                    mEnvelopeCrcErrors = 0; 
                    // Retries happen at counts 0 to 3, so the fifth batch with CRC errors in a row
                    // fails with CRC_ERROR.
                    if (mRetryCount < MAX_CRC_ERROR_RETRY_COUNT) {
                        LogManager.logW(ZONE, TAG, "doReadCompleted request retry mRetryCount=" + mRetryCount);
                        sendRetry();
                        ++mRetryCount;
                    }
                    else {
                        LogManager.logE(ZONE, TAG, "error retry count exceeded");
                        if (mLastSyncErrorCode == 0)
                            mLastSyncErrorCode = CRC_ERROR;
                        sendResponse(1, 0); // Invalid token value 0
                    }
                }
                else if (mGoodEnvelopesInThisBatch.size() == 0) {
                     LogManager.logW(ZONE, TAG, "Got zero envelopes, ignoring message.");
                } else if (mGoodEnvelopesInThisBatch.size() < aMostEnvelopes) {
                    LogManager.logW(ZONE, TAG, "Requesting retry, only got "+mGoodEnvelopesInThisBatch.size()+
                    		" envelopes, expected "+aMostEnvelopes);
                    sendRetry();
                    ++mRetryCount;
                }
                else {
                    mGoodEnvelopesInThisBatch.clear();
                    mRetryCount = 0;
                    sendAcknowledgement(); // more available
                }
            }
            else {
                // No error, and sync is done. That means that we just received the
                // last envelope read of the datastore.
                endSync();
            }
        }

        /**
         * Sends an acknowledgement asking for 0 envelopes, resets the retry count and reports the
         * last token with status 0. sendResponse then marks the response done if isSyncComplete
         * holds, and cleans up.
         */
        private void endSync() {
            LogManager.logSync(ZONE, TAG, "endSync called");
            cancelSyncTimeout();
            sendFinalAcknowledgement();
            mRetryCount = 0;
            sendResponse(0, mLastToken);
        }

        /**
         * Every packet shares its envelope's token. Packets are dropped while the batch has CRC
         * errors, and dropped again for envelopes already reported in this batch.
         */
        private void processEnvelopePacket(DataStoreAsync p) {
            if (mEnvelopeCrcErrors > 0) {
                LogManager.logSync(ZONE, TAG, "processEnvelopePacket: skipping " + p.token + " due to earlier CRC error");
                return;
            }
            if (mGoodEnvelopesInThisBatch.contains(p.token)) {
                LogManager.logSync(ZONE, TAG, "processEnvelopePacket: skipping " + p.token + ", it was already sent");
                return;
            }
            int state = p.readState;
            byte[] envPacket = p.byteData;
            mLastToken = p.token;
            LogManager.logD(ZONE, TAG, "processEnvelopePacket, state: " + state +
                    " (key=" + ((state >>> 3) & 0x1f) + ")" +
                    " token: " + p.token);
            // The end-of-datastore flag forces the progress tracker to end, so isSyncComplete can
            // then hold and endSync finishes the sync.
            if ((state & ERROR_RETRIEVING_ENVELOPE_FLAG) != 0) {
                LogManager.logSync(ZONE, TAG, "Hit end of datastore");
                mPartialEnvelopes.remove(mLastToken);

                // End sync and send last acknowledgement
                mSyncProgressManager.endSync();
                endSync();
            }
            else if (envPacket != null) {
                // Finds or creates the sequencer for this token and adds the packet.
                EnvelopePacketSequencer sequencer = mPartialEnvelopes.get(mLastToken);
                boolean isEnvelopeComplete = false;
                if (sequencer != null) {
                    isEnvelopeComplete = sequencer.add(state, envPacket);
                }
                else {
                    sequencer = new EnvelopePacketSequencer();
                    isEnvelopeComplete = sequencer.add(state, envPacket);
                    mPartialEnvelopes.put(mLastToken, sequencer);
                }
                if (isEnvelopeComplete) {
                    LogManager.logD(ZONE, TAG, "Envelope complete");
                	byte[] envelope = mPartialEnvelopes.get(mLastToken).assemble();
                    mPartialEnvelopes.remove(mLastToken);
                    if (envelope != null) {
                        boolean success  = parseEnvelope(envelope);
                        if (success) {
                            // Each good envelope is reported to the caller as soon as it is
                            // parsed, not at the end of the batch.
                            mGoodEnvelopesInThisBatch.add(mLastToken);
                            sendResponse(0, mLastToken);
                        }
                    }
                    else {
                        // Envelope was missing a packet; count it as an error so the batch is retried.
                        LogManager.logW(ZONE, TAG, 
                                "processEnvelopePacket: failed to assemble packet");
                        ++mEnvelopeCrcErrors;
                    }
                }
            }
            else {
                LogManager.logW(ZONE, TAG, "Envelope data is null");
            }
        }

        /**
         * Sends Cmd_SampleStoreAsync with subcommand 8 and restarts the timer; it asks for no
         * envelope count.
         */
        private void sendRetry() {
            LogManager.logSync(ZONE, TAG, "sendRetry");

        	Notification response = new Notification("CopperheadDataStoreService.StoreServiceListener$sendRetry",
        			NikeConstants.NotificationType.SampleStoreUpdateComplete);
        	NikeRequest syncAckRequest = new NikeRequest("Cmd_SampleStoreAsync", response,
        			mErrorsListener);
        	syncAckRequest.putSubcommand(8);
            startTimeout(DEFAULT_SYNC_TIMEOUT);
            sendRequest(syncAckRequest);
        }

        private void sendAcknowledgement() {
        	// 10 matches the batch size asked for in the first sync request.
        	sendAcknowledgement(10);
        }
        
        private void sendFinalAcknowledgement() {
        	sendAcknowledgement(0);
        }
        
        private void sendAcknowledgement(int aRequestedNumber) {
            LogManager.logSync(ZONE, TAG,"sendAcknowledgement: requesting " + aRequestedNumber + " envelopes");
            Notification response = new Notification("CopperheadDataStoreService.StoreServiceListener$sendAcknowledgement",
            		NikeConstants.NotificationType.SampleStoreUpdateComplete);
            NikeRequest syncAckRequest = new NikeRequest("Cmd_SampleStoreAsync", response,
            		mErrorsListener);
            syncAckRequest.putSubcommand(7);
            // Sends Cmd_SampleStoreAsync with subcommand 7. DATA carries the number of envelopes
            // wanted next, and 0 is used for the final acknowledgement.
            syncAckRequest.getParams().putInt("DATA", aRequestedNumber);
            startTimeout(DEFAULT_SYNC_TIMEOUT);
            sendRequest(syncAckRequest);
        }

        protected void onReceive(int status, DataStore p) {
            receiveAndCleanOnError(status, p);
        }

        protected void onReceive(int status, DataStoreSync p) {
        	receiveAndCleanOnError(status, p);
        }
        
        private void receiveAndCleanOnError(int status, NikeData p) {
            // Captured before cleanupSync sets mListener to null. On an error, an earlier error
            // code is kept and GENERAL_FAILURE_DURING_SYNC is set only if none was recorded.
            DataStoreListener listener = mListener;
            if (status != 0) {
                if (mLastSyncErrorCode == 0)
                    mLastSyncErrorCode = GENERAL_FAILURE_DURING_SYNC;
                cleanupSync();
            }
            if (listener != null)
                listener.onReceive(status, p);
        }

        protected void onReceive(int status, DataStoreAsync p) {
            // An error goes through sendResponse with the last token, which reports it as done and
            // cleans up. Notification types other than the two handled here are ignored.
            if (status != 0) {
                if (mLastSyncErrorCode == 0)
                    mLastSyncErrorCode = GENERAL_FAILURE_DURING_SYNC;
                sendResponse(status, mLastToken);
            }
            else {
                NikeConstants.NotificationType type = p.notificationType;
                if (type == NikeConstants.NotificationType.SampleStoreUpdate) {
                    LogManager.logD(ZONE, TAG, "received envelope packet");
                    processEnvelopePacket(p);
                }
                else if (type == NikeConstants.NotificationType.SampleStoreUpdateComplete) {
                    LogManager.logSync(ZONE, TAG, "received sample store update complete");
                    doReadCompleted(p.numEnvelopes);
                }
            }
        }
    }

	/**
	 * A negative delay becomes 0. Any pending timeout is removed first, so at most one is pending
	 * and each request restarts the full window.
	 */
	private void startTimeout(long aTimeout) {
		if (aTimeout < 0) {
			aTimeout = 0;
		}

		cancelSyncTimeout();

		LogManager.logD(ZONE, TAG, "Sync timeout: setting sync timeout to " + aTimeout);
		mHandler.sendEmptyMessageDelayed(MSG_SYNC_TIMEOUT, aTimeout);
	}
	
	@Override
	public void close() {
		super.close();
		LogManager.logD(ZONE, TAG, "Sync timeout: close() cancelling timeout.");
		// Runs after the base close, cancelling the timer and ending any running sync with
		// SYNC_CANCELED.
		cancelSync(null);
	}

	/**
	 * Removes the pending timeout message, if any; with none pending nothing happens.
	 */
	protected void cancelSyncTimeout() {
		LogManager.logD(ZONE, TAG, new StringBuffer().append("Sync timeout: Cancelling sync timeout.").toString());
		mHandler.removeMessages(MSG_SYNC_TIMEOUT);
	}
}
