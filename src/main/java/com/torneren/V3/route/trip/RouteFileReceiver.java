/*
 * Collects the packet data into one static buffer, sized by the packet's total, and writes it out
 * once complete. handlePacket copies each packet's data to its offset and counts the bytes.
 * finishReceive takes and resets the buffer, writes it into RouteManager's track directory, queues
 * it, and starts a sync unless receiving is set. Both methods are synchronized on the class, so
 * packets and the finish never interleave.
 */
package com.torneren.V3.route.trip;

import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.torneren.V3.route.sync.RouteManager;
import com.torneren.V3.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Puts the dashcam's track file ("弧线", IOCtrl 41119 packets: offset, length, total, data) back
 * together and hands the finished file to RouteManager. The track file is text, one point a line:
 * "time (s),latitude,longitude,speed (km/h)".
 */
public class RouteFileReceiver {
    /**
     * Set while the packet screen reads the track itself; the recorder tab then neither asks for
     * the track nor takes its packets.
     */
    public static volatile boolean receiving;

    /**
     * Its length equals the announced total; it is null between files.
     */
    private static byte[] buffer;
    /**
     * The sum of the lengths copied; finishReceive compares it with the buffer length to decide
     * whether the file is complete.
     */
    private static int received;

    private RouteFileReceiver() {
    }

    /** Takes one packet; offset 0 starts a new file. */
    public static synchronized void handlePacket(UNIOCtrlDefs.Aw_mutil_packet packet) {
        if (packet == null || packet.total < 0) {
            return;
        }
        // A fresh buffer starts on offset 0 or when the total changes, so a new file never mixes
        // with the bytes of an earlier one.
        if (packet.offset == 0 || buffer == null || buffer.length != packet.total) {
            buffer = new byte[packet.total];
            received = 0;
        }
        // Clamped to what fits before the total; e.g. with total 10000, offset 9000 and 2048 data
        // bytes, 1000 bytes are copied.
        int length = Math.min(packet.data == null ? 0 : packet.data.length, packet.total - packet.offset);
        if (packet.offset >= 0 && length > 0) {
            System.arraycopy(packet.data, 0, buffer, packet.offset, length);
            received += length;
        }
    }

    /**
     * Writes the file received so far (after the last packet) and queues it for upload; null when
     * nothing came or it could not be written. The upload starts in the background unless the
     * packet screen reads it.
     */
    public static synchronized File finishReceive() {
        byte[] data = buffer;
        int size = received;
        // Reset before the checks, so the next packet always starts a new buffer, even after a
        // failed finish.
        buffer = null;
        received = 0;
        // Fewer counted bytes than the total means packets were missing, so nothing is written; a
        // total of 0 also gives no file.
        if (data == null || data.length == 0 || size < data.length) {
            Logger.debug("route file incomplete: " + size + " of " + (data == null ? 0 : data.length));
            return null;
        }
        RouteManager manager = RouteManager.getInstance();
        // Named with the current time in milliseconds.
        File file = new File(manager.getTrackDir(), "track_" + System.currentTimeMillis() + ".txt");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.debug("route file not written: " + e);
            return null;
        }
        // Queued only after the write succeeded, so the queue never points at a half-written file.
        manager.addTrack(file);
        // When PacketActivity is reading, it runs the upload itself, so no background sync starts
        // here.
        if (!receiving) {
            manager.sync();
        }
        return file;
    }
}
