/*
 * Runs the device side of an authentication handshake. startAuthentication stores the token and
 * builds the opening request, and handleDataExchange is then fed each incoming packet. A challenge
 * packet carries a 16-byte nonce, which is answered with a 16-bit value derived from a CRC over
 * the nonce and the stored token. A validation packet marks the link authenticated. The token
 * field is shared state, so startAuthentication must run before any challenge arrives.
 */
package com.jalsalix.nikerf.protocol.impl;

import com.jalsalix.nikerf.link.AuthenticatedLogicalLink;
import com.jalsalix.nikerf.link.AuthenticationHandler;
import com.jalsalix.nikerf.protocol.ProtocolCoderException;
import com.jalsalix.nikerf.util.LogManager;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CopperheadAuthenticationHandler extends AuthenticationHandler
{
	private static final String							TAG = CopperheadAuthenticationHandler.class.getSimpleName();
	private static final String					ZONE = "Device";
	private static final byte					OPCODE_AUTH_CHALLENGE = 0x41;
	private static final byte					OPCODE_AUTH_VALIDATION = 0x42;
	private static final int					NONCE_SIZE = 16;
	
	private byte[]								mAuthToken;
	
	/**
	 * Folds the 32-bit CRC of the nonce followed by the token into 16 bits by XOR of its halves,
	 * e.g. 0x12345678 gives 0x1234 ^ 0x5678 = 0x444C.
	 */
	private short calculateChallengeResponse(byte[] nonce)
	{
		CopperheadCRC32 crc = new CopperheadCRC32();
		crc.update(nonce);
		crc.update(mAuthToken);
		
		return (short) ((crc.getValue() & 0x0000ffff) ^ ((crc.getValue() >>> 16) & 0x0000ffff));
	}
	
	@Override
	public byte[] startAuthentication(byte[] authToken)
	{
		mAuthToken = authToken;
		
		// The request is 18 bytes with only the first two set; the rest stay zero.
		byte[] challengeRequest = new byte[(NONCE_SIZE + 2)];
		
		challengeRequest[0] = (byte) 1;
		challengeRequest[1] = (byte) 1;
		
		return challengeRequest;
	}
	
	@Override
	public byte[] handleDataExchange(byte[] data)
	{
		byte[] response = null;
		
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
		int payloadSize;
		try {
			payloadSize = buffer.get();
			if (payloadSize > data.length - 1) {
				throw new ProtocolCoderException("payload size field larger than actual payload length");
			}
		} catch (BufferUnderflowException e) {
			// Empty input lands here.
			throw new ProtocolCoderException("unable to read payload size field");
		}
		
		switch (buffer.get())
		{
			case OPCODE_AUTH_CHALLENGE:
				
				LogManager.logI(ZONE, TAG, "Received authentication challenge");
				
				byte[] nonce = new byte[NONCE_SIZE];
				if (buffer.remaining() < NONCE_SIZE) {
					nonce = null;
				} else {
					buffer.get(nonce);
				}
				
				if ((nonce == null) || (nonce.length != NONCE_SIZE)) {
					LogManager.logE(ZONE, TAG, "Missing or invalid authentication challenge nonce");
					setAuthenticationStatus(AuthenticatedLogicalLink.AuthenticationStatus.NOT_AUTHENTICATED);
					break;
				}
				
				// The reply is 18 bytes: length 3, type 2, then the 16-bit answer high byte first,
				// because this new buffer keeps ByteBuffer's default big-endian order, then 14
				// zero bytes.
				ByteBuffer responseBuffer = ByteBuffer.allocate(NONCE_SIZE + 2);
				
				responseBuffer.put((byte) 3); //length in bytes
				responseBuffer.put((byte) 2); //packet type (Authentication Response)
				responseBuffer.putShort(calculateChallengeResponse(nonce));
				
				response = responseBuffer.array();
				break;
				
			case OPCODE_AUTH_VALIDATION:
				
				// No reply is sent, so null is returned.
				setAuthenticationStatus(AuthenticatedLogicalLink.AuthenticationStatus.AUTHENTICATED);
				break;
				
			default:
				throw new ProtocolCoderException("Unknown authentication response received");
		}
		
		return response;
	}
}
