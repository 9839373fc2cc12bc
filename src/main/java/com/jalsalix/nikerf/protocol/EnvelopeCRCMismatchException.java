/*
 * Envelope parser failure for a checksum mismatch; handlers that catch EnvelopeParserException
 * also catch it.
 */
package com.jalsalix.nikerf.protocol;

public class EnvelopeCRCMismatchException extends EnvelopeParserException {

	private static final long serialVersionUID = 1L;
	
	public EnvelopeCRCMismatchException() {}
	
	public EnvelopeCRCMismatchException(String errorMessage) {
		super(errorMessage);
	}
	
	public EnvelopeCRCMismatchException(Throwable e) {
		super(e);
	}
}
