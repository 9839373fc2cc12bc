/*
 * Splits one operation's command buffer into frames of up to 18 payload bytes, each stamped with
 * the operation's layer, the caller's sequence number, and its index and count. An offset only
 * moves forward, so an instance walks through its operation once.
 */
package com.jalsalix.nikerf.link;

import com.jalsalix.nikerf.NikeException;

/**
 * Converts raw operations to framed packets for the BLE Command/Response protocols
 *
 */
public class BLECommandResponsePacketizer {

    /**
     * 72 is four frames of 18 bytes, the most that the 2-bit index and count fields can number.
     */
    private static final int MAX_OPERATION_SIZE = 72;
    private static final int MAX_PAYLOAD_SIZE = BLECommandResponsePacket.MAX_PACKET_SIZE - 1;

    private CommandResponseOperation mOperation;

    private int mCmdBufferOffset;

    public BLECommandResponsePacketizer(CommandResponseOperation operation) {
        mCmdBufferOffset = 0;
        if (operation.mCommandBuffer.length > MAX_OPERATION_SIZE) {
            throw new NikeException("command buffer size too large");
        }
        mOperation = operation;
    }

    public BLECommandResponsePacket getNextPacket(int sequenceNumber) {
        BLECommandResponsePacket nextPacket = null;
        // Returns null once the whole buffer has been sent, or on the first call when the command
        // buffer is empty.
        if (mCmdBufferOffset < mOperation.mCommandBuffer.length) {
            int bytesLeft = mOperation.mCommandBuffer.length - mCmdBufferOffset;
            int payloadSize = (bytesLeft > MAX_PAYLOAD_SIZE) ? MAX_PAYLOAD_SIZE : bytesLeft;
            nextPacket = new BLECommandResponsePacket(1 + payloadSize);
            nextPacket.putProtocolLayer(mOperation.mLayer);
            nextPacket.putSequenceNumber(sequenceNumber);
            nextPacket.putPacketIndex(mCmdBufferOffset / MAX_PAYLOAD_SIZE);
            // With a 40-byte buffer the count is (40-1)/18 = 2, and calls return 18, 18 and 4
            // payload bytes at indexes 0, 1 and 2, then null.
            nextPacket.putPacketCount((mOperation.mCommandBuffer.length - 1) / MAX_PAYLOAD_SIZE);
            nextPacket.writePayload(mOperation.mCommandBuffer, mCmdBufferOffset, payloadSize);
            mCmdBufferOffset += payloadSize;
        }
        return nextPacket;
    }

}
