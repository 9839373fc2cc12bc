/*
 * Exception raised by protocol coders, optionally carrying a hex string of the failing operation's
 * response data.
 */
package com.jalsalix.nikerf.protocol;

import com.jalsalix.nikerf.NikeException;
import com.jalsalix.nikerf.link.CommandResponseOperation;
import com.jalsalix.nikerf.link.NikeTransaction;
import com.jalsalix.nikerf.util.Convert;

public class ProtocolCoderException extends NikeException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays empty unless the transaction or operation constructor fills it, so the other
	 * constructors give an empty string.
	 */
	protected String mData = "";
	
	public ProtocolCoderException() {}
	
	public ProtocolCoderException(String errorMessage) {
		super(errorMessage);
	}
	
	public ProtocolCoderException(Exception e) {
		super(e);
	}
	
	public ProtocolCoderException(String errorMessage, NikeTransaction transaction) {
		super(errorMessage);
		init(transaction);
	}
	
	public ProtocolCoderException(String errorMessage, CommandResponseOperation operation) {
		super(errorMessage);
		init(operation);
	}
	
	private void init(CommandResponseOperation operation) {
		this.mData = Convert.bytesToHexString(operation.getResponseData());
	}
	
	/**
	 * Uses the transaction's current operation, which must be a CommandResponseOperation or the
	 * cast throws ClassCastException.
	 */
	private void init(NikeTransaction transaction) {
		this.init((CommandResponseOperation) transaction.getCurrentOperation());
	}
	
	public String getData() {
		return mData;
	}

}
