/*
 * Runs device requests one at a time through a FIFO transaction queue and routes device
 * notifications to registered routes. A request is encoded into a transaction, queued, and started
 * by a START_TRANSACTION message on a main-looper handler; the subclass then drives its operations
 * until it calls completeCurrentTransaction or aborts. Starting, responding, notification delivery
 * and the operation timeout are all posted to the same handler, so their callbacks run in posting
 * order on the main thread. The queue object is also the lock for the queue and the current
 * transaction. Notifications whose time offsets are not valid are held until a settings request
 * returns the device's zone and DST offsets.
 */
package com.jalsalix.nikerf.link;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import com.jalsalix.nikerf.CommunicationStateListener;
import com.jalsalix.nikerf.NikeDevice;
import com.jalsalix.nikerf.NikeException;
import com.jalsalix.nikerf.NikeNotificationRouter;
import com.jalsalix.nikerf.NikeRequest;
import com.jalsalix.nikerf.NikeRoute;
import com.jalsalix.nikerf.data.BundleData;
import com.jalsalix.nikerf.data.Notification;
import com.jalsalix.nikerf.data.listener.BundleDataListener;
import com.jalsalix.nikerf.messages.NikeMessage;
import com.jalsalix.nikerf.protocol.NikeProtocolCoder;
import com.jalsalix.nikerf.protocol.ProtocolCoderException;
import com.jalsalix.nikerf.util.Convert;
import com.jalsalix.nikerf.util.LogManager;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Base class for a logical link to a device.
 * <p>
 * Maintains the transaction queue and dispatches transactions, operations, responses and notifications on the main
 * message loop.
 * 
 */
public abstract class NikeLogicalLink implements CommunicationStateListener {
        /**
         * Key to a {@link Bundle} entry that contains the class of the subclass to be instantiated.
         */
        public static final String KEY_CONFIGURATION_CLASS = "LogicalLinkConfigKey_Class";

        /**
         * Delay before an OPERATION_TIMEOUT message fires, which is 10,000 ms.
         */
        public static final long OP_WAIT_TIME = 10 * DateUtils.SECOND_IN_MILLIS; // 10 seconds timeout

        private static final String ZONE = "LogicalLink";
        /**
         * When true, startNotification logs the payload, and in doing so it also advances the
         * transaction to its first operation.
         */
        static boolean VERBOSE_LOGGING = true;

        static final String TAG = NikeLogicalLink.class.getSimpleName();

        /**
         * Values of Message.what that LinkHandler switches on.
         */
        private static final int START_RESPONSE = 0;
        private static final int START_TRANSACTION = 1;
        private static final int START_OPERATION = 2;
        private static final int START_NOTIFICATION = 3;
        private static final int COMMUNICATION_STATE_CHANGED = 4;
        private static final int OPERATION_TIMEOUT = 5;

        /**
         * Elapsed-realtime value of the last timer start; it is read only to log how long a
         * cancelled timer ran.
         */
        private long mOpTimeoutLastStart = 0;

        protected WeakReference<NikeDevice> mDevice;
        protected NikeProtocolCoder mCoder;
        protected NikeNotificationRouter mNotificationRouter;

        /**
         * Bound to the main looper at construction, so every posted step runs on the main thread
         * whichever thread posted it.
         */
        private NikeLogicalLink.LinkHandler mHandler = new LinkHandler(this);

        /**
         * Also serves as the monitor for the synchronized blocks that read or replace
         * mCurrentTransaction.
         */
        protected final Queue<NikeTransaction> mTransactionQueue = new LinkedList<NikeTransaction>();
        protected NikeTransaction mCurrentTransaction;
        /**
         * Notifications held while a settings request for time offsets is outstanding;
         * processPendingNotifications empties the list.
         */
        private LinkedList<Notification> mPendingNotifications = new LinkedList<Notification>();
        /**
         * Set by the first notification with invalid offsets and cleared in the settings response
         * listener, so only one settings request is in flight at a time.
         */
        private boolean mGetOffsetsRequestPending;

        /**
         * Holds the link through a weak reference so that queued messages do not keep it
         * reachable; once the link is collected, incoming messages are dropped.
         */
        private static class LinkHandler extends Handler {
                private WeakReference<NikeLogicalLink> mLink;

                public LinkHandler(NikeLogicalLink link) {
                        super(Looper.getMainLooper());

                        mLink = new WeakReference<NikeLogicalLink>(link);
                }

                @Override
                public void handleMessage(Message msg) {
                        NikeLogicalLink link = mLink.get();
                        if (link == null) {
                                return;
                        }

                        switch (msg.what) {
                        case START_OPERATION:
                                LogManager.logV(ZONE, TAG, "received START_OPERATION msg");
                                link.doStartOperation();
                                break;
                        case START_NOTIFICATION:
                                LogManager.logV(ZONE, TAG, "received START_NOTIFICATION msg");
                                NikeTransaction transaction = (NikeTransaction)msg.obj;

                                // for notifications, we simply advance to the first operation
                                if (transaction.isCurrentOperationNull()) {
                                        if (!transaction.hasNextOperation()) {
                                                throw new IllegalArgumentException("transaction has no operation");
                                        } else {
                                                transaction.getNextOperation();
                                        }
                                }
                                link.doSendNotification(transaction);
                                // Rewinds the operation position after decoding, so the
                                // transaction is left as it was posted.
                                transaction.resetCurrentOperation();
                                break;
                        case START_RESPONSE:
                                LogManager.logV(ZONE, TAG, "received START_RESPONSE msg");
                                link.doSendResponse((NikeTransaction)msg.obj);
                                break;
                        case START_TRANSACTION:
                                LogManager.logV(ZONE, TAG, "received START_TRANSACTION msg");
                                link.doStartTransaction();
                                break;
                        case COMMUNICATION_STATE_CHANGED:
                                LogManager.logV(ZONE, TAG, "received COMMUNICATION_STATE_CHANGED msg");
                                link.processCommunicationStateChanged((CommunicationState)msg.obj);
                                break;
                        case OPERATION_TIMEOUT:
                                // msg.obj is the start time stored by startOpTimer, so the text
                                // reports the time since that start, e.g. 10,004 ms. Afterwards
                                // control falls through to default, which only breaks.
                                link.abortCurrentTransaction("transaction timed out after "
                                    + (SystemClock.elapsedRealtime() - (Long)msg.obj) + " ms.");
                        default:
                                break;
                        }
                }
        }

        // default constructor
        protected NikeLogicalLink() {

        }

        /**
         * The coder and router come from overridable factory methods called here, so a subclass
         * override runs before that subclass's own field initializers.
         */
        protected NikeLogicalLink(NikeDevice device, Bundle config) {
                mDevice = new WeakReference<NikeDevice>(device);

                mCoder = createProtocolCoder(config);
                mNotificationRouter = createNotificationRouter(config);
        }

        /**
         * Reads the class name from the bundle and reflectively invokes its (NikeDevice, Bundle)
         * constructor. A missing class, a missing constructor, a failed cast or a constructor
         * exception are all rethrown wrapped in NikeException.
         */
        public static NikeLogicalLink create(NikeDevice device, Bundle config) throws NikeException {
                String classAsString = config.getString(KEY_CONFIGURATION_CLASS);
                if (classAsString == null) {
                        throw new NikeException("Missing configuration key");
                }

                try {
                        Class<?> clazz = Class.forName(classAsString);

                        return (NikeLogicalLink)clazz.getDeclaredConstructor(NikeDevice.class, Bundle.class).newInstance(device, config);
                } catch (Exception ex) {
                        throw new NikeException(ex);
                }
        }

        public NikeProtocolCoder getCoder() {
                return mCoder;
        }

        public NikeDevice getDevice() {
                return mDevice.get();
        }

        /**
         * Implementation of the <code>CommunicationStateListener</code> interface.
         */
        @Override
        public void onCommunicationStateChanged(CommunicationState state) {
                LogManager.logD(ZONE, TAG, getClass().getSimpleName() + ": onCommunicationStateChanged: state = " + state);
                LogManager.logD(ZONE, TAG, "\tthread ID = " + Thread.currentThread().getId() + ", name = "
                    + Thread.currentThread().getName());

                // Handled directly on the caller's thread rather than posted to the handler.
                processCommunicationStateChanged(state);
        }

        protected abstract void processCommunicationStateChanged(CommunicationState state);

        protected abstract void doStartOperation();

        protected void abortCurrentTransaction() {
                abortCurrentTransaction(null);
        }

        /**
         * Does nothing when no transaction is current. The transaction is first marked with status
         * 1. completeCurrentTransaction then posts START_TRANSACTION before START_RESPONSE, so the
         * next queued transaction starts before the aborted one's response is sent. Last, the
         * subclass drops its in-flight operation.
         */
        protected void abortCurrentTransaction(String message) {
                if (mCurrentTransaction != null) {
                        if (message == null) {
                                LogManager.logE(ZONE, TAG, "Aborting current transaction");
                        } else {
                                LogManager.logE(ZONE, TAG, "Aborting current transaction: " + message);
                        }
                        mCurrentTransaction.abort(1, message);
                        completeCurrentTransaction();
                        abortCurrentOperation();
                }
        }

        protected abstract void abortCurrentOperation();

        /**
         * Queued transactions are discarded without a response. Removing all handler messages also
         * cancels posted responses, starts, notifications and the operation timeout.
         */
        protected void clearTransactionQueue() {
                LogManager.logD(ZONE, TAG, "clearTransactionQueue called");
                synchronized (mTransactionQueue) {
                        LogManager.logD(ZONE, TAG, "clearing transaction queue");

                        // clear out all of the transactions
                        mTransactionQueue.clear();
                        mCurrentTransaction = null;
                        mHandler.removeCallbacksAndMessages(null);
                }
        }

        /**
         * Gives the current transaction, then each queued one in order, abort status 1 and a
         * posted response. It ends with an empty queue and no current transaction, and posts no
         * new start.
         */
        protected void abortTransactionQueue() {
                LogManager.logD(ZONE, TAG, "abortTransactionQueue called");
                synchronized (mTransactionQueue) {
                        LogManager.logD(ZONE, TAG, "aborting transaction queue");
                        if (mCurrentTransaction == null) {
                                mCurrentTransaction = mTransactionQueue.poll();
                        }

                        while (mCurrentTransaction != null) {
                                mCurrentTransaction.abort(1);
                                startResponse(mCurrentTransaction);
                                mCurrentTransaction = mTransactionQueue.poll();
                        }
                }
        }

        /**
         * Order matters here: the queue and pending handler messages go first, then every route is
         * removed from the router.
         */
        public void close() {
                clearTransactionQueue();
                mNotificationRouter.clear();
        }

        /**
         * The current transaction is cleared before START_TRANSACTION is posted so that
         * doStartTransaction can dequeue the next one. The finished transaction's response is
         * posted after it.
         */
        protected void completeCurrentTransaction() {
                NikeTransaction transaction = mCurrentTransaction;

                mCurrentTransaction = null;
                startNextTransaction();
                startResponse(transaction);
        }

        protected NikeProtocolCoder createProtocolCoder(Bundle config) {
                return NikeProtocolCoder.create(config);
        }

        protected NikeNotificationRouter createNotificationRouter(Bundle config) {
                return NikeNotificationRouter.create(config);
        }

        /**
         * The decoded responseData must be a Notification. If no route handles it, that is only
         * logged. Coder failures and IllegalArgumentException are logged, and that notification is
         * then dropped.
         */
        protected void doSendNotification(NikeTransaction transaction) {
                try {
                        NikeMessage msg = mCoder.decode(transaction);

                        if (!sendNotificationMessage(msg.status, (Notification)msg.responseData)) {
                                LogManager.logD(ZONE, TAG, "transaction " + transaction.toString() + " was not handled");
                        }
                } catch (ProtocolCoderException ex) {
                        LogManager.logE(ZONE, TAG, ex.getMessage() + " data was: " + ex.getData(), ex);
                } catch (IllegalArgumentException ex) {
                        LogManager.logE(ZONE, TAG, ex.getMessage(), ex);
                }
        }

        /**
         * Always sends exactly one response. It is the decoded request when the transaction was
         * not aborted and decoding succeeds; otherwise it is the original request with status 1.
         */
        protected void doSendResponse(NikeTransaction transaction) {
                NikeRequest req = null;

                if (!transaction.isAborted()) {
                        try {
                                req = (NikeRequest)mCoder.decode(transaction);
                        } catch (ProtocolCoderException ex) {
                                LogManager.logE(ZONE, TAG, ex.getMessage() + " data was: " + ex.getData(), ex);

                                req = transaction.getRequest();
                                req.status = 1;
                        }
                } else {
                        req = transaction.getRequest();
                        req.status = 1;
                }

                transaction.sendResponse(req);
        }

        /**
         * Keeps at most one transaction current; a start message that arrives while one is running
         * is ignored. When the queue is empty, poll returns null and nothing starts.
         */
        protected void doStartTransaction() {
                synchronized (mTransactionQueue) {
                        if (mCurrentTransaction != null) {
                                LogManager.logD(ZONE, TAG, "not starting transaction, already ongoing");
                        } else {
                                mCurrentTransaction = mTransactionQueue.poll();
                                LogManager.logD(ZONE, TAG, "dequeued transaction: q size = " + mTransactionQueue.size());
                                if (mCurrentTransaction != null) {
                                        doStartOperation();
                                }
                        }
                }
        }

        protected NikeTransaction getCurrentTransaction() {
                return mCurrentTransaction;
        }

        /**
         * Rejects the request synchronously with abortRequest(1), creating no transaction, when
         * the device has been collected or is not ACTIVE. An encoding failure is rejected the same
         * way.
         */
        public void queueRequest(NikeRequest request) {
                NikeDevice device = mDevice.get();

                if (device == null || device.getCommunicationState() != CommunicationState.ACTIVE) {
                        if (device == null) {
                                LogManager.logD(ZONE, TAG, "device is null. aborting");
                        }
                        if (device != null && device.getCommunicationState() != CommunicationState.ACTIVE) {
                                LogManager.logD(ZONE, TAG,
                                    "communication state is not ACTIVE for device " + device.getClass().getSimpleName()
                                        + " refid=" + device.hashCode() + ". aborting");
                        }
                        request.abortRequest(1);
                        return;
                }

                try {
                        NikeTransaction transaction = mCoder.encode(request);
                        queueTransaction(transaction);
                } catch (ProtocolCoderException ex) {
                        LogManager.logE(ZONE, TAG, "Could not encode request", ex);
                        request.abortRequest(1);
                }
        }

        /**
         * Every enqueue posts a start message. If a transaction is running, that message is
         * ignored, and completeCurrentTransaction posts another later.
         */
        protected void queueTransaction(NikeTransaction transaction) {
                synchronized (mTransactionQueue) {
                        mTransactionQueue.add(transaction);
                        LogManager.logD(ZONE, TAG, "queueTransaction: q size = " + mTransactionQueue.size());
                        logQueue(mTransactionQueue);
                        startNextTransaction();
                }
        }

        @Deprecated
        static void logQueue(Queue<NikeTransaction> tq) {
                synchronized (tq) {
                        logQueue(tq, ZONE, TAG);
                }
        }

        /**
         * Walks the queue only when VERBOSE logging is enabled for the zone and tag, numbering
         * entries from 0.
         */
        static void logQueue(Queue<NikeTransaction> tq, String zone, String tag) {
                if (LogManager.isLoggable(zone, tag, Log.VERBOSE)) {
                        NikeTransaction transaction;
                        int i = 0;
                        Iterator<NikeTransaction> it = tq.iterator();
                        while (it.hasNext()) {
                                transaction = it.next();
                                LogManager.logV(zone, tag, "  Queued Transaction #" + i++);
                                logTransaction(transaction, zone, tag);
                        }
                }
        }

        static void logTransaction(NikeTransaction tx, String zone, String tag) {
                if (LogManager.isLoggable(zone, tag, Log.VERBOSE)) {
                        LogManager.logV(ZONE, TAG, " ID = " + tx.getCoder());
                        Iterator<NikeTransaction.TransactionOperation> it = tx.getOperationIterator();
                        NikeTransaction.TransactionOperation op;
                        while (it.hasNext()) {
                                op = it.next();
                                logOperation(op, ZONE, TAG);
                        }
                }
        }

        /**
         * Only a CommandResponseOperation has its layer and buffers logged. Any other operation
         * type raises ClassCastException, whose message is logged instead.
         */
        static void logOperation(NikeTransaction.TransactionOperation op, String zone, String tag) {
                if (LogManager.isLoggable(zone, tag, Log.VERBOSE)) {
                        try {
                                CommandResponseOperation cmdOp = (CommandResponseOperation)op;
                                LogManager.logV(ZONE, TAG, "    op protocol = "
                                    + ((cmdOp.getProtocolLayer() == CommandResponseOperation.ProtocolLayer.COMMAND) ? "COMMAND" : "SESSION"));
                                LogManager.logV(zone, tag, "    op cmd_buff = " + Convert.bytesToHexString(cmdOp.getCommandData()));
                                LogManager.logV(zone, tag, "    op csp_buff = " + Convert.bytesToHexString(cmdOp.getResponseData()));
                        } catch (ClassCastException ex) {
                                LogManager.logV(ZONE, TAG, ex.getMessage());
                        }
                }
        }

        public void registerNotificationListener(NikeRoute pipe) {
                mNotificationRouter.addRoute(pipe);
        }

        public void unregisterNotificationListener(NikeRoute pipe) {
                mNotificationRouter.removeRoute(pipe);
        }

        /**
         * Sets the offsets on the notification and shifts its timestamp by them. Example: 18000
         * seconds west and 60 DST minutes add 18,000,000 and subtract 3,600,000, a net +14,400,000
         * ms. Marking the offsets valid keeps sendNotificationMessage from deferring it again.
         */
        private void fixNotificationTimestamp(Notification notif, int timeZoneOffset, int dstMinutes) {
                notif.timeOffsetsInvalid = false;
                notif.tzSecondsWestOfGmt = timeZoneOffset;
                notif.dstMinutes = dstMinutes;
                notif.timestampUtcMillis += timeZoneOffset * 1000;
                notif.timestampUtcMillis -= dstMinutes * 60 * 1000;
        }

        /**
         * Applies the coder's current offsets to each held notification: the device's values if
         * the settings request succeeded, otherwise whatever the coder already held. Each is then
         * routed with status 0 and the list is emptied.
         */
        final void processPendingNotifications() {
                for (Notification n : mPendingNotifications) {
                        fixNotificationTimestamp(n, getCoder().getTimeZoneSecondsWestOfGmt(), getCoder().getDstMinutes());
                        mNotificationRouter.sendMessage(0, n);
                }

                mPendingNotifications.clear();
        }

        /**
         * Sends Cmd_Settings_Get through the normal request queue with zero placeholder offsets. A
         * status-0 response stores the returned offsets in the coder.
         */
        private void updateTimeOffsets() {
                int tzSecondsWestOfGmt = 0;
                int dstMinutes = 0;

                BundleData data = new BundleData("NikeLogicalLink$updateTimeOffsets");
                data.data.putInt("ZONEOFFSET", tzSecondsWestOfGmt);
                data.data.putInt("DSTOFFSET", dstMinutes);

                queueRequest(new NikeRequest("Cmd_Settings_Get", data, new BundleDataListener() {
                        @Override
                        public boolean onReceive(int status, BundleData response) {
                                if (status == 0) {
                                        int tzSecondsWestOfGmt = response.data.getInt("ZONEOFFSET");
                                        int dstMinutes = response.data.getInt("DSTOFFSET");

                                        LogManager.logD(ZONE, TAG, "updateTimeOffsets onReceive() status=" + status + " tzOffset="
                                            + tzSecondsWestOfGmt + " dstOffset=" + dstMinutes);

                                        NikeLogicalLink.this.getCoder().setTimeZoneSecondsWestOfGmt(tzSecondsWestOfGmt);
                                        NikeLogicalLink.this.getCoder().setDstMinutes(dstMinutes);
                                }

                                // Runs for any status, so held notifications are released even
                                // when the settings request fails.
                                mGetOffsetsRequestPending = false;
                                processPendingNotifications();

                                return true;
                        }
                }));
        }

        /**
         * A status-0 notification without valid offsets is held, and true is returned. The first
         * one triggers the settings request; later ones join the list until the response arrives.
         * All other notifications go straight to the router, whose result is returned.
         */
        public boolean sendNotificationMessage(int status, Notification notif) {
                boolean rv = true;

                if (status == 0 && notif.timeOffsetsInvalid) {
                        if (mGetOffsetsRequestPending) {
                                mPendingNotifications.add(notif);
                        } else {
                                mGetOffsetsRequestPending = true;
                                mPendingNotifications.add(notif);
                                updateTimeOffsets();
                        }
                } else {
                        rv = mNotificationRouter.sendMessage(status, notif);
                }

                return rv;
        }

        /**
         * The subclass's doStartOperation runs later, from the handler.
         */
        protected void startNextOperation() {
                LogManager.logD(ZONE, TAG, "startNexOperation");
                mHandler.sendEmptyMessage(START_OPERATION);
        }

        protected void startNextTransaction() {
                mHandler.sendEmptyMessage(START_TRANSACTION);
        }

        /**
         * Posts a notification transaction to the handler so it is delivered on the main message loop.
         * 
         * @param transaction The notification transaction.
         */
        protected void startNotification(NikeTransaction transaction) {
                Message msg = mHandler.obtainMessage(START_NOTIFICATION);

                msg.obj = transaction;

                // getNextOperation moves the transaction to its first operation, which the handler
                // later sees through isCurrentOperationNull.
                if (VERBOSE_LOGGING && transaction.getNextOperation() instanceof CommandResponseOperation) {
                        CommandResponseOperation op = (CommandResponseOperation)transaction.getCurrentOperation();

                        LogManager.logV(ZONE, TAG, "startNotification: payload = " + Convert.bytesToHexString(op.getResponseData()));
                }
                mHandler.sendMessage(msg);
        }

        /**
         * The response reaches the request through doSendResponse on the main thread.
         */
        protected void startResponse(NikeTransaction transaction) {
                Message msg = mHandler.obtainMessage(START_RESPONSE);
                msg.obj = transaction;
                mHandler.sendMessage(msg);
        }

        /**
         * Ensures that we don't try send data to a unconnected device.
         * 
         * @return <code>true</code> if the device that is connected to this logical link is still in communication state <code>ACTIVE</code>, otherwise
         *         <code>false</code>
         */
        protected final boolean checkCommunicationState() {
                NikeDevice device = mDevice.get();
                if (device == null || device.getCommunicationState() != CommunicationState.ACTIVE) {
                        return false;
                } else {
                        return true;
                }
        }

        /**
         * Only one timeout is pending at a time. A second start keeps the original deadline
         * instead of extending it. On expiry the current transaction is aborted.
         */
        protected void startOpTimer() {
               Message msg;

               if (mHandler.hasMessages(OPERATION_TIMEOUT)) {
                       LogManager.logW(ZONE, TAG, "Operation timeout already started. Not starting another");
               } else {
                       LogManager.logD(ZONE, TAG, "Starting operation timeout in " + OP_WAIT_TIME + " ms.");
                       mOpTimeoutLastStart = SystemClock.elapsedRealtime();
                       msg = mHandler.obtainMessage(OPERATION_TIMEOUT, Long.valueOf(mOpTimeoutLastStart));
                       mHandler.sendMessageDelayed(msg, OP_WAIT_TIME);
               }
        }

        protected void stopOpTimer() {
               long elapsed;
               // Does nothing when no timeout is pending, so a call after expiry only skips the
               // log.
               if (mHandler.hasMessages(OPERATION_TIMEOUT)) {
                       elapsed = SystemClock.elapsedRealtime() - mOpTimeoutLastStart;
                       LogManager.logD(ZONE, TAG, "Operation timeout cancelled after " + elapsed + " ms.");
                       mHandler.removeMessages(OPERATION_TIMEOUT);
               }
        }

        protected boolean isOpTimerActive() {
            return mHandler.hasMessages(OPERATION_TIMEOUT);
        }

}
