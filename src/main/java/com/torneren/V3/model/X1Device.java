/*
 * Holds everything the app knows about the connected dashcam in one Serializable bean: how to
 * reach it, its settings, what it supports and its live states. Every field is plain storage
 * behind a getter and a setter, with no checks or conversions, so any value is kept exactly as
 * set. Numbers start at 0 and strings at null until something sets them.
 */
package com.torneren.V3.model;

import java.io.Serializable;

/**
 * The connected dashcam as the app knows it: link data (name, uid, ip = host[:port] of its HTTP
 * server, password, sid), its config (CCGlobal.saveConfig), states (saveCDRStates) and TF card
 * capacity in MB (saveTFCardStates). gps_tips_mode below 0 means unset.
 */
public class X1Device implements Serializable {
    /**
     * Fixed at 1, so a serialized device stays readable after compatible changes such as an added
     * field.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Every setting is a plain int, and ints start at 0, so a 0 cannot be told apart from a value
     * that was never set.
     */
    private int record_quality;
    private int record_duration;
    private int photo_quality;
    private int white_balance;
    private int exposure;
    private int boot_record;
    private int dev_type;
    private int language;
    private int watermark;
    private int record_switch;
    private int record_sound;
    private int smart_detect;
    private int impact_sensitivity;
    private int frontcar_crash_sensitivity;
    private int shotRecord;
    private int shutdown_mode;
    private int debug_mode;
    private int sound_vol;
    private int wakeup_val;
    /**
     * The support_* and have_* values are stored as ints, as received; any test of them is left to
     * callers.
     */
    private int support_obd;
    private int support_backcamera;
    private int support_adas;
    private int only_gsensor_startup;
    private int support_battery;
    private int support_gps;
    private int support_edog;
    private int support_gui;
    private int config_version;
    private int adas_fcw_switch;
    private int adas_fcw_sensitivity;
    private int adas_fcw_speed;
    private int adas_ldw_switch;
    private int adas_ldw_sensitivity;
    private int adas_tips_mode;
    private int gps_data_version;
    /**
     * The only field that starts at -1 instead of 0, so callers can tell whether the mode was ever
     * set.
     */
    private int gps_tips_mode = -1;
    private int startup_voice;
    private int net_preview_quality;
    private int record_delayp;
    private int photo_timetakephotos;
    private int photo_automatictakephotos;
    private int image_rotation;
    private int led_freq;
    private int led_on_off;
    private int screen_sleep;
    private int auto_shutdown;
    private int measure_unit;
    /**
     * Each *_bitmap value is kept as a single int, as received; nothing here splits it into parts.
     */
    private int record_quality_bitmap;
    private int lang_bitmap;
    private int voice_lang_bitmap;
    private int voice_lang;
    private int take_photo_mode;
    private int slow_record_mode;
    private int motion_take_photo_mode;
    private int wifi_connect_mode;
    private int support_wifi;
    private int support_mobile;
    private int support_wifi_connect;
    private int obd_low_voltage;
    private int obd_winter_low_voltage;
    private int wifi_type;
    private int wifi_channel;
    private int support_low_voltage;
    private int net_preview_bitrate;
    private int net_preview_frame;
    private int park_timelapse;
    private int battery_power_time;
    private int have_obd;
    private int have_backcamera;
    private int battery_percent;
    private int batter_charging;
    private int tfcard_state;
    private int curRecordTime;
    private int sid;
    /**
     * Sizes are longs, so values above 2,147,483,647 still fit.
     */
    private long remain;
    private long total;
    private long wonSize;
    private long warnSize;
    /**
     * All text fields start at null. A device built with the one-argument constructor has only its
     * name set.
     */
    private String name;
    private String uid;
    private String ip;
    /**
     * password, wifiPsd and wifi_ap_passwd are ordinary fields, not transient, so they go into the
     * serialized form like every other field.
     */
    private String password;
    private String firmware_version;
    private String buildTime;
    private String manufacturer;
    private String otaVersion;
    private String wifiPsd;
    private String product_sn;
    private String product_vsn;
    private String product_wifimac;
    private String product_cpuid;
    private String obd_version;
    private String wifi_ap_ssid;
    private String wifi_ap_passwd;
    private String impact_value;
    private String wifi_ssid;

    /**
     * Leaves every field at its default: 0, null, and -1 for gps_tips_mode.
     */
    public X1Device() {
    }

    /**
     * Sets only the name; everything else keeps its default until a setter runs.
     */
    public X1Device(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Returned as stored, so a caller building a URL must handle both the host-only form and the
     * host:port form.
     */
    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirmware_version() {
        return firmware_version;
    }

    public void setFirmware_version(String firmware_version) {
        this.firmware_version = firmware_version;
    }

    public String getBuildTime() {
        return buildTime;
    }

    public void setBuildTime(String buildTime) {
        this.buildTime = buildTime;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getOtaVersion() {
        return otaVersion;
    }

    public void setOtaVersion(String otaVersion) {
        this.otaVersion = otaVersion;
    }

    public String getWifiPsd() {
        return wifiPsd;
    }

    public void setWifiPsd(String wifiPsd) {
        this.wifiPsd = wifiPsd;
    }

    public String getProduct_sn() {
        return product_sn;
    }

    public void setProduct_sn(String product_sn) {
        this.product_sn = product_sn;
    }

    public String getProduct_vsn() {
        return product_vsn;
    }

    public void setProduct_vsn(String product_vsn) {
        this.product_vsn = product_vsn;
    }

    public String getProduct_wifimac() {
        return product_wifimac;
    }

    public void setProduct_wifimac(String product_wifimac) {
        this.product_wifimac = product_wifimac;
    }

    public String getProduct_cpuid() {
        return product_cpuid;
    }

    public void setProduct_cpuid(String product_cpuid) {
        this.product_cpuid = product_cpuid;
    }

    public String getObd_version() {
        return obd_version;
    }

    public void setObd_version(String obd_version) {
        this.obd_version = obd_version;
    }

    public String getWifi_ap_ssid() {
        return wifi_ap_ssid;
    }

    public void setWifi_ap_ssid(String wifi_ap_ssid) {
        this.wifi_ap_ssid = wifi_ap_ssid;
    }

    public String getWifi_ap_passwd() {
        return wifi_ap_passwd;
    }

    public void setWifi_ap_passwd(String wifi_ap_passwd) {
        this.wifi_ap_passwd = wifi_ap_passwd;
    }

    public String getImpact_value() {
        return impact_value;
    }

    public void setImpact_value(String impact_value) {
        this.impact_value = impact_value;
    }

    public String getWifi_ssid() {
        return wifi_ssid;
    }

    public void setWifi_ssid(String wifi_ssid) {
        this.wifi_ssid = wifi_ssid;
    }

    public int getRecord_quality() {
        return record_quality;
    }

    public void setRecord_quality(int record_quality) {
        this.record_quality = record_quality;
    }

    public int getRecord_duration() {
        return record_duration;
    }

    public void setRecord_duration(int record_duration) {
        this.record_duration = record_duration;
    }

    public int getPhoto_quality() {
        return photo_quality;
    }

    public void setPhoto_quality(int photo_quality) {
        this.photo_quality = photo_quality;
    }

    public int getWhite_balance() {
        return white_balance;
    }

    public void setWhite_balance(int white_balance) {
        this.white_balance = white_balance;
    }

    public int getExposure() {
        return exposure;
    }

    public void setExposure(int exposure) {
        this.exposure = exposure;
    }

    public int getBoot_record() {
        return boot_record;
    }

    public void setBoot_record(int boot_record) {
        this.boot_record = boot_record;
    }

    public int getDev_type() {
        return dev_type;
    }

    public void setDev_type(int dev_type) {
        this.dev_type = dev_type;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public int getWatermark() {
        return watermark;
    }

    public void setWatermark(int watermark) {
        this.watermark = watermark;
    }

    public int getRecord_switch() {
        return record_switch;
    }

    public void setRecord_switch(int record_switch) {
        this.record_switch = record_switch;
    }

    public int getRecord_sound() {
        return record_sound;
    }

    public void setRecord_sound(int record_sound) {
        this.record_sound = record_sound;
    }

    public int getSmart_detect() {
        return smart_detect;
    }

    public void setSmart_detect(int smart_detect) {
        this.smart_detect = smart_detect;
    }

    public int getImpact_sensitivity() {
        return impact_sensitivity;
    }

    public void setImpact_sensitivity(int impact_sensitivity) {
        this.impact_sensitivity = impact_sensitivity;
    }

    public int getFrontcar_crash_sensitivity() {
        return frontcar_crash_sensitivity;
    }

    public void setFrontcar_crash_sensitivity(int frontcar_crash_sensitivity) {
        this.frontcar_crash_sensitivity = frontcar_crash_sensitivity;
    }

    public int getShotRecord() {
        return shotRecord;
    }

    public void setShotRecord(int shotRecord) {
        this.shotRecord = shotRecord;
    }

    public int getShutdown_mode() {
        return shutdown_mode;
    }

    public void setShutdown_mode(int shutdown_mode) {
        this.shutdown_mode = shutdown_mode;
    }

    public int getDebug_mode() {
        return debug_mode;
    }

    public void setDebug_mode(int debug_mode) {
        this.debug_mode = debug_mode;
    }

    public int getSound_vol() {
        return sound_vol;
    }

    public void setSound_vol(int sound_vol) {
        this.sound_vol = sound_vol;
    }

    public int getWakeup_val() {
        return wakeup_val;
    }

    public void setWakeup_val(int wakeup_val) {
        this.wakeup_val = wakeup_val;
    }

    public int getSupport_obd() {
        return support_obd;
    }

    public void setSupport_obd(int support_obd) {
        this.support_obd = support_obd;
    }

    public int getSupport_backcamera() {
        return support_backcamera;
    }

    public void setSupport_backcamera(int support_backcamera) {
        this.support_backcamera = support_backcamera;
    }

    public int getSupport_adas() {
        return support_adas;
    }

    public void setSupport_adas(int support_adas) {
        this.support_adas = support_adas;
    }

    public int getOnly_gsensor_startup() {
        return only_gsensor_startup;
    }

    public void setOnly_gsensor_startup(int only_gsensor_startup) {
        this.only_gsensor_startup = only_gsensor_startup;
    }

    public int getSupport_battery() {
        return support_battery;
    }

    public void setSupport_battery(int support_battery) {
        this.support_battery = support_battery;
    }

    public int getSupport_gps() {
        return support_gps;
    }

    public void setSupport_gps(int support_gps) {
        this.support_gps = support_gps;
    }

    public int getSupport_edog() {
        return support_edog;
    }

    public void setSupport_edog(int support_edog) {
        this.support_edog = support_edog;
    }

    public int getSupport_gui() {
        return support_gui;
    }

    public void setSupport_gui(int support_gui) {
        this.support_gui = support_gui;
    }

    public int getConfig_version() {
        return config_version;
    }

    public void setConfig_version(int config_version) {
        this.config_version = config_version;
    }

    public int getAdas_fcw_switch() {
        return adas_fcw_switch;
    }

    public void setAdas_fcw_switch(int adas_fcw_switch) {
        this.adas_fcw_switch = adas_fcw_switch;
    }

    public int getAdas_fcw_sensitivity() {
        return adas_fcw_sensitivity;
    }

    public void setAdas_fcw_sensitivity(int adas_fcw_sensitivity) {
        this.adas_fcw_sensitivity = adas_fcw_sensitivity;
    }

    public int getAdas_fcw_speed() {
        return adas_fcw_speed;
    }

    public void setAdas_fcw_speed(int adas_fcw_speed) {
        this.adas_fcw_speed = adas_fcw_speed;
    }

    public int getAdas_ldw_switch() {
        return adas_ldw_switch;
    }

    public void setAdas_ldw_switch(int adas_ldw_switch) {
        this.adas_ldw_switch = adas_ldw_switch;
    }

    public int getAdas_ldw_sensitivity() {
        return adas_ldw_sensitivity;
    }

    public void setAdas_ldw_sensitivity(int adas_ldw_sensitivity) {
        this.adas_ldw_sensitivity = adas_ldw_sensitivity;
    }

    public int getAdas_tips_mode() {
        return adas_tips_mode;
    }

    public void setAdas_tips_mode(int adas_tips_mode) {
        this.adas_tips_mode = adas_tips_mode;
    }

    public int getGps_data_version() {
        return gps_data_version;
    }

    public void setGps_data_version(int gps_data_version) {
        this.gps_data_version = gps_data_version;
    }

    public int getGps_tips_mode() {
        return gps_tips_mode;
    }

    /**
     * Setting -1 again marks the mode as unset.
     */
    public void setGps_tips_mode(int gps_tips_mode) {
        this.gps_tips_mode = gps_tips_mode;
    }

    public int getStartup_voice() {
        return startup_voice;
    }

    public void setStartup_voice(int startup_voice) {
        this.startup_voice = startup_voice;
    }

    public int getNet_preview_quality() {
        return net_preview_quality;
    }

    public void setNet_preview_quality(int net_preview_quality) {
        this.net_preview_quality = net_preview_quality;
    }

    public int getRecord_delayp() {
        return record_delayp;
    }

    public void setRecord_delayp(int record_delayp) {
        this.record_delayp = record_delayp;
    }

    public int getPhoto_timetakephotos() {
        return photo_timetakephotos;
    }

    public void setPhoto_timetakephotos(int photo_timetakephotos) {
        this.photo_timetakephotos = photo_timetakephotos;
    }

    public int getPhoto_automatictakephotos() {
        return photo_automatictakephotos;
    }

    public void setPhoto_automatictakephotos(int photo_automatictakephotos) {
        this.photo_automatictakephotos = photo_automatictakephotos;
    }

    public int getImage_rotation() {
        return image_rotation;
    }

    public void setImage_rotation(int image_rotation) {
        this.image_rotation = image_rotation;
    }

    public int getLed_freq() {
        return led_freq;
    }

    public void setLed_freq(int led_freq) {
        this.led_freq = led_freq;
    }

    public int getLed_on_off() {
        return led_on_off;
    }

    public void setLed_on_off(int led_on_off) {
        this.led_on_off = led_on_off;
    }

    public int getScreen_sleep() {
        return screen_sleep;
    }

    public void setScreen_sleep(int screen_sleep) {
        this.screen_sleep = screen_sleep;
    }

    public int getAuto_shutdown() {
        return auto_shutdown;
    }

    public void setAuto_shutdown(int auto_shutdown) {
        this.auto_shutdown = auto_shutdown;
    }

    public int getMeasure_unit() {
        return measure_unit;
    }

    public void setMeasure_unit(int measure_unit) {
        this.measure_unit = measure_unit;
    }

    public int getRecord_quality_bitmap() {
        return record_quality_bitmap;
    }

    public void setRecord_quality_bitmap(int record_quality_bitmap) {
        this.record_quality_bitmap = record_quality_bitmap;
    }

    public int getLang_bitmap() {
        return lang_bitmap;
    }

    public void setLang_bitmap(int lang_bitmap) {
        this.lang_bitmap = lang_bitmap;
    }

    public int getVoice_lang_bitmap() {
        return voice_lang_bitmap;
    }

    public void setVoice_lang_bitmap(int voice_lang_bitmap) {
        this.voice_lang_bitmap = voice_lang_bitmap;
    }

    public int getVoice_lang() {
        return voice_lang;
    }

    public void setVoice_lang(int voice_lang) {
        this.voice_lang = voice_lang;
    }

    public int getTake_photo_mode() {
        return take_photo_mode;
    }

    public void setTake_photo_mode(int take_photo_mode) {
        this.take_photo_mode = take_photo_mode;
    }

    public int getSlow_record_mode() {
        return slow_record_mode;
    }

    public void setSlow_record_mode(int slow_record_mode) {
        this.slow_record_mode = slow_record_mode;
    }

    public int getMotion_take_photo_mode() {
        return motion_take_photo_mode;
    }

    public void setMotion_take_photo_mode(int motion_take_photo_mode) {
        this.motion_take_photo_mode = motion_take_photo_mode;
    }

    public int getWifi_connect_mode() {
        return wifi_connect_mode;
    }

    public void setWifi_connect_mode(int wifi_connect_mode) {
        this.wifi_connect_mode = wifi_connect_mode;
    }

    public int getSupport_wifi() {
        return support_wifi;
    }

    public void setSupport_wifi(int support_wifi) {
        this.support_wifi = support_wifi;
    }

    public int getSupport_mobile() {
        return support_mobile;
    }

    public void setSupport_mobile(int support_mobile) {
        this.support_mobile = support_mobile;
    }

    public int getSupport_wifi_connect() {
        return support_wifi_connect;
    }

    public void setSupport_wifi_connect(int support_wifi_connect) {
        this.support_wifi_connect = support_wifi_connect;
    }

    public int getObd_low_voltage() {
        return obd_low_voltage;
    }

    public void setObd_low_voltage(int obd_low_voltage) {
        this.obd_low_voltage = obd_low_voltage;
    }

    public int getObd_winter_low_voltage() {
        return obd_winter_low_voltage;
    }

    public void setObd_winter_low_voltage(int obd_winter_low_voltage) {
        this.obd_winter_low_voltage = obd_winter_low_voltage;
    }

    public int getWifi_type() {
        return wifi_type;
    }

    public void setWifi_type(int wifi_type) {
        this.wifi_type = wifi_type;
    }

    public int getWifi_channel() {
        return wifi_channel;
    }

    public void setWifi_channel(int wifi_channel) {
        this.wifi_channel = wifi_channel;
    }

    public int getSupport_low_voltage() {
        return support_low_voltage;
    }

    public void setSupport_low_voltage(int support_low_voltage) {
        this.support_low_voltage = support_low_voltage;
    }

    public int getNet_preview_bitrate() {
        return net_preview_bitrate;
    }

    public void setNet_preview_bitrate(int net_preview_bitrate) {
        this.net_preview_bitrate = net_preview_bitrate;
    }

    public int getNet_preview_frame() {
        return net_preview_frame;
    }

    public void setNet_preview_frame(int net_preview_frame) {
        this.net_preview_frame = net_preview_frame;
    }

    public int getPark_timelapse() {
        return park_timelapse;
    }

    public void setPark_timelapse(int park_timelapse) {
        this.park_timelapse = park_timelapse;
    }

    public int getBattery_power_time() {
        return battery_power_time;
    }

    public void setBattery_power_time(int battery_power_time) {
        this.battery_power_time = battery_power_time;
    }

    public int getHave_obd() {
        return have_obd;
    }

    public void setHave_obd(int have_obd) {
        this.have_obd = have_obd;
    }

    public int getHave_backcamera() {
        return have_backcamera;
    }

    public void setHave_backcamera(int have_backcamera) {
        this.have_backcamera = have_backcamera;
    }

    public int getBattery_percent() {
        return battery_percent;
    }

    public void setBattery_percent(int battery_percent) {
        this.battery_percent = battery_percent;
    }

    public int getBatter_charging() {
        return batter_charging;
    }

    public void setBatter_charging(int batter_charging) {
        this.batter_charging = batter_charging;
    }

    public int getTfcard_state() {
        return tfcard_state;
    }

    public void setTfcard_state(int tfcard_state) {
        this.tfcard_state = tfcard_state;
    }

    public int getCurRecordTime() {
        return curRecordTime;
    }

    public void setCurRecordTime(int curRecordTime) {
        this.curRecordTime = curRecordTime;
    }

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public long getRemain() {
        return remain;
    }

    public void setRemain(long remain) {
        this.remain = remain;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getWonSize() {
        return wonSize;
    }

    public void setWonSize(long wonSize) {
        this.wonSize = wonSize;
    }

    public long getWarnSize() {
        return warnSize;
    }

    public void setWarnSize(long warnSize) {
        this.warnSize = warnSize;
    }
}
