package com.jalsalix.nikerf.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.jalsalix.nikerf.NikeRequest;
import com.jalsalix.nikerf.data.BundleData;
import com.jalsalix.nikerf.data.NikeData;
import com.jalsalix.nikerf.data.listener.BundleDataListener;
import com.jalsalix.nikerf.data.listener.DataListener;
import com.jalsalix.nikerf.link.NikeLogicalLink;

import java.util.Map;

/**
 * Holds values seen in requests and responses so subclasses can answer reads without the device.
 */
abstract public class CachingService extends NikeService {

	protected Map<Integer,NikeData> dataCache;

	private Handler mHandler = new Handler(Looper.getMainLooper());
	protected Bundle mCache = new Bundle();
	protected boolean mCacheEnabled = true;

	/**
	 * Enables or disables caching of this service's information.
	 * 
	 * @param enabled If true, sets this to enabled. If false, sets to disabled.
	 */
	public void setCacheEnabled(boolean enabled) {
        // This does not clear mCache, so older entries reappear once caching is turned back on.
        mCacheEnabled = enabled;
    }

	public CachingService(NikeLogicalLink link) {
		super(link);
	}
	
	/**
	 * If caching is enabled, this method adds the request's BundleData to the cache. It then
	 * calls sendRequest to send the request to the NikeLink. Throws an IllegalArgumentException
	 * if caching is enabled and the request does not contain BundleData.
	 * @param request the NikeRequest object to be sent to the NikeLink.
	 */
    protected void CacheAndSendRequest(NikeRequest request) {
        if (mCacheEnabled) {
            if (request.requestData == null) {
                throw new IllegalArgumentException("request.requestData cannot be null");
            }
            NikeData requestData = (NikeData) request.requestData;
            if (!(requestData instanceof BundleData)) {
                throw new IllegalArgumentException("request's data class is "+requestData.getClass().getName() + ". expected");
            }
            // Values are stored before the request is queued, so the cache holds the sent values
            // whatever the device replies; existing keys are overwritten.
            mCache.putAll(((BundleData) requestData).data);
        }
        sendRequest(request);
    }

    /**
     * Checks for cached data.
     * @param key the key for the cached data.
     * @return true if caching is enabled and the cached data contains the key. False otherwise.
     */
    protected boolean hasCachedResult(String key) {
        // Returns false while caching is off, even if entries remain.
        return mCacheEnabled? mCache.containsKey(key) : false;
    }

	/**
	 * Intercepts the request and caches its return data. Then sends the request to the NikeLink.
	 * 
	 * @param request the NikeRequest object.
	 */
	protected void sendCachedRequest(final NikeRequest request) {
		if (mCacheEnabled) {
            request.setResponseListener(new BundleDataListener() {
                
                // Set while the wrapper is built, before setResponseListener replaces it, so it
                // holds the caller's listener.
                private final BundleDataListener mCaller = (BundleDataListener) request.getResponseListener(); 
                
                @Override
                public boolean onReceive(int requestCode, BundleData responseData) {
                    // A null response skips the cache but is still passed on.
                    if (responseData != null) {
                        mCache.putAll(responseData.data);
                    }
                    return mCaller.onReceive(requestCode, responseData);
                }
            });
		}
        sendRequest(request);
	}

	/**
	 * Sends all cached items as a response to a request, posted on the main thread.
	 * @param key the key of the requested item.
	 * @param listener The listener object that receives the response (as BundleData).
	 */
	protected void sendCachedResponse(final String key, final DataListener<BundleData> listener) {
		// Runs later on the main thread even if called there, and copies mCache as it stands at
		// run time.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				BundleData result = new BundleData("CachingService$sendCachedResponse");
				result.data.putAll(mCache);
				listener.onReceive(0, result);
			}
		});
	}
	
	@Override
	public void onCommunicationStateChanged(CommunicationState newState) {
		if (newState == CommunicationState.ACTIVE) {
			// when a link becomes active, clear the cache
			mCache.clear();
		}
	}
}
