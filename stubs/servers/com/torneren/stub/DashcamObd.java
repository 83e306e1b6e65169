/*
 * STAND-IN part of the dashcam (see DashcamStub): the OBD check.
 */
package com.torneren.stub;

import com.alibaba.fastjson.JSONObject;
import com.meltelin.un.tool.util.Packet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The dashcam stand-in's OBD check (see {@link DashcamStub}): on 41077 value 1 it sends the item
 * count (41078, an int) and then each item (41079 {"type":"item","data":{"code","value"}}), some in
 * their normal range, some out, one unsupported, two zero oxygen sensors, one unknown code, and at
 * last the fault codes ({"type":"errcode","data": faultCode}).
 */
final class DashcamObd {
    /** Code and value of each reported item. */
    static final String[][] ITEMS = {
            {"005", "92"}, {"05C", "131"}, {"00F", "35"}, {"010", "8.2"}, {"00B", "ECU not support"},
            {"060", "0.45"}, {"061", "0"}, {"062", "0.95"}, {"063", "0"}, {"00C", "780"},
            {"042", "13.9"}, {"004", "22"}, {"0FF", "1"}};
    /** "NULL": no fault code. */
    static volatile String faultCode = "NULL";

    private DashcamObd() {
    }

    static void check(DashcamStub.Client c, int value) throws IOException {
        if (value != 1) {
            return;
        }
        c.send(41078, Packet.intToByteArray_Little(ITEMS.length));
        for (String[] item : ITEMS) {
            JSONObject data = new JSONObject(true);
            data.put("code", item[0]);
            data.put("value", item[1]);
            send(c, "item", data.toJSONString());
        }
        send(c, "errcode", faultCode);
    }

    private static void send(DashcamStub.Client c, String type, String data) throws IOException {
        JSONObject message = new JSONObject(true);
        message.put("type", type);
        message.put("data", data);
        c.send(41079, message.toJSONString().getBytes(StandardCharsets.UTF_8));
    }
}
