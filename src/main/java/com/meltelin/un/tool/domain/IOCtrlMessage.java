/*
 * Holds one outgoing IOCtrl command. UNTool.sendIOCtrlMsg puts the sid and type into the frame
 * header and uses getPayload as the frame body.
 */
package com.meltelin.un.tool.domain;

/**
 * A command to the device: session id, IOCtrl type and payload (null for none). Only the first
 * size bytes of the payload are sent; a shorter payload is padded with zeros.
 */
public class IOCtrlMessage {
    private final int sid;
    private final int ioType;
    private final byte[] data;
    private final int size;

    public IOCtrlMessage(int sid, int ioType, byte[] data, int size) {
        this.sid = sid;
        this.ioType = ioType;
        this.data = data;
        // A negative size becomes 0, so getPayload returns an empty array instead of throwing.
        this.size = Math.max(0, size);
    }

    public int getSid() {
        return sid;
    }

    public int getIOCtrlType() {
        return ioType;
    }

    /** The payload as it goes on the wire: exactly size bytes. */
    public byte[] getPayload() {
        // Builds a fresh array on each call. With data {1,2} and size 4 the result is 1,2,0,0;
        // with size 1 it is just 1.
        byte[] out = new byte[size];
        if (data != null) {
            System.arraycopy(data, 0, out, 0, Math.min(size, data.length));
        }
        return out;
    }
}
