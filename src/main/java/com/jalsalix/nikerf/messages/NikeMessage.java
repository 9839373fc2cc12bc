/*
 * Carries a message between protocol coders and callers: a required coder name, a status, optional
 * response data and a Bundle of parameters, with typed helpers for the subcommand and raw data
 * entries.
 */
package com.jalsalix.nikerf.messages;

import android.os.Bundle;

import com.jalsalix.nikerf.data.NikeData;

public class NikeMessage {
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_ERROR = 1;
	
	public int status;
	public NikeData responseData;
	public String statusErrMsg = new String();
	
	private final String mCoder;
	private Bundle mParams;
	
	/**
	 * Subclass constructor that leaves responseData null, so the data is attached later.
	 */
	protected NikeMessage(String coder) {
		if(coder == null) {
			throw new IllegalArgumentException("coder cannot be null");
		}
		
		responseData = null;
		mCoder = coder;
		mParams = new Bundle();
	}
	
	public NikeMessage(String coder, NikeData responseData) {
		if(coder == null) {
			throw new IllegalArgumentException("coder cannot be null");
		} else if(responseData == null) {
			throw new IllegalArgumentException("responseData cannot be null");
		}
		
		this.responseData = responseData;
		mCoder = coder;
		mParams = new Bundle();
	}
	
	public String getCoder() {
		return mCoder;
	}
	
	@Override
	public String toString() {
		return mParams.toString();
	}
	
	public Bundle getParams() {
		return mParams;
	}
	
	/**
	 * Replaces the parameters with a new Bundle holding the other message's entries and copies
	 * status and error text; the coder name and responseData stay as they were.
	 */
	public void copyValues(NikeMessage msg) {
		mParams = new Bundle();
		mParams.putAll(msg.getParams());
		
		status = msg.status;
		statusErrMsg = msg.statusErrMsg;
	}
	
	private static final String SUBCMD_STR = "SUBCMD";
	public void putSubcommand(int subcmd) {
		mParams.putInt(SUBCMD_STR, subcmd);
	}
	
	/**
	 * Returns 0 when no subcommand was stored.
	 */
	public int getSubcommand() {
		return mParams.getInt(SUBCMD_STR);
	}
	
	public void setData(byte[] data) {
		mParams.putByteArray("DATA", data);
	}
	
	public byte[] getData() {
		return mParams.getByteArray("DATA");
	}
}
