/*
 * Request filter that matches every Volley request; wipeData passes it to cancelAll so every
 * queued request is cancelled.
 */
package com.jalsalix.fb;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

class AllRequestsFilter implements RequestQueue.RequestFilter {
    final FBApplication application;
    AllRequestsFilter(FBApplication application) {
        this.application = application;
    }
    @Override
    public boolean apply(Request<?> request) {
        return true;
    }
}
