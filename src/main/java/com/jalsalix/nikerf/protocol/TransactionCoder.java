/*
 * Base for per-transaction coders that NikeProtocolCoder finds by simple class name; it then calls
 * encode to add operations, or decodeTransaction to build a message.
 */
package com.jalsalix.nikerf.protocol;

import com.jalsalix.nikerf.link.NikeTransaction;
import com.jalsalix.nikerf.messages.NikeMessage;

public abstract class TransactionCoder {
	public TransactionCoder() {
		
	}
	
	public abstract void encode(NikeTransaction transaction) throws ProtocolCoderException;
	
	// This should only be called automatically by the protocol coder
	public final NikeMessage decodeTransaction(NikeTransaction transaction) throws ProtocolCoderException {
		return decode(transaction);
	}

	protected abstract NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException;
	
	/**
	 * Returns the transaction's coder name, the same value NikeProtocolCoder uses to pick the
	 * coder.
	 */
	protected String getTransactionMessageType(NikeTransaction transaction) {
		return transaction.getCoder();
	}
}
