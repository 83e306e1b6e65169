/*
 * STAND-IN for the Wi-Fi dashcam (replaces the real device, which the app reaches on its Wi-Fi).
 * Plain Java, no Android. It speaks the app's device link (com.meltelin.un.tool: frames of type,
 * sid and payload length as little-endian int32s, then the payload) on a TCP port of 127.0.0.1,
 * keeps a little state (the config struct, switches, states, a TF card that is a folder of small
 * real media files it makes), answers each message with the reply the app waits for, sends JPEG
 * preview frames after a stream start and serves the card's files over HTTP (DashcamMedia).
 *
 * Start: `main [port]` (default UNTool.DEFAULT_PORT) or, in tests, DashcamStub.start(0) and
 * UNTool.setDeviceAddress(context, "127.0.0.1", stub.getPort()).
 * Other messages: add a `case` to handle() (one line or one method each).
 */
package com.torneren.stub;

import com.meltelin.un.tool.util.Packet;
import com.meltelin.un.tool.util.UNIOCtrlDefs;
import com.meltelin.un.tool.util.UNTool;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DashcamStub {
    static final Charset UTF8 = Charset.forName("UTF-8");

    /** Set commands: request type -> config field; each gets reply type + 1 with value 0. */
    static final Map<Integer, String> SET_FIELDS = new ConcurrentHashMap<>();

    static {
        SET_FIELDS.put(40961, "record_quality");
        SET_FIELDS.put(40965, "photo_quality");
        SET_FIELDS.put(40973, "mute");
        SET_FIELDS.put(41028, "record_delayp");
        SET_FIELDS.put(41036, "photo_timetakephotos");
        SET_FIELDS.put(41038, "photo_automatictakephotos");
        SET_FIELDS.put(41048, "motion_photo_mode");
        SET_FIELDS.put(41146, "measure_unit");
    }

    /** Handles one message type (for extensions and tests); return true when handled. */
    public interface Handler {
        boolean handle(DashcamStub stub, Client client, int type, byte[] payload) throws IOException;
    }

    public final String uid = "TORNEREN-STUB-0001";
    public final UNIOCtrlDefs.AW_cdr_net_config_cdr config = new UNIOCtrlDefs.AW_cdr_net_config_cdr();
    /** The reply to a connect request: 12289 (connected) or a failure 12290-12293. */
    public volatile int connectResult = UNIOCtrlDefs.IOTYPE_CONNECT_SUCCESS;
    // States (41103) besides record_switch and mute, which live in config.
    public volatile int haveObd = 0;
    public volatile int haveBackCamera = 1;
    /**
     * Battery and charging are fixed values that change only through setBattery. A real device
     * measures them.
     */
    public volatile int battery = 80;
    public volatile int charging = 0;
    /** 0 no card, 1 normal, 2 abnormal. */
    public volatile int tfState = 1;
    public volatile int validDataIndex = 1;
    /** The trip 41122 reports; OBD speed (km/h) and rpm pushed while the app asks (41074). */
    public volatile long tripId = 0;
    public volatile String tripName = "NULL";
    public volatile int obdSpeed = 62, obdRpm = 2100;
    private volatile boolean obdPush;
    /** The 0-100 km/h run under way, if any. */
    private volatile Thread accelerateRun;
    public volatile int appConnectState;
    /** The last firmware package received over the LAN upgrade (41067). */
    public volatile byte[] otaImage;
    public final Map<Integer, Handler> extraHandlers = new ConcurrentHashMap<>();

    final DashcamMedia media;
    private final ServerSocket server;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;
    private int nextSid = 1;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : UNTool.DEFAULT_PORT;
        DashcamStub stub = start(port);
        System.out.println("Dashcam stand-in on 127.0.0.1:" + stub.getPort() + ", files on http://"
                + stub.getHost() + " from " + stub.getCardDir());
        Thread.currentThread().join();
    }

    /** Starts on 127.0.0.1 (port 0: a free one). */
    public static DashcamStub start(int port) throws IOException {
        return new DashcamStub(port);
    }

    private DashcamStub(int port) throws IOException {
        defaults();
        media = new DashcamMedia();
        server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "dashcam-accept");
        t.setDaemon(true);
        t.start();
    }

    private void defaults() {
        // These identity, version and Wi-Fi strings are fixed values, not read from any hardware.
        String[][] texts = {{"firmware_version", "V1.0.0-stub"}, {"buildTime", "20260101"},
                {"manufacturer", "Torneren"}, {"otaVersion", "T1-1.0.0"}, {"wifiPsd", "12345678"},
                {"productSN", "SN0001"}, {"productMAC", "00:11:22:33:44:55"}, {"productCPUID", "CPU0001"},
                {"product_vsn", "T1"}, {"obd_version", ""}, {"wifi_ap_ssid", "Torneren-T1"},
                {"wifi_ap_passwd", "12345678"}, {"impact_value", "1.5"}, {"wifi_ssid", "Torneren-T1"}};
        for (String[] t : texts) {
            config.set(t[0], t[1]);
        }
        config.dev_type = 1;
        config.config_version = 6;
        config.record_switch = 1;
        config.record_quality_bitmap = 0x7;
        config.lang_bitmap = 0x3;
        config.voice_lang_bitmap = 0x3;
        config.support_backcamera = 1;
        config.support_gps = 1;
        config.support_wifi = 1;
        config.gps_tips_mode = -1;
        config.net_preview_quality = 1;
        config.net_preview_frame = 10;
        config.gps_data_version = 1;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** What the search reply reports as "ip": 127.0.0.1 and the HTTP port. */
    public String getHost() {
        return "127.0.0.1:" + media.getHttpPort();
    }

    public File getCardDir() {
        return media.getCardDir();
    }

    public void setDevType(int devType) {
        config.dev_type = devType;
    }

    /** SDV: a new battery level and charging state, reported as notices 41097 types 5 and 8. */
    public void setBattery(int percent, int charging) throws IOException {
        battery = percent;
        this.charging = charging;
        notice(41097, UNIOCtrlDefs.AW_cdr_state_notify.combindContent(5, percent));
        notice(41097, UNIOCtrlDefs.AW_cdr_state_notify.combindContent(8, charging));
    }

    /** SDV: while recording, the recorded seconds each second (notice 41097 type 9). */
    private void startRecordClock(final Client c) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int seconds = 0; running && config.record_switch == 1; seconds++) {
                        c.send(41097, UNIOCtrlDefs.AW_cdr_state_notify.combindContent(9, seconds));
                        Thread.sleep(1000);
                    }
                } catch (IOException | InterruptedException ignored) {
                }
            }
        }, "dashcam-record-clock");
        t.setDaemon(true);
        t.start();
    }

    /** The card is taken out (0), put in (1) or fails (2): notice 41069. */
    public void setTfState(int state) throws IOException {
        tfState = state;
        notice(41069, resp(state));
    }

    /** Each second while the app asks: 41076, a JSON array of name/value readings. */
    private void startObdPush(final Client c) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (running && obdPush && c.sid > 0) {
                        c.send(41076, obdReadings(obdSpeed, obdRpm));
                        Thread.sleep(1000);
                    }
                } catch (IOException | InterruptedException ignored) {
                }
            }
        }, "dashcam-obd");
        t.setDaemon(true);
        t.start();
    }

    /** An OBD push (41076): speed DS (km/h) and engine speed ES (rpm) as name/value pairs. */
    static byte[] obdReadings(int speed, int rpm) {
        return ("[{\"name\":\"DS\",\"value\":\"" + speed + "\"},{\"name\":\"ES\",\"value\":\"" + rpm + "\"}]")
                .getBytes(UTF8);
    }

    /** Sends a notice to every app with a session. */
    public void notice(int type, byte[] payload) throws IOException {
        for (Client c : clients) {
            if (c.sid > 0) {
                c.send(type, payload);
            }
        }
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Client c : clients) {
            c.close();
        }
        media.stop();
    }

    private void accept() {
        while (running) {
            try {
                final Client c = new Client(server.accept());
                clients.add(c);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        c.serve();
                    }
                }, "dashcam-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers one message from the app. */
    void handle(Client c, int type, byte[] p) throws IOException {
        Handler extra = extraHandlers.get(type);
        if (extra != null && extra.handle(this, c, type, p)) {
            return;
        }
        switch (type) {
            case UNIOCtrlDefs.IOTYPE_LAN_SEARCH_REQ:
                c.send(UNIOCtrlDefs.IOTYPE_LAN_SEARCH_RESP, UNIOCtrlDefs.LanSearchInfo.combindContent(uid, getHost()));
                break;
            case UNIOCtrlDefs.IOTYPE_CONNECT_REQ:
                connect(c, new UNIOCtrlDefs.AW_connect_req(p));
                break;
            case UNIOCtrlDefs.IOTYPE_DISCONNECT_REQ:
                c.stopStream(false);
                c.sid = 0;
                break;
            case UNIOCtrlDefs.IOTYPE_START_VIDEO_REQ:
                c.startStream(media);
                break;
            case UNIOCtrlDefs.IOTYPE_STOP_VIDEO_REQ:
                c.stopStream(true);
                break;
            case 41012: // config
                c.send(41013, config.combindContent());
                break;
            case 41022: // app connect state, no reply
                appConnectState = value(p);
                break;
            case 41002: // TF capacity
                c.send(41003, capacity());
                break;
            case 41102: // states
                c.send(41103, UNIOCtrlDefs.AW_cdr_states.combindContent(config.record_switch, config.mute, haveObd,
                        haveBackCamera, battery, charging, tfState, validDataIndex));
                break;
            case UNIOCtrlDefs.IOTYPE_GET_FILE_LIST_REQ:
                c.send(UNIOCtrlDefs.IOTYPE_GET_FILE_LIST_RESP, (tfState == 1 ? media.fileList() : "").getBytes(UTF8));
                break;
            case 41118: // the track file, in 41119 packets
                DashcamTrack.send(c);
                break;
            case 41077: // OBD check start (1) / stop (0)
                DashcamObd.check(c, value(p));
                break;
            case 41004: // delete a file
                c.send(41005, resp(media.delete(new UNIOCtrlDefs.AW_cdr_handle_file(p).path) ? 0 : -1));
                break;
            case 41180: // lock "value,path"
                String[] lock = new String(p, UTF8).trim().split(",", 2);
                c.send(41181, resp(lock.length == 2 && media.setLocked(lock[1], "1".equals(lock[0])) ? 0 : -1));
                break;
            case 41056: // capture a short clip: reply, then "front;back;thumb"
                c.send(41057, resp(0));
                String clips = media.capture(haveBackCamera > 0);
                c.send(41058, clips.getBytes(UTF8));
                c.send(45062, clips.substring(clips.lastIndexOf(';') + 1).getBytes(UTF8)); // newest thumbnail
                break;
            case 41074: // OBD readings pushed (41076) while on; 3 runs a 0-100 km/h test
                if (value(p) == 3) {
                    accelerateRun = DashcamAccelerate.start(this, c);
                    break;
                }
                if (value(p) == 0 && accelerateRun != null) {
                    accelerateRun.interrupt();
                    accelerateRun = null;
                }
                obdPush = value(p) == 1;
                if (obdPush) {
                    startObdPush(c);
                }
                break;
            case 41122: // current trip: "id,name" ("NULL": none)
                c.send(41123, (tripId + "," + tripName).getBytes(UTF8));
                break;
            case 41018: // record on/off
                config.record_switch = value(p);
                c.send(41019, resp(0));
                c.send(config.record_switch == 1 ? 41065 : 41066, null);
                break;
            case 41014: // front/back camera
                c.send(41015, resp(haveBackCamera > 0 ? 0 : -1));
                break;
            case 40991: // format the card
                media.format();
                c.send(40992, resp(0));
                break;
            case 41144: // clock, config version >= 3
            case 40977: // clock, older configs
                c.send(type + 1, resp(0));
                break;
            case 41067: // LAN upgrade: fetch the package from the phone's host and port
                receiveOta(c, new UNIOCtrlDefs.AW_cdr_ota_adress(p));
                break;
            case 45064: // SDV photo, then its thumbnail path
                c.send(45062, media.takePhoto().getBytes(UTF8));
                break;
            case 45065: // SDV record start / stop
            case 45066:
                config.record_switch = type == 45065 ? 1 : 0;
                c.send(41097, UNIOCtrlDefs.AW_cdr_state_notify.combindContent(1, config.record_switch));
                if (config.record_switch == 1) {
                    startRecordClock(c);
                }
                break;
            default:
                String field = SET_FIELDS.get(type);
                if (field != null) {
                    config.set(field, value(p));
                    c.send(type + 1, resp(0));
                }
                break;
        }
    }

    private void connect(Client c, UNIOCtrlDefs.AW_connect_req req) throws IOException {
        int result = connectResult;
        if (result == UNIOCtrlDefs.IOTYPE_CONNECT_SUCCESS && !uid.equals(req.uid)) {
            result = UNIOCtrlDefs.IOTYPE_CONNECT_FAIL;
        }
        if (result == UNIOCtrlDefs.IOTYPE_CONNECT_SUCCESS) {
            for (Client other : clients) {
                if (other != c && other.sid > 0) {
                    result = UNIOCtrlDefs.IOTYPE_CONNECT_BUSY;
                }
            }
        }
        if (result == UNIOCtrlDefs.IOTYPE_CONNECT_SUCCESS) {
            synchronized (this) {
                c.sid = nextSid++;
            }
        }
        c.send(result, null);
    }

    /** MB: total, remain, and the SOS/wonderful folders rounded up. */
    byte[] capacity() {
        // The total is a fixed 30000 MB when the card state is 1 and 0 otherwise, not a real
        // card's size. Used space is the card folder's file sizes, rounded up to whole MB.
        int total = tfState == 1 ? 30000 : 0;
        int used = DashcamMedia.toMb(media.usedBytes());
        return UNIOCtrlDefs.AW_cdr_tf_capacity.combindContent(Math.max(0, total - used), total,
                DashcamMedia.toMb(media.folderBytes(DashcamMedia.WONDERFUL)),
                DashcamMedia.toMb(media.folderBytes(DashcamMedia.SOS)), tfState);
    }

    static byte[] resp(int value) {
        return Packet.intToByteArray_Little(value);
    }

    static int value(byte[] p) {
        return Packet.byteArrayToInt_Little(p, 0);
    }

    /** Connects to the phone's host and port it was given and reads the package to its end. */
    private void receiveOta(final Client c, final UNIOCtrlDefs.AW_cdr_ota_adress address) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int port = Integer.parseInt(address.port.trim());
                Socket socket = null;
                // The phone may open its port just after it sends the address: tried for a second.
                for (int tries = 0; socket == null; tries++) {
                    try {
                        // Only this machine is reached: a phone address off loopback is taken as the peer's.
                        InetAddress host = InetAddress.getByName(address.host.trim());
                        socket = new Socket(host.isLoopbackAddress() ? host : c.socket.getInetAddress(), port);
                    } catch (IOException e) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException stop) {
                            return;
                        }
                        if (tries == 50) {
                            return;
                        }
                    }
                }
                try {
                    ByteArrayOutputStream image = new ByteArrayOutputStream();
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        image.write(buffer, 0, n);
                    }
                    socket.close();
                    // The received package is only kept in otaImage. Nothing is verified or
                    // installed, unlike a device that applies its firmware.
                    otaImage = image.toByteArray();
                } catch (IOException ignored) {
                }
            }
        }, "dashcam-ota");
        t.setDaemon(true);
        t.start();
    }

    /** One app connection. */
    public class Client {
        private final Socket socket;
        private final OutputStream out;
        volatile int sid;
        private volatile Thread stream;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void serve() {
            byte[] header = new byte[UNIOCtrlDefs.FRAME_HEADER_SIZE];
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    in.readFully(header);
                    int len = Packet.byteArrayToInt_Little(header, 8);
                    byte[] payload = new byte[len];
                    in.readFully(payload);
                    handle(this, Packet.byteArrayToInt_Little(header, 0), payload);
                }
            } catch (IOException e) {
                close();
            }
        }

        public synchronized void send(int type, byte[] payload) throws IOException {
            int len = payload == null ? 0 : payload.length;
            byte[] header = new byte[UNIOCtrlDefs.FRAME_HEADER_SIZE];
            Packet.intToByteArray_Little(type, header, 0);
            Packet.intToByteArray_Little(sid, header, 4);
            Packet.intToByteArray_Little(len, header, 8);
            out.write(header);
            if (len > 0) {
                out.write(payload);
            }
            out.flush();
        }

        void startStream(final DashcamMedia m) {
            if (stream != null) {
                return;
            }
            stream = new Thread(new Runnable() {
                @Override
                public void run() {
                    int i = 0;
                    try {
                        while (stream == Thread.currentThread()) {
                            send(UNIOCtrlDefs.IOTYPE_VIDEO_FRAME, m.previewFrame(i++));
                            Thread.sleep(100);
                        }
                    } catch (IOException | InterruptedException ignored) {
                    }
                }
            }, "dashcam-stream");
            stream.setDaemon(true);
            stream.start();
        }

        void stopStream(boolean reply) throws IOException {
            stream = null;
            if (reply) {
                send(UNIOCtrlDefs.IOTYPE_VIDEO_END, null);
            }
        }

        void close() {
            stream = null;
            sid = 0;
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
