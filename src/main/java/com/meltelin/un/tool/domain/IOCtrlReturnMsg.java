package com.meltelin.un.tool.domain;

import java.io.Serializable;

public class IOCtrlReturnMsg implements Serializable {
    private final int sid;
    private final int ioCtrlType;
    private final byte[] data;

    public IOCtrlReturnMsg(int sid, int ioCtrlType, byte[] data) {
        this.sid = sid;
        this.ioCtrlType = ioCtrlType;
        this.data = data;
    }

    public int getSid() {
        return sid;
    }

    public int getIOCTRLType() {
        return ioCtrlType;
    }

    public byte[] getData() {
        return data;
    }
}
