package com.jalsalix.nikerf.util;

/**
 * The ArithmeticDecoderJNI class is a Java wrapper that loads the native
 * arithmetic decoding library and provides the native interface to it.
 */


public class ArithmeticDecoderJNI {

       // Load shared lib.
       static {
    	   // Runs on first use of the class; a missing native library throws UnsatisfiedLinkError.
    	   System.loadLibrary("ArithmeticDecoderJNI");
       }

       public static final native short[] decodeStream(byte[] data, int offset, int count);
}
