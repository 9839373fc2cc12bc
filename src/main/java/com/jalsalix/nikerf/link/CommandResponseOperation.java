package com.jalsalix.nikerf.link;

import java.io.ByteArrayOutputStream;

/**
 * One command of a command/response transaction: the framed bytes sent to the device, the
 * protocol layer they go out on, and the reply bytes once they have arrived.
 */
public class CommandResponseOperation implements NikeTransaction.TransactionOperation {

    /**
     * COMMAND carries the device commands; SESSION carries the link authentication exchange.
     */
    public enum ProtocolLayer {
        COMMAND,
        SESSION
    }

    /** Name of the code that built this operation, for logging */
    private final String mName;

    /** Read by BLECommandResponsePacketizer */
    byte[] mCommandBuffer = new byte[0];
    ProtocolLayer mLayer = ProtocolLayer.COMMAND;

    private byte[] mResponseBuffer;

    public CommandResponseOperation(String name) {
        mName = name;
    }

    public byte[] getCommandData() {
        return mCommandBuffer;
    }

    public void setCommandData(byte[] data) {
        mCommandBuffer = data;
    }

    public ProtocolLayer getProtocolLayer() {
        return mLayer;
    }

    public void setProtocolLayer(ProtocolLayer layer) {
        mLayer = layer;
    }

    /**
     * Null until a reply has been written.
     */
    public byte[] getResponseData() {
        return mResponseBuffer;
    }

    /**
     * Copies the stream's bytes, because the link resets its buffers after this call.
     */
    public void writeResponseData(ByteArrayOutputStream response) {
        mResponseBuffer = response.toByteArray();
    }

    @Override
    public String toString() {
        return "CommandResponseOperation: " + mName + " layer=" + mLayer;
    }
}
