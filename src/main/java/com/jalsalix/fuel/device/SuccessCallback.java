/*
 * Generic result callback for BandConnection calls; Void results can only arrive as null.
 */
package com.jalsalix.fuel.device;

public interface SuccessCallback<T> {
        public void onSuccess(T data);
}
