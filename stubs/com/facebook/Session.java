/*
 * Stand-in for the Facebook SDK 3.x Session, which can't be had here. Facebook sign-in is not
 * rebuilt: opening a session signs in one local test user at once, without a login screen, and
 * grants every permission it is asked for. Callbacks are posted to the main looper, as the SDK
 * delivers them.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }

        public NewPermissionsRequest(Activity activity, String... permissions) {
            this(activity, Arrays.asList(permissions));
        }
    }

    /** Every access token the stand-in has given a session. */
    static final Set<String> ISSUED_TOKENS = Collections.synchronizedSet(new HashSet<String>());

    private static Session activeSession;
    /** The last session that was opened, as the SDK's token cache would keep it. */
    private static Session cachedSession;

    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private final List<String> permissions = new ArrayList<String>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public static Session getActiveSession() {
        return activeSession;
    }

    public static Session openActiveSessionFromCache(Context context) {
        if (cachedSession != null && !cachedSession.isClosed()) {
            activeSession = cachedSession;
        }
        return cachedSession != null && cachedSession.isOpened() ? cachedSession : null;
    }

    /**
     * allowLoginUI is ignored here: a new session always opens at once with a fresh token, while
     * the SDK opens without its login screen only when a cached token exists.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session();
        activeSession = session;
        session.open(callback);
        return session;
    }

    public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy,
            StatusCallback callback, Bundle bundle) {
        if (activeSession == null) {
            activeSession = cachedSession != null ? cachedSession : new Session();
        }
        activeSession.addCallback(callback);
        return activeSession;
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    public final boolean isClosed() {
        return state.isClosed();
    }

    public final SessionState getState() {
        return state;
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public final void openForRead(OpenRequest openRequest) {
        open(openRequest.callback);
    }

    public final void requestNewReadPermissions(NewPermissionsRequest request) {
        for (String permission : request.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }

    /**
     * Empty in this stub, so the permission list stays as granted locally, while the SDK asks the
     * server for the current permissions.
     */
    public final void refreshPermissions() {
    }

    public final void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public final void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public final boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Always false here, as no login activity is ever started, while the SDK returns true when
        // the result belongs to the session's pending request.
        return false;
    }

    public final void closeAndClearTokenInformation() {
        accessToken = null;
        permissions.clear();
        cachedSession = null;
        setState(SessionState.CLOSED);
    }

    private void open(StatusCallback callback) {
        addCallback(callback);
        accessToken = UUID.randomUUID().toString();
        ISSUED_TOKENS.add(accessToken);
        cachedSession = this;
        setState(SessionState.OPENED);
    }

    private void setState(final SessionState newState) {
        state = newState;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, newState, null);
                }
            });
        }
    }
}
