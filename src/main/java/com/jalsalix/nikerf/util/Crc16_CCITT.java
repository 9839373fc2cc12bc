package com.jalsalix.nikerf.util;

/**
 *
 * This is a class used to generate a 16 bit CRC using 0x1021 as the polynomial. 
 * This implementation starts with 0xffff as the initial value and does not
 * reflect either the input or output bits.
 *
 */
	
public class Crc16_CCITT {
	
	private int crc = 0xFFFF;	
	private int polynomial = 0x1021;   // x^16 + x^12 + x^5 + 1
	
	public int getResult() {
		return (crc & 0xFFFF);
	}
	
	public void add(byte b) {

		for (int i = 0; i < 8; i++) {
			// Bits are taken most significant first with no reflection. crc grows above bit 15
			// between calls, and getResult masks it back to 16 bits.
			boolean higherBit = ( (b & 0x80) != 0 );
			boolean bitCrc = ( (crc & 0x8000) != 0 );
			
			b <<= 1;
			crc <<= 1;

			if (higherBit ^ bitCrc) {
				crc ^= polynomial;
			}
		}
	}

	public void add(byte[] b) {

		for (byte element : b) {
			add(element);
		}
	}
	
	public void add(byte[] b, int offset, int numOfBytes) {
		
		for (int j=offset; j < offset+numOfBytes; j++) {
			add (b[j]);
		}
	}

    public void add_uint16(int n) {

        // Low byte goes in first.
        add ((byte) (n & 0xFF));
        add ((byte) ((n & 0xFF00) >>> 8));
    }
}
