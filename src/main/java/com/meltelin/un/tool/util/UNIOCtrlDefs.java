package com.meltelin.un.tool.util;

import java.lang.reflect.Field;
import java.nio.charset.Charset;

/**
 * The device protocol: link frame types and the IOCtrl payload structs. Every struct is a fixed
 * little-endian layout in its field order: int fields are int32, text fields are NUL-padded
 * UTF-8 byte arrays of a fixed length. Plain Java (no Android), so the dashcam stand-in reuses it.
 */
public class UNIOCtrlDefs {

    /** Frame header: type, sid, payload length, each a little-endian int32. */
    public static final int FRAME_HEADER_SIZE = 12;

    // Link frames app -> device (made by UNTool).
    public static final int IOTYPE_LAN_SEARCH_REQ = 0x3021;      // 12321 -> 12322 LanSearchInfo
    public static final int IOTYPE_CONNECT_REQ = 0x3000;         // 12288 -> 12289..12293
    public static final int IOTYPE_DISCONNECT_REQ = 0x3010;      // 12304
    public static final int IOTYPE_START_VIDEO_REQ = 0x01FF;     // 511 -> video frames
    public static final int IOTYPE_STOP_VIDEO_REQ = 0x02FF;      // 767 -> IOTYPE_VIDEO_END
    public static final int IOTYPE_VIDEO_ROTATION_REQ = 0x0301;  // 769, AW_cdr_set_cmd(0|4)
    // Link frames device -> app.
    public static final int IOTYPE_VIDEO_FRAME = 0x4001;         // 16385, payload: one JPEG
    public static final int IOTYPE_VIDEO_END = 0x4002;           // 16386, stream stopped
    // Events delivered through the callback listener.
    public static final int IOTYPE_OFF_LINE = 842;
    public static final int IOTYPE_CONNECT_SUCCESS = 12289;
    public static final int IOTYPE_CONNECT_FAIL = 12290;
    public static final int IOTYPE_CONNECT_BUSY = 12291;
    public static final int IOTYPE_LAN_SEARCH_RESP = 12322;
    // File list (used by the media code): request AW_cdr_set_cmd(0), reply UTF-8 text read by
    // X1File.parseFileList.
    public static final int IOTYPE_GET_FILE_LIST_REQ = 41006;
    public static final int IOTYPE_GET_FILE_LIST_RESP = 41007;

    static final Charset UTF8 = Charset.forName("UTF-8");

    static int readInt(byte[] data, int offset) {
        return Packet.byteArrayToInt_Little(data, offset);
    }

    static byte[] readBytes(byte[] data, int offset, int len) {
        byte[] out = new byte[len];
        if (data != null && offset < data.length) {
            System.arraycopy(data, offset, out, 0, Math.min(len, data.length - offset));
        }
        return out;
    }

    /** text as NUL-padded UTF-8 of exactly len bytes (cut if longer). */
    static byte[] textBytes(String text, int len) {
        return readBytes(text == null ? new byte[0] : text.getBytes(UTF8), 0, len);
    }

    /** A plain command with one value; replies are usually the request type + 1. */
    public static class AW_cdr_set_cmd {
        public static byte[] combindContent(long value) {
            return Packet.intToByteArray_Little((int) value);
        }

        public static int getTotalSize() {
            return 4;
        }
    }

    /** The usual reply of a command: one value (0 = success for set commands). */
    public static class AW_cdr_cmd_resp {
        public int value;

        public AW_cdr_cmd_resp(byte[] data) {
            value = (data == null || data.length < 4) ? -1 : readInt(data, 0);
        }

        public static byte[] combindContent(int value) {
            return Packet.intToByteArray_Little(value);
        }
    }

    /** TF card capacity (41003); sizes in MB, state as in AW_cdr_states. */
    public static class AW_cdr_tf_capacity {
        public int remain;
        public int total;
        public int wonderful_size;
        public int sos_size;
        public int state;

        public AW_cdr_tf_capacity(byte[] data) {
            remain = readInt(data, 0);
            total = readInt(data, 4);
            wonderful_size = readInt(data, 8);
            sos_size = readInt(data, 12);
            state = readInt(data, 16);
        }

        public static byte[] combindContent(int remain, int total, int wonderful, int sos, int state) {
            return ints(remain, total, wonderful, sos, state);
        }
    }

    /** Device states (41103). tfcard_state: 0 none, 1 normal, 2 abnormal. */
    public static class AW_cdr_states {
        public int record;
        public int mute;
        public int obd;
        public int backcamera;
        public int battery;
        public int battery_changing;
        public int tfcard_state;
        public int valid_data_index;

        public AW_cdr_states(byte[] data) {
            record = readInt(data, 0);
            mute = readInt(data, 4);
            obd = readInt(data, 8);
            backcamera = readInt(data, 12);
            battery = readInt(data, 16);
            battery_changing = readInt(data, 20);
            tfcard_state = readInt(data, 24);
            valid_data_index = readInt(data, 28);
        }

        public static byte[] combindContent(int record, int mute, int obd, int backcamera, int battery,
                                            int batteryCharging, int tfcardState, int validDataIndex) {
            return ints(record, mute, obd, backcamera, battery, batteryCharging, tfcardState, validDataIndex);
        }
    }

    /** A state change notice (41097): enumType 1 record, 2 mute, 3 obd, 4 back camera, 5 battery,
     *  6 trip changed, 8 charging, 9 record seconds. */
    public static class AW_cdr_state_notify {
        public int enumType;
        public int value;

        public AW_cdr_state_notify(byte[] data) {
            enumType = readInt(data, 0);
            value = readInt(data, 4);
        }

        public static byte[] combindContent(int enumType, int value) {
            return ints(enumType, value);
        }
    }

    /** Clock set, config version >= 3 (41144): epoch seconds (int64) and zone offset seconds. */
    public static class AW_cdr_set_net_time {
        public static byte[] combindContent(long time, int offset) {
            return ints((int) time, (int) (time >>> 32), offset);
        }

        public static int getTotalSize() {
            return 12;
        }
    }

    /** Clock set, older configs (40977): local wall-clock fields. */
    public static class AW_cdr_set_time {
        public static byte[] combindContent(int year, int month, int day, int hour, int minute, int second) {
            return ints(year, month, day, hour, minute, second);
        }

        public static int getTotalSize() {
            return 24;
        }
    }

    /** A device file path (delete 41004 and other file commands). */
    public static class AW_cdr_handle_file {
        public static final int PATH_SIZE = 256;
        public String path;

        public AW_cdr_handle_file(byte[] data) {
            path = text(data, 0, PATH_SIZE);
        }

        public static byte[] combindContent(byte[] path) {
            return readBytes(path, 0, PATH_SIZE);
        }

        public static int getTotalSize() {
            return PATH_SIZE;
        }
    }

    /** Where the device fetches an OTA package (41067): phone host, port and the package MD5. */
    public static class AW_cdr_ota_adress {
        public static final int HOST_SIZE = 32;
        public static final int PORT_SIZE = 8;
        public static final int VER_SIZE = 64;
        public String host;
        public String port;
        public String verInfo;

        public AW_cdr_ota_adress(byte[] data) {
            host = text(data, 0, HOST_SIZE);
            port = text(data, HOST_SIZE, PORT_SIZE);
            verInfo = text(data, HOST_SIZE + PORT_SIZE, VER_SIZE);
        }

        public static byte[] combindContent(String host, String port, String verInfo) {
            byte[] out = new byte[getTotalSize()];
            System.arraycopy(textBytes(host, HOST_SIZE), 0, out, 0, HOST_SIZE);
            System.arraycopy(textBytes(port, PORT_SIZE), 0, out, HOST_SIZE, PORT_SIZE);
            System.arraycopy(textBytes(verInfo, VER_SIZE), 0, out, HOST_SIZE + PORT_SIZE, VER_SIZE);
            return out;
        }

        public static int getTotalSize() {
            return HOST_SIZE + PORT_SIZE + VER_SIZE;
        }
    }

    /** One piece of a file sent in parts (route track 41119): offset, length, total, then data. */
    public static class Aw_mutil_packet {
        public int offset;
        public int length;
        public int total;
        public byte[] data;

        public Aw_mutil_packet(byte[] raw) {
            offset = readInt(raw, 0);
            length = readInt(raw, 4);
            total = readInt(raw, 8);
            data = readBytes(raw, 12, Math.max(0, length));
        }

        public static byte[] combindContent(int offset, int total, byte[] part) {
            byte[] out = new byte[12 + part.length];
            System.arraycopy(ints(offset, part.length, total), 0, out, 0, 12);
            System.arraycopy(part, 0, out, 12, part.length);
            return out;
        }
    }

    /** The search reply (12322): the device uid and its "ip" (host[:port] of its HTTP server). */
    public static class LanSearchInfo {
        public static final int UID_SIZE = 32;
        public static final int IP_SIZE = 32;
        public byte[] UID;
        public byte[] IP;

        public LanSearchInfo(byte[] data, int offset) {
            UID = readBytes(data, offset, UID_SIZE);
            IP = readBytes(data, offset + UID_SIZE, IP_SIZE);
        }

        public static byte[] combindContent(String uid, String ip) {
            byte[] out = new byte[getTotalSize()];
            System.arraycopy(textBytes(uid, UID_SIZE), 0, out, 0, UID_SIZE);
            System.arraycopy(textBytes(ip, IP_SIZE), 0, out, UID_SIZE, IP_SIZE);
            return out;
        }

        public static int getTotalSize() {
            return UID_SIZE + IP_SIZE;
        }
    }

    /** The connect request: uid and password. */
    public static class AW_connect_req {
        public static final int SIZE = 32;
        public String uid;
        public String password;

        public AW_connect_req(byte[] data) {
            uid = text(data, 0, SIZE);
            password = text(data, SIZE, SIZE);
        }

        public static byte[] combindContent(String uid, String password) {
            byte[] out = new byte[SIZE * 2];
            System.arraycopy(textBytes(uid, SIZE), 0, out, 0, SIZE);
            System.arraycopy(textBytes(password, SIZE), 0, out, SIZE, SIZE);
            return out;
        }
    }

    /**
     * The full device config (reply 41013 to 41012): the int fields in INT_FIELDS order, then the
     * text fields in TEXT_FIELDS order, TEXT_SIZE bytes each.
     */
    public static class AW_cdr_net_config_cdr {
        public static final String[] INT_FIELDS = {
                "record_quality", "record_duration", "photo_quality", "white_balance", "exposure",
                "boot_record", "dev_type", "language", "watermark", "record_switch", "mute",
                "smart_detect", "impact_sensitivity", "frontcar_crash_sensitivity", "shotRecord",
                "showDownMode", "debug_mode", "volume", "warkup", "support_obd", "support_backcamera",
                "support_adas", "only_gsensor_startup", "support_battery", "support_gps", "support_edog",
                "support_gui", "config_version", "adas_fcw_switch", "adas_fcw_sensitivity",
                "adas_fcw_speed", "adas_ldw_switch", "adas_ldw_sensitivity", "adas_tips_mode",
                "gps_data_version", "gps_tips_mode", "startup_voice", "net_preview_quality",
                "record_delayp", "photo_timetakephotos", "photo_automatictakephotos", "image_rotation",
                "led_freq", "led_on_off", "screen_sleep", "auto_shutdown", "measure_unit",
                "record_quality_bitmap", "lang_bitmap", "voice_lang_bitmap", "voice_lang",
                "take_photo_mode", "slow_record_mode", "motion_photo_mode", "wifi_connect_mode",
                "support_wifi", "support_mobile_net", "support_wifi_connect", "obd_low_voltage",
                "obd_winter_low_voltage", "wifi_type", "wifi_channel", "support_low_voltage",
                "net_preview_bitrate", "net_preview_frame", "park_time_lapse", "battery_power_time"};
        public static final String[] TEXT_FIELDS = {
                "firmware_version", "buildTime", "manufacturer", "otaVersion", "wifiPsd", "productSN",
                "productMAC", "productCPUID", "product_vsn", "obd_version", "wifi_ap_ssid",
                "wifi_ap_passwd", "impact_value", "wifi_ssid"};
        public static final int TEXT_SIZE = 64;

        public int record_quality, record_duration, photo_quality, white_balance, exposure,
                boot_record, dev_type, language, watermark, record_switch, mute, smart_detect,
                impact_sensitivity, frontcar_crash_sensitivity, shotRecord, showDownMode, debug_mode,
                volume, warkup, support_obd, support_backcamera, support_adas, only_gsensor_startup,
                support_battery, support_gps, support_edog, support_gui, config_version,
                adas_fcw_switch, adas_fcw_sensitivity, adas_fcw_speed, adas_ldw_switch,
                adas_ldw_sensitivity, adas_tips_mode, gps_data_version, gps_tips_mode, startup_voice,
                net_preview_quality, record_delayp, photo_timetakephotos, photo_automatictakephotos,
                image_rotation, led_freq, led_on_off, screen_sleep, auto_shutdown, measure_unit,
                record_quality_bitmap, lang_bitmap, voice_lang_bitmap, voice_lang, take_photo_mode,
                slow_record_mode, motion_photo_mode, wifi_connect_mode, support_wifi,
                support_mobile_net, support_wifi_connect, obd_low_voltage, obd_winter_low_voltage,
                wifi_type, wifi_channel, support_low_voltage, net_preview_bitrate, net_preview_frame,
                park_time_lapse, battery_power_time;
        public byte[] firmware_version, buildTime, manufacturer, otaVersion, wifiPsd, productSN,
                productMAC, productCPUID, product_vsn, obd_version, wifi_ap_ssid, wifi_ap_passwd,
                impact_value, wifi_ssid;

        /** An empty config (all 0, texts empty), to be filled and sent by the device side. */
        public AW_cdr_net_config_cdr() {
            this(null);
        }

        public AW_cdr_net_config_cdr(byte[] data) {
            try {
                int off = 0;
                for (String name : INT_FIELDS) {
                    getClass().getField(name).setInt(this, readInt(data, off));
                    off += 4;
                }
                for (String name : TEXT_FIELDS) {
                    getClass().getField(name).set(this, readBytes(data, off, TEXT_SIZE));
                    off += TEXT_SIZE;
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        public byte[] combindContent() {
            byte[] out = new byte[getTotalSize()];
            try {
                int off = 0;
                for (String name : INT_FIELDS) {
                    Packet.intToByteArray_Little(getClass().getField(name).getInt(this), out, off);
                    off += 4;
                }
                for (String name : TEXT_FIELDS) {
                    byte[] b = (byte[]) getClass().getField(name).get(this);
                    System.arraycopy(readBytes(b, 0, TEXT_SIZE), 0, out, off, TEXT_SIZE);
                    off += TEXT_SIZE;
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return out;
        }

        /** Sets a field by name: int fields take an Integer, text fields a String. */
        public void set(String name, Object value) {
            try {
                Field f = getClass().getField(name);
                if (f.getType() == int.class) {
                    f.setInt(this, ((Number) value).intValue());
                } else {
                    f.set(this, textBytes(String.valueOf(value), TEXT_SIZE));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(name, e);
            }
        }

        public static int getTotalSize() {
            return INT_FIELDS.length * 4 + TEXT_FIELDS.length * TEXT_SIZE;
        }
    }

    static String text(byte[] data, int offset, int len) {
        byte[] b = readBytes(data, offset, len);
        int end = 0;
        while (end < b.length && b[end] != 0) {
            end++;
        }
        return new String(b, 0, end, UTF8);
    }

    static byte[] ints(int... values) {
        byte[] out = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            Packet.intToByteArray_Little(values[i], out, i * 4);
        }
        return out;
    }
}
