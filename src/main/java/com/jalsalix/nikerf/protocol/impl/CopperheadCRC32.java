package com.jalsalix.nikerf.protocol.impl;

import java.util.zip.CRC32;

/**
 * CRC-32 used by the Copperhead authentication challenge response. The standard CRC-32 of
 * java.util.zip does the work: update(byte[]) feeds data, getValue() returns the checksum.
 */
public class CopperheadCRC32 extends CRC32 {
}
