/*
 * Copies the analytics tracking identifier into Logger.analytics; FBApplication posts it to its
 * background handler thread at startup.
 */
package com.jalsalix.fb;

import galralio.Logger;

class AnalyticsInitTask implements Runnable {
    final FBApplication application;
    AnalyticsInitTask(FBApplication application) {
        this.application = application;
    }
    @Override
    public void run() {
        Logger.analytics = com.adobe.mobile.Analytics.getTrackingIdentifier();
    }

}
