package com.jalsalix.nikerf.protocol;

import android.os.Bundle;

import com.jalsalix.nikerf.NikeException;
import com.jalsalix.nikerf.NikeRequest;
import com.jalsalix.nikerf.link.NikeTransaction;
import com.jalsalix.nikerf.link.NikeTransaction.TransactionOperation;
import com.jalsalix.nikerf.messages.NikeMessage;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * The protocol coder decodes/encodes data between operations and a response that can be understood
 * all the way up top the application / UI layer.
 */
public abstract class NikeProtocolCoder {
	public static final String KEY_CONFIGURATION_CLASS = "ProtocolCoderConfigKey_Class";
	private static final String MSG_EMPTY_TRANSACTION = "Empty transaction";
	protected static final String MSG_REQUEST_NOT_SUPPORTED = "Outgoing requests with this ID are not supported";
	
	/**
	 * Builds the class named under KEY_CONFIGURATION_CLASS through its no-argument constructor.
	 * Any reflection failure, such as an unknown class or no such constructor, is wrapped in
	 * NikeException.
	 */
	public static NikeProtocolCoder create(Bundle cfg) throws NikeException {
		String className = cfg.getString(KEY_CONFIGURATION_CLASS);
		if(className == null) {
			throw new NikeException("Missing configuration key");
		}

		try {
			Class coderClass = Class.forName(className);
			Constructor constructor = coderClass.getDeclaredConstructor();
			return (NikeProtocolCoder) constructor.newInstance();
		} catch(Exception e) {
			throw new NikeException(e);
		}
	}
	
	private Map<String, TransactionCoder> mCoderCache = new HashMap<String, TransactionCoder>();
	/**
	 * -1 means not set; both values stay -1 until their setters are called.
	 */
	protected int mTzSecsWestOfGmt = -1;
	protected int mDstMinutes = -1;
	
	/**
	 * An empty transaction is rejected before any coder lookup.
	 */
	public NikeMessage decode(NikeTransaction transaction) throws ProtocolCoderException {
		if(transaction.getNumberOfOperations() == 0) {
			throw new ProtocolCoderException(MSG_EMPTY_TRANSACTION);
		} else {
			String transactionCoder = getTransactionCoderType(transaction);
			if(transactionCoder == null)
				throw new ProtocolCoderException("Unknown transaction type");
			TransactionCoder transCoder = getCoder(transactionCoder);
			return transCoder.decodeTransaction(transaction);
		}
	}
	
	public NikeTransaction encode(NikeRequest nikeReq) throws ProtocolCoderException {
		// Throws before a transaction is built if no coder class matches the request's coder name.
		TransactionCoder coder = getCoder(nikeReq.getCoder());
		NikeTransaction transaction = new NikeTransaction(nikeReq);
		coder.encode(transaction);
		
		// A coder that adds no operations counts as a failure, so callers never receive an empty
		// transaction.
		if(transaction.getNumberOfOperations() == 0) {
			throw new ProtocolCoderException(MSG_EMPTY_TRANSACTION);
		} else {
			return transaction;
		}
	}
	
	public void setTimeZoneSecondsWestOfGmt(int secondsWestOfGmt) {
		mTzSecsWestOfGmt = secondsWestOfGmt;
	}
	
	public void setDstMinutes(int dstMinutes) {
		mDstMinutes = dstMinutes;
	}
	
	public int getTimeZoneSecondsWestOfGmt() {
		return mTzSecsWestOfGmt;
	}
	
	public int getDstMinutes() {
		return mDstMinutes;
	}
	
	/**
	 * Only successful lookups are cached; an unknown name is searched again on every call and then
	 * throws.
	 */
	protected TransactionCoder getCoder(String coderStr) {
		TransactionCoder coder = null;
		// search cache
		if(!mCoderCache.containsKey(coderStr)) {
			coder = searchForCoder(coderStr);
			if(coder != null) {
				mCoderCache.put(coderStr, coder);
			}
		} else {
			coder = mCoderCache.get(coderStr);
		}
		
		if(coder == null) {
			throw new ProtocolCoderException("Protocol coder " + coderStr + " not found.");
		} else {
			return coder;
		}
	}

	protected String getTransactionCoderType(NikeTransaction transaction) {
		return transaction.getCoder();
	}
	
	/**
	 * Gives the coder the opportunity to handle an operation with an error.
	 * The default implementation does nothing.
	 * 
	 * @param operation  The operation with an error
	 * @return true if the coder did something specific for the error, false if it was ignored.
	 */
	public boolean operationHasError(TransactionOperation operation) {
		return false;
	}

	/**
	 * Walks from the runtime class up to, but not including, NikeProtocolCoder. A coder declared
	 * in a subclass therefore shadows one with the same simple name declared higher up.
	 */
	private TransactionCoder searchForCoder(String coderStr) throws ProtocolCoderException {
		Class thisClass = getClass();
		while(thisClass != NikeProtocolCoder.class) {
			Class[] declaredClasses = thisClass.getDeclaredClasses();
			for(Class subclass: declaredClasses) {
				if(TransactionCoder.class.isAssignableFrom(subclass) &&
						subclass.getSimpleName().equals(coderStr)) {
					// Coders are inner classes; their first constructor takes the enclosing instance.
					try {
						// newInstance passes this coder as the only argument, so a static nested
						// coder, or one whose first constructor takes other arguments, fails here
						// as ProtocolCoderException.
						Constructor constructor = subclass.getDeclaredConstructors()[0];
						return (TransactionCoder)constructor.newInstance(this);
					} catch(Exception e) {
						throw new ProtocolCoderException(e);
					}
				}
			}
			
			// move up one class
			thisClass = thisClass.getSuperclass();
		}
		
		// null lets getCoder report the missing name.
		return null;
	}

}
