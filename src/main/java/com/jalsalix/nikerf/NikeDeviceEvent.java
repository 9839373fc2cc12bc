/*
 * Decodes a fixed 17-byte device event from a ByteBuffer, using the buffer's current byte order,
 * and carries the event across Android Parcels through CREATOR.
 */
package com.jalsalix.nikerf;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;

/**
 *  A device event packet: a timestamp, module, event, version and
 *  8 bytes of data.
 *
 */
public class NikeDeviceEvent implements Parcelable {
    public static final int EVENT_BUFFER_SIZE = 17; /* 4 + 5 + 8 */
    
    public int timestamp; /* 4 bytes [0:3] */
    public int moduleId; /* 1 byte [4] */
    public int eventId; /* 1 byte [5] */
    public int versionMajor; /* 1 byte [6] */
    public int versionMinor; /* 1 byte [7] */ 
    public int versionSubcode; /* 1 byte [8] */
    public byte[] data = new byte[8]; /* 8 bytes [9:16] */

    public NikeDeviceEvent(ByteBuffer packet) {
        // Checks the length before reading, so a short packet throws NikeException before any
        // field is read; a full read moves the buffer position forward by 17.
        if(packet.remaining() < EVENT_BUFFER_SIZE) {
            throw new NikeException();
        }
        
        timestamp = packet.getInt();
        // get() returns a signed byte, so values above 127 come out negative; for example 0xC8 is
        // stored as -56.
        moduleId = packet.get();
        eventId = packet.get();
        versionMajor = packet.get();
        versionMinor = packet.get();
        versionSubcode = packet.get();
        // Fills the existing 8-byte array, reading exactly data.length bytes.
        packet.get(data);
    }

    /*
     * Required implementation for Parcelable
     */
    public static final Parcelable.Creator<NikeDeviceEvent> CREATOR
    = new NikeDeviceEventCreator();
    
    NikeDeviceEvent(Parcel in) {
        timestamp = in.readInt();
        moduleId = in.readByte();
        eventId = in.readByte();
        versionMajor = in.readByte();
        versionMinor = in.readByte();
        versionSubcode= in.readByte();
        // Reads into the preallocated 8-byte array rather than allocating a new one.
        in.readByteArray(data);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(timestamp);
        dest.writeInt(moduleId);
        dest.writeInt(eventId);
        dest.writeInt(versionMajor);
        dest.writeInt(versionMinor);
        dest.writeInt(versionSubcode);
        dest.writeByteArray(data);
    }
}
