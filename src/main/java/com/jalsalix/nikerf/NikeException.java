package com.jalsalix.nikerf;

/**
 * Unchecked exception, so callers need not declare it; it wraps a message or a cause.
 */
public class NikeException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	public NikeException() { }
	public NikeException(String message) { super(message); }
	public NikeException(Throwable t) { super(t); }
}
