/*
 * A message that carries required request data and an optional listener for its outcome. A reply
 * message is passed to sendResponse, which forwards the reply's status and responseData to the
 * listener. abortRequest instead reports a status with null data. Both methods do nothing when no
 * listener is set.
 */
package com.jalsalix.nikerf;

import com.jalsalix.nikerf.data.NikeData;
import com.jalsalix.nikerf.data.listener.DataListener;
import com.jalsalix.nikerf.messages.NikeMessage;

public class NikeRequest extends NikeMessage {

	public final Object requestData;
	private DataListener<? extends NikeData> mListener;
	
	public NikeRequest(String coder, Object requestData, DataListener<? extends NikeData> listener) {
		super(coder);
		// A null requestData is rejected at construction, but the listener may be null.
		if (requestData == null) {
			throw new IllegalArgumentException("requestData may not be null");
		}
		this.requestData = requestData;
		mListener = listener;
	}
	
	public DataListener<? extends NikeData> getResponseListener() {
		return(mListener);
	}
	
	public void sendResponse(NikeRequest response) {
		// The raw DataListener cast lets the wildcard-typed listener accept the response data
		// without a compile-time type match.
		if (mListener != null) {
			((DataListener) mListener).onReceive(response.status, response.responseData);
		}
	}
	
	public void abortRequest(int status) {
		if (mListener != null) {
			mListener.onReceive(status, null);
		}
	}
	
	public void setResponseListener(DataListener<? extends NikeData> listener) {
		mListener = listener;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("NikeRequest: coder=");
		sb.append(getCoder());
		
		sb.append(", requestData=");
		if (requestData == null) {
			sb.append("null");
		} else {
			sb.append(requestData.toString());
		}
		
		// responseData is inherited from NikeMessage, and when it is null the text "null" is
		// printed.
		sb.append(", responseData=");
		if (responseData == null) {
			sb.append("null");
		} else {
			sb.append(responseData.toString());
		}
		
		return(sb.toString());
	}
}
