package com.jalsalix.nikerf;

import android.content.Context;
import android.os.Bundle;

import com.jalsalix.nikerf.CommunicationStateListener.CommunicationState;
import com.jalsalix.nikerf.data.Authentication;
import com.jalsalix.nikerf.data.listener.AuthenticationListener;
import com.jalsalix.nikerf.link.AuthenticatedLogicalLink;
import com.jalsalix.nikerf.link.LogicalLinkCriteria;
import com.jalsalix.nikerf.link.NikeLogicalLink;
import com.jalsalix.nikerf.link.NikeTransaction;
import com.jalsalix.nikerf.services.NikeService;
import com.jalsalix.nikerf.services.impl.DeviceInfoService;
import com.jalsalix.nikerf.util.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Base class for a device: it owns the attached logical links and services, keeps the
 * communication state, and holds connection timing. The lists are not synchronized, so add,
 * remove, close and state changes must not overlap iteration from another thread.
 */
public abstract class NikeDevice {
    private static final String TAG = NikeDevice.class.getSimpleName();
    private static final String ZONE = "Device";
    private long mConnectionStartNanos;
    private long mLastAdvertised;
    private NikeDeviceListener mConnectionListener;
    private long mTimeFromScanToDiscovery;
    private long mTimeToConnectNanos;
    /**
     * Zero doubles as "never set", so an explicitly stored zero cannot be told apart from an unset
     * token.
     */
    private long mSyncToken = 0;
    /**
     * The device starts INVALID and close() returns it to INVALID.
     */
    private CommunicationState mCurrentCommunicationState = CommunicationState.INVALID;
    protected int mDeviceId;
    protected ConnectionStateCallback mConnectionStateCallback;

    /*
     * links and services attached to this device
     * not thread safe
     */
    private final List<NikeLogicalLink> mLinks = new ArrayList<NikeLogicalLink>();
    /**
     * Package-private so classes in this package can reach the service list directly; it has the
     * same threading rules as mLinks.
     */
    List<NikeService> mServices = new ArrayList<NikeService>();

    /**
     * Add a link to the device.
     *
     * @param link the link to add
     * @return true if the link was successfully added
     */
    public boolean addLogicalLink(NikeLogicalLink link) {
        // Duplicates are not rejected, and ArrayList.add always returns true.
        return mLinks.add(link);
    }

    /**
     * Add a service to the device.
     *
     * @param service the service to add
     */
    public void addService(NikeService service) {
        mServices.add(service);
        LogManager.logD(ZONE, TAG, "added service " + service.toString());
    }

    /**
     * Request authentication with the Nike device. Every attached service is notified of the result.
     *
     * @param value    token for authentication
     * @param listener the listener for the request, may be null
     */
    public void authenticate(final byte[] value, final AuthenticationListener listener) {
        // With no authenticating link, nothing is sent and the listener is never called; only a
        // warning is logged.
        AuthenticatedLogicalLink alink = getAuthenticatedLogicalLink();
        if (alink != null) {
            alink.authenticate(value, new AuthenticationListener() {
                @Override
                public boolean onReceive(int respVal, Authentication auth) {
                    // Every service sees the result before the caller's listener does.
                    for (NikeService service : mServices) {
                        service.onReceive(respVal, auth);
                    }

                    if (listener != null) {
                        return listener.onReceive(respVal, auth);
                    }

                    // With no caller listener, false is returned to the link.
                    return false;
                }
            });
        }
    }

    /**
     * Called internally during the device clean up process. All services and links attached to this device
     * will have `close()` called on them and are removed.
     *
     * @see NikeService
     */
    protected void close() {
        // Services are closed before links.
        for (NikeService service : mServices) {
            service.close();
        }

        mServices.clear();

        for (NikeLogicalLink link : mLinks) {
            link.close();
        }

        mLinks.clear();

        // Both lists are already empty here, so no service or link receives this INVALID change.
        // The connection listener still gets it because it is cleared only afterwards.
        setCommunicationState(CommunicationState.INVALID);
        mConnectionListener = null;
    }

    /**
     * Connect to the device.
     *
     * @param context     Android context
     * @param isThisAutomaticallyPrimed if the device should be primed
     * @return if the connection attempt was successful. If false then the connection attempt failed.
     */
    protected abstract boolean connect(Context context, boolean isThisAutomaticallyPrimed);

    abstract NikeTransaction.TransactionOperation getCurrentOperation();

    private AuthenticatedLogicalLink getAuthenticatedLogicalLink() {
        AuthenticatedLogicalLink link = (AuthenticatedLogicalLink)
                getLogicalLink(new LogicalLinkCriteria(AuthenticatedLogicalLink.class));
        if (link == null) {
            LogManager.logW(ZONE, TAG, "Unable to find a link that supports authentication");
        }

        return link;
    }

    /**
     * The status of authentication.
     *
     * @return the authentication status of the device, NOT_APPLICABLE if no link supports authentication
     * @see AuthenticatedLogicalLink.AuthenticationStatus
     */
    public AuthenticatedLogicalLink.AuthenticationStatus getAuthenticationStatus() {
        AuthenticatedLogicalLink link = getAuthenticatedLogicalLink();
        // A device with no authenticating link reports NOT_APPLICABLE instead of null.
        return link == null ? AuthenticatedLogicalLink.AuthenticationStatus.NOT_APPLICABLE : link.getAuthenticationStatus();
    }

    /**
     * The state of the communication link to the Nike device.
     *
     * @return the current state of the connection
     * @see CommunicationState
     */
    public CommunicationState getCommunicationState() {
        return mCurrentCommunicationState;
    }

    /**
     * Device identifier.
     */
    public int getDeviceId() {
        return mDeviceId;
    }

    /**
     * Get a bundle with the scan, connection and last advertised times in milliseconds.
     *
     * @return the information as a bundle
     */
    public Bundle getAdditionalInfo() {
        Bundle bundle = new Bundle();
        // Nanoseconds are divided by 1,000,000 to get milliseconds, e.g. 2,500,000,000 ns becomes
        // 2500 ms.
        bundle.putLong("scanTime", mTimeFromScanToDiscovery / 1000000);
        bundle.putLong("connectionTime", mTimeToConnectNanos / 1000000);
        // This is a System.nanoTime() reading with an arbitrary origin, so it only means something
        // when compared with other nanoTime values.
        bundle.putLong("lastAdvertised", mLastAdvertised / 1000000);
        return bundle;
    }

    protected void setConnectionStartTime() {
        mConnectionStartNanos = System.nanoTime();
    }

    protected void setTimeToConnect() {
        // This assumes setConnectionStartTime() ran first. Otherwise the start is 0 and the result
        // is the raw nanoTime reading.
        mTimeToConnectNanos = System.nanoTime() - mConnectionStartNanos;
    }

    protected void setTimeFromScanToDiscovery(long scanTimeStartNanos) {
        // scanTimeStartNanos must also come from System.nanoTime() for the difference to be a
        // duration.
        mLastAdvertised = System.nanoTime();
        mTimeFromScanToDiscovery = mLastAdvertised- scanTimeStartNanos;
    }

    /**
     * @return the handler for the device information service implementation, or null if not found
     */
    public DeviceInfoService getDeviceInfoService() {
        return (DeviceInfoService) getService(new ServiceNameCriteria(DeviceInfoService.class));
    }

    /**
     * Returns the first matching link in the order links were added, or null if none match.
     */
    public NikeLogicalLink getLogicalLink(Criteria<?> criteria) {
        for (NikeLogicalLink link : mLinks) {
            if (criteria.test(link)) {
                return link;
            }
        }

        return null;
    }

    /**
     * Get all the device's links.
     *
     * @return a list of the device's links
     */
    public List<NikeLogicalLink> getLogicalLinks() {
        // A read-only view backed by mLists, so it reflects later additions and removals.
        return Collections.unmodifiableList(mLinks);
    }

    /**
     * Helper method to get a service by using the class of the service.
     *
     * @param className the class of the service (i.e. DeviceInfoService.class)
     * @return service corresponding to the class provided. Null if the service was not found.
     * @see #getService(String)
     */
    public NikeService getService(Class<?> className) {
        return getService(new ServiceNameCriteria(className));
    }

    /**
     * Gets a service based on the matching criteria.
     *
     * @param criteria used to match a service.
     * @return the first service matching the criteria. Null if the service was not found.
     */
    public NikeService getService(Criteria<?> criteria) {
        // Returns the first matching service in the order services were added.
        for (NikeService service : mServices) {
            if (criteria.test(service)) {
                return service;
            }
        }
        return null;
    }

    /**
     * Get a service by name. Helper method for getService.
     *
     * @param className the name of the service
     * @return the requested service handler or null
     * @see #getService(Class)
     */
    public NikeService getService(String className) {
        return getService(new ServiceNameCriteria(className));
    }

    public List<NikeService> getServices() {
        return Collections.unmodifiableList(mServices);
    }

    /**
     * Get the current token for the provisioned user on the device.
     *
     * @return the user's token
     */
    public abstract byte[] getUserToken();

    public abstract boolean hasServiceUUID(UUID serviceID);

    /**
     * Removes only the first entry equal to link.
     */
    protected boolean removeLogicalLink(NikeLogicalLink link) {
        return mLinks.remove(link);
    }

    protected boolean removeService(NikeService service) {
        return mServices.remove(service);
    }

    /**
     * Sets the current communication state and dispatches the notification to interested parties.
     *
     * @param state the state to set
     * @see CommunicationState
     */
    protected void setCommunicationState(CommunicationState state) {
        LogManager.logD(ZONE, TAG, "setCommunicationState: state = " + state);
        // The state is stored before anyone is notified, so callbacks calling
        // getCommunicationState() see the new value.
        mCurrentCommunicationState = state;

        // Notification order is services, then links, then the connection listener.
        for (NikeService service : mServices) {
            service.onCommunicationStateChanged(state);
        }

        for (NikeLogicalLink link : mLinks) {
            link.onCommunicationStateChanged(state);
        }

        if (mConnectionListener != null) {
            mConnectionListener.onReceive(this);
        }
    }

    protected void setConnectionListener(NikeDeviceListener listener) {
        mConnectionListener = listener;
    }

    /**
     * Set the current synchronization token.
     *
     * @param token the sync token
     */
    public void setSyncToken(long token) {
        mSyncToken = token;
    }

    /**
     * Get the previously set synchronization token.
     *
     * @return previously set synchronization token. 0 if it was never set.
     */
    public long getSyncToken() {
        return mSyncToken;
    }

    @Override
    public String toString() {
        return "mDeviceId=" + mDeviceId + ", mConnectionStartTime (nanos)=" + mConnectionStartNanos
                + ", mCurrentCommunicationState=" + mCurrentCommunicationState.toString() + ", service count=" + mServices.size()
                + ", mSyncToken=" + mSyncToken;
    }

    /**
     * @param callback to pass connection state callbacks to
     */
    public void setConnectionCallback(ConnectionStateCallback callback) {
        mConnectionStateCallback = callback;
    }

    /**
     * The callback for updating connection state events to the user
     */
    public interface ConnectionStateCallback {
        /**
         * @param value        response value representing connection state
         * @param status       specific error information
         * @param currentState communication state that the connection is set to
         *
         * @see CommunicationState
         */
        void onConnectionStateChanged(int value, int status, CommunicationState currentState);
    }

    /**
     * Call to update the communication state to the user immediately.
     *
     * @param value        response value representing connection state
     * @param error        specific error information, in the case that an error occurred in communication
     * @param currentState communication state that the connection is set to
     *
     * @see CommunicationState
     */
    void updateConnectionState(int value, int error, CommunicationState currentState) {
        // Internal parties are updated before the external callback is invoked.
        setCommunicationState(currentState);

        if(mConnectionStateCallback != null) {
            mConnectionStateCallback.onConnectionStateChanged(value, error, currentState);
        }
    }

    /**
     * Handles any tasks that are triggered upon completion of an operation
     * @param transaction the transaction that has completed
     * @param resultCode resultCode of the operation
     */
    abstract void handleCompletedOperation(NikeTransaction.TransactionOperation transaction, int resultCode);

    abstract void scheduleNextOperation();

    /**
     * Disconnects the Nike device.
     */
    protected abstract void disconnect();
}
