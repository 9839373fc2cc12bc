/*
 * Hosts a LoginAuthenticator so that AccountManager can bind to it, handing back the
 * authenticator's binder on each bind.
 */
package com.jalsalix.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service to run the LoginAuthenticator
 */
public class AuthenticatorService extends Service {
    private LoginAuthenticator authenticator;

    public void onCreate() {
        authenticator = new LoginAuthenticator(this);
    }

    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
