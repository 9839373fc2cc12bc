package com.jalsalix.nikerf.util;

import java.nio.BufferUnderflowException;

/**
 * A BitStreamReader class for ArithmeticDecoder
 * 
 * The BitStreamReader is a thin class intended for dealing with byte arrays and
 * extracting bit based fields from them.  It can be positioned at any start
 * byte.  Can read up to 32 bits at a time.
 *
 */

public class BitStreamReader {
	
	/**
	 * Entry n keeps the low n bits of a byte, for n from 0 to 8.
	 */
	private static final int [] mMask = new int [] {0, 1, 3, 7, 15, 31, 63, 127, 255};

	private int mCurrentOffset = 0;		// location in the current buffer
	private int mBitBuffer = 0;			// holding on for output
	private int mNumOfBufferedBits = 0;	// number of bits to output
	private byte[] mData;				// source data
	
	/**
	 * BitStreamReader constructor that allows the starting byte offset to be specified
	 * 
	 * @param data input byte buffer
	 * @param startBit starting byte offset to read from data buffer
	 * @throws ArrayIndexOutOfBoundsException thrown if startBit is not within data buffer size
	 */
	
	public BitStreamReader(byte[] data, int startBit) throws ArrayIndexOutOfBoundsException {
		
		// startBit is a byte index; an empty array always throws here.
		if (startBit >= data.length)
			throw new IndexOutOfBoundsException();
			
		mData = data;
		mCurrentOffset = startBit;
	}
	
	/**
	 * BitStreamReader constructor with starting offset defaulting to zero from start
	 * of data buffer.
	 * 
	 * @param data input byte buffer
	 */
	
	public BitStreamReader(byte[] data) {
		
		this(data, 0);
	}

	/**
	 * 
	 * @return byte array of data 
	 */
	
	public byte[] getData() {
		return mData;
	}
	
	/**
	 * Read in numOfBits as a unsigned int.  Upper bits are 0 in the integer.  Number of bits
	 * can be anywhere between 0 and 32.
	 * 
	 * Data is packed into ints in LITTLE-ENDIAN order.
	 * 
	 * @param numOfBits
	 * 
	 * @return
	 * @throws IllegalArgumentException
	 * @throws BufferUnderflowException
	 */
	
	public int readBits(int numOfBits) throws IllegalArgumentException, BufferUnderflowException {
		
		if (numOfBits < 0 || numOfBits > 32)
			throw new IllegalArgumentException();

		if (numOfBits > remaining())
			throw new BufferUnderflowException();
		
		int out = 0;				// we're gonna store all the bits here
		int totalReaded = numOfBits;
		// Bits leave each byte least significant first, and earlier bits land in lower result
		// bits. Example: bytes 0xB4, 0x01 give 0x4 for readBits(4), then 0x1B for readBits(8).
		while (numOfBits > 0) {
			
			// is the number to extract larger than the buffered?  If yes need to get more...
			if (mNumOfBufferedBits == 0) {
				mBitBuffer = mData[mCurrentOffset++] & 0xFF;
				mNumOfBufferedBits = 8;
			}
			
			if (numOfBits > mNumOfBufferedBits) {
				// we're gonna use up all we've got, so just shift and add it in
				out |= (mBitBuffer << (totalReaded-numOfBits));
				numOfBits -= mNumOfBufferedBits;
				mBitBuffer = 0;
				mNumOfBufferedBits = 0;
			} else {
				// we're gonna leave some behind, so mask it off
				int temp = mBitBuffer & mMask[numOfBits];
				mBitBuffer >>>= numOfBits;
				mNumOfBufferedBits -= numOfBits;
				out |= (temp << (totalReaded-numOfBits));
				
				numOfBits=0;
			}
		}
		
		return out;
	}

	/**
	 * Report number of bits remaining.
	 * 
	 * @return number of bits remaining in buffer
	 */
	public int remaining() {
		// Unread whole bytes plus the bits still held from a partly read byte.
		return (mData.length - mCurrentOffset)*8 + mNumOfBufferedBits;
	}

	/**
	 * Reset the bitReader.  Allows the reader to re-read from the start of the byte array
	 * specified in the initial construction.
	 */
	public void reset() {
		// Rewinds to byte 0 even when constructed with another start offset; the old buffered byte
		// is dropped by clearing its count.
		mCurrentOffset = 0;
		mNumOfBufferedBits = 0;
	}

	/**
	 * 
	 * Pretend to read and throw away the number of bits specified.
	 * 
	 * @param numbOfBits
	 * @throws IllegalArgumentException
	 * @throws BufferUnderflowException
	 */
	public void skipBits(int numbOfBits) throws BufferUnderflowException {
		
		if (numbOfBits < 0)
			throw new IllegalArgumentException();

		if (numbOfBits > remaining())
			throw new BufferUnderflowException();
		
		// Consumes bits exactly as readBits would, so reads after a skip stay aligned.
		while (numbOfBits > 0) {
			

			// is the number to skip larger than the buffered?  If yes need to get more...
			if (mNumOfBufferedBits == 0) {
				mBitBuffer = mData[mCurrentOffset++] & 0xFF;
				mNumOfBufferedBits = 8;
			}
			
			if (numbOfBits > mNumOfBufferedBits) {
				// we're gonna use up all we've got, so just throw it away
				numbOfBits -= mNumOfBufferedBits;
				mBitBuffer = 0;
				mNumOfBufferedBits = 0;
			} else {
				// need to shift off the ones we're not skipping
				mBitBuffer >>>= numbOfBits;
				mNumOfBufferedBits -= numbOfBits;
				
				numbOfBits=0;
			}
		}
	}
}
