/*
 * STAND-IN part of the dashcam (see DashcamStub): the route track file sent in packets.
 */
package com.torneren.stub;

import com.meltelin.un.tool.util.UNIOCtrlDefs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;

/**
 * The dashcam stand-in's track file (see {@link DashcamStub}): asked for with 41118, sent as 41119
 * packets (offset, length, total, data) of {@link #PACKET_SIZE} bytes. The file is text, one GPS
 * point a line, "time s,latitude,longitude,speed km/h": two drives of today (08:00 and 18:00),
 * their speeds passing through the low, middle and high bands.
 */
final class DashcamTrack {
    static final int PACKET_SIZE = 1024;

    private DashcamTrack() {
    }

    static void send(DashcamStub.Client c) throws IOException {
        byte[] file = file().getBytes(StandardCharsets.UTF_8);
        int offset = 0;
        do {
            int length = Math.min(PACKET_SIZE, file.length - offset);
            byte[] part = new byte[length];
            System.arraycopy(file, offset, part, 0, length);
            c.send(41119, UNIOCtrlDefs.Aw_mutil_packet.combindContent(offset, file.length, part));
            offset += length;
        } while (offset < file.length);
    }

    static String file() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long midnight = day.getTimeInMillis() / 1000;
        StringBuilder text = new StringBuilder();
        int[] speeds = {10, 14, 17, 22, 28, 33, 41, 52, 60, 48, 30, 12};
        drive(text, midnight + 8 * 3600, 31.2300, 121.4700, speeds, 4);
        drive(text, midnight + 18 * 3600, 31.2400, 121.4900, new int[]{12, 25, 30, 38, 45}, 4);
        return text.toString();
    }

    /** Points every 15 s heading north-east, each speed held for `repeat` points (the last: one). */
    private static void drive(StringBuilder text, long start, double lat, double lng, int[] speeds, int repeat) {
        int n = 0;
        for (int k = 0; k < speeds.length; k++) {
            int speed = speeds[k];
            for (int i = 0; i < (k == speeds.length - 1 ? 1 : repeat); i++) {
                double step = speed / 3.6 * 15 / 111000.0;
                lat += step * 0.8;
                lng += step * 0.6;
                text.append(String.format(Locale.US, "%d,%.6f,%.6f,%d\n", start + 15L * n++, lat, lng, speed));
            }
        }
    }
}
