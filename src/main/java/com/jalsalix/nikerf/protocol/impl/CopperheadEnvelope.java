/*
 * Parses and validates the 9-byte header of a device envelope. It reads the record count and a
 * packed timestamp, converted to milliseconds within the given year range. It then checks a
 * checksum byte that must make the nine header bytes sum to zero modulo 256. The reader is left
 * positioned after the header for whatever reads the records next.
 */
package com.jalsalix.nikerf.protocol.impl;

import com.jalsalix.nikerf.protocol.EnvelopeCRCMismatchException;
import com.jalsalix.nikerf.protocol.EnvelopeParserException;
import com.jalsalix.nikerf.util.BitStreamReader;
import com.jalsalix.nikerf.util.Convert;

public class CopperheadEnvelope
{
	public static final int ENVELOPE_HEADER_SIZE = 9;
	public static final int EVENT_STRUCTURE_SIZE = 14;
	public static final int METRICS_HEADER_SIZE = 13;

	public static final int TYPE_FAULT = 13;
	public static final int TYPE_METADATA = 12;
	public static final int TYPE_METRICS = 14;
	public static final int TYPE_NULL = 0;
	public static final int TYPE_SEEK = 1;

	public final long millis;
	public final int numEntries;
	public BitStreamReader reader;

	public CopperheadEnvelope(byte[] data, int timestampStartYear, int timestampEndYear)
	{
		if (data.length < ENVELOPE_HEADER_SIZE) {
			throw new EnvelopeParserException();
		}

		// The fields read below take 21+7+4+32+8 = 72 bits, exactly the nine header bytes the
		// length check requires.
		reader = new BitStreamReader(data);

		// skip some unused bits
		reader.skipBits(21);

		// Number of Records decode
		numEntries = reader.readBits(7);

		// skip some additional unused bits
		reader.skipBits(4);

		// reading the packed 32-bit envelope time
		int packedEnvelopeTime = reader.readBits(32);
		millis = Convert.packedTimestampToMillis(packedEnvelopeTime, timestampStartYear, timestampEndYear);

		// check the header checksum
		byte checksum = (byte) reader.readBits(8);
		byte computedChecksum = 0;

		for (int i = 0; i < 8; i++) {
			computedChecksum += Convert.unsignedByteToInt(data[i]);
		}

		// Two's complement of the sum of the first eight bytes, e.g. a sum of 0x10 needs a
		// checksum of 0xF0.
		computedChecksum = (byte) (~computedChecksum + 1);

		if (computedChecksum != checksum) {
			throw new EnvelopeCRCMismatchException("Invalid checksum in envelope header");
		}
	}

	public byte[] getData()
	{
		return reader.getData();
	}

	public int getType()
	{
		// Takes the high nibble of the fourth byte; the mask drops the sign bits carried in when a
		// negative byte widens to int.
		return (reader.getData()[3] >>> 4) & 0xf;
	}
}
