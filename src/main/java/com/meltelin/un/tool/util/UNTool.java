/*
 * Owns the single TCP link to the dashcam and all traffic on it. Public send methods only queue
 * work on one sender thread. That thread opens the link on demand (for search and connect only),
 * writes frames and closes the link, so socket and out are touched by that thread alone and frames
 * go out in call order. Each opened link gets its own reader thread, which parses frames, passes
 * preview frames to the current UNVideoViewHelper and everything else to the listener. On any read
 * error it posts onLinkLost back to the sender thread. The sid from a connect success is kept for
 * later calls and cleared on disconnect or close.
 */
package com.meltelin.un.tool.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;
import com.meltelin.un.tool.video.UNVideoViewHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The link to the dashcam: one TCP connection to the device address (a stored setting; by default
 * the Wi-Fi gateway and DEFAULT_PORT). Frames are type, sid and payload length (little-endian
 * int32 each) followed by the payload. Replies, notices and link events (connected 12289, connect
 * failures 12290-12293, offline 842) reach the listener as IOCtrlReturnMsg on the link's reader
 * thread; preview frames go to the UNVideoViewHelper given to sendStartVideoStream.
 */
public class UNTool {
    private static final String TAG = "UNTool";
    public static final int DEFAULT_PORT = 6000;
    private static final String PREFS = "un_tool";
    private static final String KEY_HOST = "device_host";
    private static final String KEY_PORT = "device_port";
    private static final int CONNECT_TIMEOUT_MS = 3000;
    /**
     * Caps a single received payload at 16 MiB, so a corrupt length field can't force a huge
     * allocation; a larger frame ends the link.
     */
    private static final int MAX_PAYLOAD = 16 * 1024 * 1024;

    public interface UNToolCallbackListener {
        void handleUNToolCallback(IOCtrlReturnMsg msg);
    }

    private static UNTool instance;

    private Context context;
    /**
     * listener and videoHelper are volatile because the reader thread reads them while callers set
     * them from their own threads.
     */
    private volatile UNToolCallbackListener listener;
    private volatile UNVideoViewHelper videoHelper;
    /**
     * One thread handles all writes and link changes. It is a daemon, so a stuck connect or write
     * doesn't keep the process alive.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "UNTool-send");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * socket and out are read and written only on the sender thread. out is null whenever there is
     * no usable link.
     */
    private Socket socket;
    private OutputStream out;
    /** Session id of the connected device, -1 without a session. */
    private volatile int sid = -1;

    /**
     * Lazily creates the one shared instance; synchronized so that two first calls can't create
     * two instances.
     */
    public static synchronized UNTool getInstance() {
        if (instance == null) {
            instance = new UNTool();
        }
        return instance;
    }

    public void initTool(Context context) {
        // Keeps the application context so that a finished Activity isn't held. openLink refuses
        // to connect until this has run.
        this.context = context.getApplicationContext();
    }

    public void setCallbackListener(UNToolCallbackListener listener) {
        this.listener = listener;
    }

    /** Stores the device address; runs and tests point it at 127.0.0.1. */
    public static void setDeviceAddress(Context context, String host, int port) {
        // Written with apply, so the change is visible at once and reaches disk later; the next
        // openLink reads it. An empty host falls back to the Wi-Fi gateway.
        prefs(context).edit().putString(KEY_HOST, host).putInt(KEY_PORT, port).apply();
    }

    /** The stored device host, else the Wi-Fi gateway, else null. */
    private static String getDeviceAddressHost(Context context) {
        String host = prefs(context).getString(KEY_HOST, null);
        if (host != null && host.length() > 0) {
            return host;
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi == null ? null : wifi.getDhcpInfo();
        if (dhcp == null || dhcp.gateway == 0) {
            return null;
        }
        // The gateway int holds the first octet in its low byte, so 0x0101A8C0 reads as
        // 192.168.1.1.
        int g = dhcp.gateway;
        return (g & 0xFF) + "." + (g >> 8 & 0xFF) + "." + (g >> 16 & 0xFF) + "." + (g >> 24 & 0xFF);
    }

    private static int getDeviceAddressPort(Context context) {
        return prefs(context).getInt(KEY_PORT, DEFAULT_PORT);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Asks the device for its search info (reply 12322). Nothing comes back when it is not reachable. */
    public void sendSearchDevice() {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // Search is one of only two calls that open a link. The reply arrives through the
                // listener as a normal frame.
                if (openLink()) {
                    write(UNIOCtrlDefs.IOTYPE_LAN_SEARCH_REQ, -1, null);
                }
            }
        });
    }

    /** Opens a session (reply 12289 with the sid, or 12290-12293); 12290 when the device is not reachable. */
    public void sendConnectDevice(final String uid, final String password) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                if (!openLink()) {
                    // Reported on the sender thread with sid -1, so the caller sees a 12290 just
                    // as if the device had refused.
                    deliver(new IOCtrlReturnMsg(-1, UNIOCtrlDefs.IOTYPE_CONNECT_FAIL, null));
                    return;
                }
                // The frame's sid is -1 because no session exists yet; the device's 12289 reply
                // sets sid in onFrame.
                write(UNIOCtrlDefs.IOTYPE_CONNECT_REQ, -1,
                        UNIOCtrlDefs.AW_connect_req.combindContent(uid, password == null ? "" : password));
            }
        });
    }

    public void sendDisConnectDevice(final int sessionId) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // Clears the stored sid only when it matches, so disconnecting an old session
                // leaves a newer one in place. The link itself stays open.
                if (sessionId == sid) {
                    sid = -1;
                }
                if (out != null) {
                    write(UNIOCtrlDefs.IOTYPE_DISCONNECT_REQ, sessionId, null);
                }
            }
        });
    }

    public void sendIOCtrlMsg(final IOCtrlMessage msg) {
        if (msg == null) {
            return;
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // No link is opened here, so commands sent before a search or connect are logged
                // and dropped.
                if (out == null) {
                    UNLog.debug_print(2, TAG, "no link, dropped IOCtrl " + msg.getIOCtrlType());
                    return;
                }
                write(msg.getIOCtrlType(), msg.getSid(), msg.getPayload());
            }
        });
    }

    /** Starts the preview: the device sends JPEG frames, shown by helper, until sendStopVideoStream. */
    public void sendStartVideoStream(UNVideoViewHelper helper, final int sessionId) {
        // The helper is stored and told to start before the request is queued, so frames that
        // arrive right after the request find it. onStreamStart runs on the caller's thread.
        videoHelper = helper;
        if (helper != null) {
            helper.onStreamStart();
        }
        sendFrame(UNIOCtrlDefs.IOTYPE_START_VIDEO_REQ, sessionId, null);
    }

    public void sendStopVideoStream(int sessionId) {
        sendFrame(UNIOCtrlDefs.IOTYPE_STOP_VIDEO_REQ, sessionId, null);
    }

    /** 0 normal, 4 rotated. */
    public void sendVideoRotation(int rotation) {
        // sid is read when the call is made, not when the frame is written, so a rotation queued
        // before the connect reply carries -1.
        sendFrame(UNIOCtrlDefs.IOTYPE_VIDEO_ROTATION_REQ, sid, UNIOCtrlDefs.AW_cdr_set_cmd.combindContent(rotation));
    }

    /** The screen that shows the preview goes away: frames are no longer handed to its views. */
    public void unBindUNService(Context context) {
        // Only drops the helper. The device keeps streaming, and onFrame then discards the video
        // frames.
        videoHelper = null;
    }

    /** Closes the link (Home pressed); a connected session reports offline (842). */
    public void stopUNService(Context context) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // Queued behind earlier sends, so frames that were already requested still go out
                // before the close.
                closeLink(true);
            }
        });
    }

    /** Closes the link when the app ends, without reporting. */
    public void stopUNServiceResp(Context context) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                closeLink(false);
            }
        });
    }

    private void sendFrame(final int type, final int sessionId, final byte[] payload) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // Works like sendIOCtrlMsg but silently: with no link, the frame is dropped
                // without a log line.
                if (out != null) {
                    write(type, sessionId, payload);
                }
            }
        });
    }

    /** Runs on the sender thread. */
    private boolean openLink() {
        // An existing open socket is reused, so repeated search or connect calls share one link
        // and one reader.
        if (socket != null && !socket.isClosed()) {
            return true;
        }
        if (context == null) {
            UNLog.debug_print(3, TAG, "initTool was not called");
            return false;
        }
        String host = getDeviceAddressHost(context);
        int port = getDeviceAddressPort(context);
        if (host == null) {
            UNLog.debug_print(2, TAG, "no device address");
            return false;
        }
        Socket s = new Socket();
        try {
            // Frames are small and written whole, so Nagle's delay is turned off.
            s.setTcpNoDelay(true);
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            UNLog.debug_print(2, TAG, "device " + host + ":" + port + " not reachable: " + e.getMessage());
            closeQuietly(s);
            return false;
        }
        try {
            // out and socket are set before the reader starts. A read error on the new link then
            // finds s == socket in onLinkLost and gets reported.
            out = s.getOutputStream();
            socket = s;
            startReader(s, s.getInputStream());
            return true;
        } catch (IOException e) {
            closeQuietly(s);
            out = null;
            socket = null;
            return false;
        }
    }

    private void write(int type, int sessionId, byte[] payload) {
        int len = payload == null ? 0 : payload.length;
        // For example, type 511, sid 3 and no payload give the 12 bytes FF 01 00 00, 03 00 00 00,
        // 00 00 00 00.
        byte[] frame = new byte[UNIOCtrlDefs.FRAME_HEADER_SIZE + len];
        Packet.intToByteArray_Little(type, frame, 0);
        Packet.intToByteArray_Little(sessionId, frame, 4);
        Packet.intToByteArray_Little(len, frame, 8);
        if (len > 0) {
            System.arraycopy(payload, 0, frame, UNIOCtrlDefs.FRAME_HEADER_SIZE, len);
        }
        try {
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            UNLog.debug_print(3, TAG, "write " + type + " failed: " + e.getMessage());
            // A failed write tears down the link and reports offline if a session was open. Later
            // sends see out as null and drop their frames.
            closeLink(true);
        }
    }

    /** Runs on the sender thread. */
    private void closeLink(boolean report) {
        Socket s = socket;
        // The fields are cleared before the socket closes. The reader's resulting error posts an
        // onLinkLost that finds a different socket and stays silent.
        socket = null;
        out = null;
        if (s != null) {
            closeQuietly(s);
        }
        int old = sid;
        sid = -1;
        // Offline is reported only when a real link closed with a session open. A close before
        // connect, or a second close, reports nothing.
        if (report && s != null && old >= 0) {
            deliver(new IOCtrlReturnMsg(old, UNIOCtrlDefs.IOTYPE_OFF_LINE, null));
        }
    }

    private void startReader(final Socket s, InputStream input) {
        final DataInputStream in = new DataInputStream(input);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] header = new byte[UNIOCtrlDefs.FRAME_HEADER_SIZE];
                try {
                    while (true) {
                        // readFully blocks until the whole header arrives. End of stream throws
                        // EOFException, an IOException, which ends the loop.
                        in.readFully(header);
                        int type = Packet.byteArrayToInt_Little(header, 0);
                        int frameSid = Packet.byteArrayToInt_Little(header, 4);
                        int len = Packet.byteArrayToInt_Little(header, 8);
                        // A negative or over-cap length is treated like a broken link rather than
                        // skipped, since the position in the stream would be lost.
                        if (len < 0 || len > MAX_PAYLOAD) {
                            throw new IOException("bad frame length " + len);
                        }
                        byte[] payload = new byte[len];
                        in.readFully(payload);
                        // Runs on this reader thread, so listener and helper callbacks must not
                        // block for long, or reading stops.
                        onFrame(type, frameSid, payload);
                    }
                } catch (IOException e) {
                    onLinkLost(s);
                }
            }
        }, "UNTool-read");
        reader.setDaemon(true);
        reader.start();
    }

    private void onFrame(int type, int frameSid, byte[] payload) {
        UNVideoViewHelper helper = videoHelper;
        switch (type) {
            // Preview frames and stream end go only to the helper and never reach the listener;
            // with no helper they are dropped.
            case UNIOCtrlDefs.IOTYPE_VIDEO_FRAME:
                if (helper != null) {
                    helper.onVideoFrame(payload);
                }
                return;
            case UNIOCtrlDefs.IOTYPE_VIDEO_END:
                if (helper != null) {
                    helper.onVideoEnd();
                }
                return;
            case UNIOCtrlDefs.IOTYPE_CONNECT_SUCCESS:
                // The sid comes from the frame header; after storing it, the frame is delivered
                // like any other.
                sid = frameSid;
                break;
            default:
                break;
        }
        deliver(new IOCtrlReturnMsg(frameSid, type, payload));
    }

    private void onLinkLost(final Socket s) {
        // Posted to the sender thread, so the check and closeLink can't interleave with a write or
        // an open.
        sender.execute(new Runnable() {
            @Override
            public void run() {
                // Only the current link reports; a link closed on purpose is already replaced.
                if (s == socket) {
                    UNLog.debug_print(2, TAG, "link lost");
                    closeLink(true);
                }
            }
        });
    }

    private void deliver(IOCtrlReturnMsg msg) {
        // Read once into a local, so a listener changed from another thread can't become null
        // between the check and the call. deliver is called from the reader thread for device
        // frames and from the sender thread for 12290 and 842.
        UNToolCallbackListener l = listener;
        if (l != null) {
            l.handleUNToolCallback(msg);
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
