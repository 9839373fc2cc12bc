/*
 * Wraps one frame of at most 19 bytes for the BLE command/response protocol, where byte 0 is a
 * header and the rest is payload. The header packs the packet count in bits 0-1, the packet index
 * in bits 2-3, the sequence number in bits 4-6 and the protocol layer in bit 7, which is set for
 * SESSION. The put methods build that header in a buffer made with a given size, the get methods
 * decode it from received bytes, and writePayloadTo appends the payload to a stream that collects
 * a whole message.
 */
package com.jalsalix.nikerf.link;

import com.jalsalix.nikerf.NikeException;
import com.jalsalix.nikerf.util.Convert;

import java.io.ByteArrayOutputStream;

/**
 * Packet for the BLE Command/Response protocols
 *
 */
public class BLECommandResponsePacket {

    /**
     * Limit on the whole frame including the header byte; both constructors reject a larger size
     * with NikeException.
     */
    public static final int MAX_PACKET_SIZE = 19;

    private byte[] mPacketBuffer;

    public BLECommandResponsePacket(byte[] packetBuffer) {
        if (packetBuffer.length > MAX_PACKET_SIZE) {
            throw new NikeException(String.format("Packet size too large (> %d)", MAX_PACKET_SIZE));
        }
        // The given array is stored itself, so later put calls change the caller's bytes.
        mPacketBuffer = packetBuffer;
    }

    public BLECommandResponsePacket(int size) {
        if (size > MAX_PACKET_SIZE) {
            throw new NikeException("Packet size too large");
        }
        mPacketBuffer = new byte[size];
        // The header starts at zero, which putSequenceNumber relies on; a size of 0 fails here
        // because there is no byte 0.
        mPacketBuffer[0] = 0;
    }

    public byte[] getPacketBuffer() {
        return mPacketBuffer;
    }

    public int getPacketCount() {
        // The count field holds the index of the last packet rather than the total, so a
        // single-packet message has count 0.
        return mPacketBuffer[0] & 0x3;
    }

    public int getPacketIndex() {
        return (mPacketBuffer[0] >>> 2) & 0x3;
    }

    public CommandResponseOperation.ProtocolLayer getProtocolLayer() {
        return (mPacketBuffer[0] & 0x80) != 0 ? CommandResponseOperation.ProtocolLayer.SESSION
                : CommandResponseOperation.ProtocolLayer.COMMAND;
    }

    public int getSequenceNumber() {
        return (mPacketBuffer[0] >>> 4) & 0x7;
    }

    /**
     * A header of 0x35 decodes as count 1, index 1, sequence 3 and the COMMAND layer, so that
     * frame is final.
     */
    public boolean isFinalPacket() {
        return (getPacketIndex() == getPacketCount());
    }

    public boolean isNotificationPacket() {
        try {
            // A frame of 3 or more bytes is a notification when it is index 0 with 0xff at byte 2,
            // or is on the session layer with 0x80 or 0x81 at byte 2. Sequence number 0 marks a
            // notification at any length.
            return
                    // Marker byte 0xff in a first packet, or 0x80/0x81 on the session layer
                    (
                            mPacketBuffer.length >= 3
                                    && (
                                    (
                                            getPacketIndex() == 0
                                                    && mPacketBuffer[2] == (byte) 0xff
                                    )
                                            ||
                                            (
                                                    getProtocolLayer() == CommandResponseOperation.ProtocolLayer.SESSION
                                                            &&
                                                            (mPacketBuffer[2] == (byte) 0x80
                                                                    || mPacketBuffer[2] == (byte) 0x81)
                                            )
                            )
                    )
                            ||
                            // Sequence number 0 is always treated as a notification
                            getSequenceNumber() == 0;
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            throw e;
        }
    }


    public void putPacketCount(int packetCount) {
        mPacketBuffer[0] &= (byte) ~0x3; // clear packet count
        mPacketBuffer[0] |= (packetCount & 0x3); // set packet count
    }

    public void putPacketIndex(int packetIndex) {
        mPacketBuffer[0] &= (byte) ~0xc; // clear packet index
        mPacketBuffer[0] |= ((packetIndex & 0x3) << 2); // set packet index
    }

    public void putProtocolLayer(CommandResponseOperation.ProtocolLayer layer) {
        if (layer == CommandResponseOperation.ProtocolLayer.SESSION) {
            mPacketBuffer[0] |= 0x80;
        } else {
            mPacketBuffer[0] &= ~0x80;
        }
    }

    public void putSequenceNumber(int sequenceNumber) {
        // The bits are ORed in without clearing first, so this is only correct on a header whose
        // sequence field is still zero.
        mPacketBuffer[0] |= ((sequenceNumber & 0x7) << 4); // set sequence number
    }

    public void writePayload(byte[] data, int offset, int length) {
        // The payload goes in after the header, so the buffer needs at least length + 1 bytes or
        // arraycopy throws.
        System.arraycopy(data, offset, mPacketBuffer, 1, length);
    }

    public void writePayloadTo(ByteArrayOutputStream os) {
        // Appends every byte after the header, so the buffer length must be exactly header plus
        // payload.
        os.write(mPacketBuffer, 1, mPacketBuffer.length - 1);
    }

    @Override
    public String toString() {
        return "BLECommandResponsePacket: " + Convert.bytesToHexString(mPacketBuffer);
    }

}
