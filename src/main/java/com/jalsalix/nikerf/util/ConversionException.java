/*
 * Exception for values that cannot be converted; Converter.hoursToCals throws it for an hour mask
 * that is empty or is not one range or one range wrapping past midnight.
 */
package com.jalsalix.nikerf.util;

import com.jalsalix.nikerf.NikeException;

public class ConversionException extends NikeException {

    private static final long serialVersionUID = 1L;

    /** Default constructor. */
    public ConversionException() {}

    /** Constructor with message. */
    public ConversionException(String message) {
        super(message);
    }

    /** Constructor with enclosed exception. */
    public ConversionException(Throwable cause) {
        super(cause);
    }
}
