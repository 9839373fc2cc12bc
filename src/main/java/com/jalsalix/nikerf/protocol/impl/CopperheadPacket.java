package com.jalsalix.nikerf.protocol.impl;

import com.jalsalix.nikerf.protocol.ProtocolCoderException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * One Copperhead command, reply or notification frame:
 * [0] count of the bytes that follow, [1] opcode (or notification code), [2] status in
 * replies, then the payload from index 3. Multi-byte values are little-endian.
 */
public class CopperheadPacket {

    private static final int HEADER_SIZE = 3;

    private final byte[] mData;

    /**
     * A new command frame of size bytes, header included, with its length byte set.
     */
    public CopperheadPacket(int size) {
        mData = new byte[size];
        mData[0] = (byte) (size - 1);
    }

    /**
     * Wraps a frame received from the device. It must hold the header, and its length byte may
     * not count more bytes than are present.
     */
    public CopperheadPacket(byte[] data) throws ProtocolCoderException {
        if (data == null || data.length < HEADER_SIZE || (data[0] & 0xFF) > data.length - 1) {
            throw new ProtocolCoderException("Invalid packet size");
        }
        mData = data;
    }

    public void setOpcode(byte opcode) {
        mData[1] = opcode;
    }

    /**
     * The frame itself, not a copy.
     */
    public byte[] getData() {
        return mData;
    }

    /**
     * The count of bytes after the length byte.
     */
    public int getSize() {
        return mData[0] & 0xFF;
    }

    public int getNotificationCode() {
        return mData[1];
    }

    public int getResponseStatus() {
        return mData[2];
    }

    /**
     * A buffer over the whole frame, positioned at the payload, so array() gives the frame.
     */
    public ByteBuffer getPayloadBuffer() {
        ByteBuffer buffer = ByteBuffer.wrap(mData).order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(HEADER_SIZE);
        return buffer;
    }

    /**
     * The payload bytes from offset on.
     */
    public byte[] getPayload(int offset) {
        return Arrays.copyOfRange(mData, HEADER_SIZE + offset, mData.length);
    }

    public void writePayloadTo(ByteArrayOutputStream os, int offset) {
        os.write(mData, HEADER_SIZE + offset, mData.length - HEADER_SIZE - offset);
    }
}
