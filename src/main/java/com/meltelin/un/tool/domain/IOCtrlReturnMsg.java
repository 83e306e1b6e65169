/*
 * Carries one message to UNTool's callback listener: the frame's sid and type, plus its payload
 * kept as given.
 */
package com.meltelin.un.tool.domain;

import java.io.Serializable;

/**
 * A reply or notice from the device (or from UNTool itself for link events such as connected,
 * connect failed and offline). Serializable, because AbsMainActivity broadcasts it as an Intent
 * extra.
 */
public class IOCtrlReturnMsg implements Serializable {
    /**
     * Fixed, so both ends of the Intent extra agree on the serialized form.
     */
    private static final long serialVersionUID = 1L;

    private final int sid;
    private final int ioType;
    private final byte[] data;

    public IOCtrlReturnMsg(int sid, int ioType, byte[] data) {
        this.sid = sid;
        this.ioType = ioType;
        // A null payload becomes an empty array, so getData and toString never see null. Link
        // events built with null therefore arrive with length 0.
        this.data = data == null ? new byte[0] : data;
    }

    public int getSid() {
        return sid;
    }

    public int getIOCTRLType() {
        return ioType;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "IOCtrlReturnMsg{type=" + ioType + ", sid=" + sid + ", len=" + data.length + "}";
    }
}
