package com.jalsalix.nikerf.util;

/**
 *
 * The ArithmeticDecoder decodes arithmetic-coded streams of bytes
 * using the native decoder.
 *
 */


public class ArithmeticDecoder {

	public static final int VECTOR_32 = 32;

	public static final int VECTOR_64 = 64;
	
	public static final int VECTOR_128 = 128;

    /**
     * Passes straight to the native decoder; offset and count select the bytes to decode.
     */
    public static short[] decodeStream(byte[] data, int offset, int count) {

        short[] vector = ArithmeticDecoderJNI.decodeStream(data, offset, count);

        return vector;
    }
}
