/*
 * Base exception for envelope parsing failures, a NikeException with empty, message and cause
 * constructors.
 */
package com.jalsalix.nikerf.protocol;

import com.jalsalix.nikerf.NikeException;

public class EnvelopeParserException extends NikeException {
	private static final long serialVersionUID = 1L;
	
	public EnvelopeParserException() {}
	
	public EnvelopeParserException(String errorMessage) {
		super(errorMessage);
	}
	
	public EnvelopeParserException(Throwable e) {
		super(e);
	}

}
