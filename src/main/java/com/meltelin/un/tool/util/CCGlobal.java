/*
 * Keeps one connected device's state in static fields, builds the app's storage folder tree, and
 * copies device replies into the shared X1Device model. getAllConfig sends a request of type 41012
 * with no payload; respGetAllConfig_cdr parses a reply's bytes and hands them to saveConfig, which
 * fills device and then calls saveDeviceConfig to pass the values to settings, GPS, folder and
 * update helpers. Outgoing commands all end in sendIOCtrlMsgToDevs, which forwards to the UNTool
 * singleton, while isOffLineMode gates the value-setting senders and most capability queries.
 * initDirs must run before any *_DIR field is read, since those fields stay null until then.
 */
package com.meltelin.un.tool.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.torneren.V3.TornerenApplication;
import com.torneren.V3.R;
import com.torneren.V3.folder.FolderListFragment;
import com.torneren.V3.AppSession;
import com.torneren.V3.GpsUtils;
import com.torneren.V3.model.X1Device;
import com.torneren.V3.more.setting.options.RecordQualityOptions;
import com.torneren.V3.more.update.UpdateManager;
import com.torneren.V3.util.Logger;
import com.torneren.V3.util.text.StringUtils;
import com.torneren.V3.widget.ToastUtils;
import com.meltelin.un.tool.domain.IOCtrlMessage;
import com.meltelin.un.tool.domain.IOCtrlReturnMsg;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * Has only static members, so every caller reads and writes the same device, flags and paths.
 */
public class CCGlobal {
    public static final String TAG = "CCGlobal";
    /**
     * Null until saveConfig creates it. checkDevStorageEnough, getDeviceSNCode,
     * isSupportLowVoltage, isSupportAdas and isSupportConfigV6 dereference it without a null
     * check, so a config must have been saved before they are called.
     */
    public static X1Device device = null;

    /**
     * Starts true. While it is true, sendConnectState and the (int, long) sender send nothing,
     * isDeviceConnect is false, and every query built on it returns false or an empty host.
     */
    public static boolean isOffLineMode = true;
    public static boolean isViewDevice = false;
    /**
     * Session id put into every outgoing IOCtrlMessage; it is 0 until something assigns it.
     */
    public static int deviceSid;    

    public static final String DEFAULT_WIFI_PWD = "12345678";

    /**
     * Each of these paths is null until initDirs assigns it.
     */
    public static String MAIN_DIR;
    public static String VIDEO_DIR;
    public static String THUMB_DIR;
    public static String LOCAL_THUMB_DIR;
    public static String DOWNLOAD_DIR;
    public static String SOS_DIR;
    public static String WONDERFUL_DIR;
    public static String OBD_DIR;
    public static String DATABASE_DIR;
    public static String PHOTO_DIR;
    public static String KM_ACC_DIR;    
    public static String CACHE_DIR;
    public static String CACHE_DIR_PHOTO;
    public static String SOCIAL_DIR;

    /**
     * Every path hangs off MAIN_DIR, so it is set first. For example, if MAIN_DIR ends in "/X",
     * then VIDEO_DIR is ".../X/video" and LOCAL_THUMB_DIR is ".../X/.thumb/local". Creation order
     * does not matter, because checkDir uses mkdirs, which also creates missing parents.
     */
    public static void initDirs(Context context) {
        MAIN_DIR = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/" + AppSession.getAppFolderName(context);
        // On API 29 and later, the public-storage path computed just above is overwritten with one
        // under the app's own external files directory.
        if (Build.VERSION.SDK_INT >= 29) {
            MAIN_DIR = context.getExternalFilesDir(null).getAbsolutePath()
                    + "/" + AppSession.getAppFolderName(context);
        }
        VIDEO_DIR = MAIN_DIR + "/video";
        THUMB_DIR = MAIN_DIR + "/.thumb";
        LOCAL_THUMB_DIR = THUMB_DIR + "/local";
        DOWNLOAD_DIR = MAIN_DIR + "/download";
        SOS_DIR = MAIN_DIR + "/sos";
        WONDERFUL_DIR = MAIN_DIR + "/wonderful";
        OBD_DIR = MAIN_DIR + "/obd";
        DATABASE_DIR = MAIN_DIR + "/database";
        PHOTO_DIR = MAIN_DIR + "/photo";
        KM_ACC_DIR = MAIN_DIR + "/kmACC";
        CACHE_DIR = MAIN_DIR + "/cache";
        CACHE_DIR_PHOTO = CACHE_DIR +  "/i";
        SOCIAL_DIR = MAIN_DIR + "/social";
        UNLog.debug_print(0, TAG, "initDirs()");
        checkDir(MAIN_DIR);
        checkDir(VIDEO_DIR);
        checkDir(THUMB_DIR);
        checkDir(DOWNLOAD_DIR);
        checkDir(SOS_DIR);
        checkDir(WONDERFUL_DIR);
        checkDir(OBD_DIR);
        checkDir(DATABASE_DIR);
        checkDir(PHOTO_DIR);
        checkDir(KM_ACC_DIR);
        checkDir(CACHE_DIR);
        checkDir(CACHE_DIR_PHOTO);
        checkDir(SOCIAL_DIR);
        checkDir(LOCAL_THUMB_DIR);
    }

    /**
     * A null or empty path is logged at level 3 and ignored. A failed mkdirs is only logged, not
     * thrown, so callers cannot tell success from failure. An existing path is reported as created
     * even if it is a plain file.
     */
    public static void checkDir(String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            UNLog.debug_print(3, TAG, "checkDir() filePath == null!");
            return;
        }
        File folder = new File(filePath);
        if (!folder.exists()) {
            if (folder.mkdirs()) {
                UNLog.debug_print(0, TAG, filePath + " (create success)");
            } else {
                UNLog.debug_print(3, TAG, filePath + " (create fail)");
            }

        } else {
            UNLog.debug_print(0, TAG, filePath + " (has been created)");
        }
    }

    /**
     * Returns the text after the last dot. "a.mp4" gives dot 1 < 4, so the result is "mp4". "name"
     * has no dot and "file." has its dot as the final character, so both return the whole filename
     * unchanged. Null or "" returns "".
     */
    public static String getExtensionName(String filename) {
        if ((filename != null) && !filename.equals("") && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }else{
            return "";
        }
        return filename;
    }
    /**send connect state**/
    public static void sendConnectState(int status){
        // Sends only when online, with status packed into the AW_cdr_set_cmd payload under message
        // type 41022.
        if (!isOffLineMode){
            IOCtrlMessage message = new IOCtrlMessage(
                    deviceSid,
                    41022,
                    UNIOCtrlDefs.AW_cdr_set_cmd.combindContent(status),
                    UNIOCtrlDefs.AW_cdr_set_cmd.getTotalSize());
            sendIOCtrlMsgToDevs(message);
        }
    }

    /**
     * Sends an empty-payload request of type 41012 without checking isOffLineMode, because the
     * single-argument sender does no gating.
     */
    public static void getAllConfig(){
        sendIOCtrlMsgToDevs(new IOCtrlMessage(deviceSid,
                41012,
                null,
                0));

    }
    /**
     * Turns the reply's raw bytes into the config structure and stores it. The product string that
     * saveConfig returns is discarded here.
     */
    public static void respGetAllConfig_cdr(IOCtrlReturnMsg msg){
        UNIOCtrlDefs.AW_cdr_net_config_cdr  cfgInfo = new UNIOCtrlDefs.AW_cdr_net_config_cdr(msg.getData());
        saveConfig(cfgInfo);
    }

    /**
     * Logs before the offline check, so calls made while offline still appear in the log. The type
     * is printed in hex, so 41022 logs as "a03e".
     */
    public static void sendIOCtrlMsgToDevs(int msgType, long val){
        Logger.debug("sendIOCtrMsg msg.type ==" +
                Integer.toHexString(msgType) + ", value = " + val);
        if (!isOffLineMode){
            IOCtrlMessage messages = new IOCtrlMessage(deviceSid,
                    msgType,
                    UNIOCtrlDefs.AW_cdr_set_cmd.combindContent(val),
                    UNIOCtrlDefs.AW_cdr_set_cmd.getTotalSize());
            sendIOCtrlMsgToDevs(messages);
        }
    }
    /**
     * Single exit point for all outgoing messages, and it has no offline check of its own.
     */
    public static void sendIOCtrlMsgToDevs(IOCtrlMessage msg){
        UNTool.getInstance().sendIOCtrlMsg(msg);
    }
    /**
     * Returns true only when online with a device model. Otherwise it shows the offline toast as a
     * side effect and returns false.
     */
    public static boolean checkDeviceStatus(){
        if (!isOffLineMode&&device!=null){
            return true;
        }else{
            ToastUtils.show(R.string.toast_device_offline, false);
            return false;
        }
    }

    /**
     * Requires device to be non-null. Card state -1 or 1 passes only when total > 0 and remain >=
     * 10; for example, total 32000 with remain 5 gives the storage-limit toast. State 2 gives the
     * abnormal-card toast, and any other state keeps the default no-card message.
     */
    public static boolean checkDevStorageEnough() {
        boolean rst = false;
        int err = R.string.toast_dev_has_no_card;
        switch (device.getTfcard_state()) {
            case -1:
            case 1:
                if (device.getTotal() > 0 && device.getRemain() >= 10) {
                    rst = true;
                } else {
                    err = R.string.toast_dev_storage_limit;
                }
                break;
            case 2:
                err = R.string.toast_dev_tf_card_abnormal;
                break;
        }
        if (!rst) {
            ToastUtils.show(err, false);
        }
        return rst;
    }

    /**
     * Creates device if absent, so device can be non-null even while isOffLineMode is still true.
     * Some config fields go to setters with different names, such as mute to record_sound,
     * showDownMode to shutdown_mode and warkup to wakeup_val. Returns the product_vsn text, or ""
     * when cfgInfo is null.
     */
    public static String saveConfig(UNIOCtrlDefs.AW_cdr_net_config_cdr cfgInfo){
        if (cfgInfo == null)
            return  "";
        if (device == null){
            device = new X1Device();
        }
        device.setRecord_quality(cfgInfo.record_quality);
        device.setRecord_duration(cfgInfo.record_duration);
        device.setPhoto_quality(cfgInfo.photo_quality);
        device.setWhite_balance(cfgInfo.white_balance);
        device.setExposure(cfgInfo.exposure);
        device.setBoot_record(cfgInfo.boot_record);
        device.setDev_type(cfgInfo.dev_type);
        device.setLanguage(cfgInfo.language);
        device.setWatermark(cfgInfo.watermark);
        device.setRecord_switch(cfgInfo.record_switch);
        device.setRecord_sound(cfgInfo.mute);
        device.setSmart_detect(cfgInfo.smart_detect);
        device.setImpact_sensitivity(cfgInfo.impact_sensitivity);
        device.setFrontcar_crash_sensitivity(cfgInfo.frontcar_crash_sensitivity);
        device.setShotRecord(cfgInfo.shotRecord);
        device.setShutdown_mode(cfgInfo.showDownMode);
        device.setDebug_mode(cfgInfo.debug_mode);
        device.setSound_vol(cfgInfo.volume);
        device.setWakeup_val(cfgInfo.warkup);

        device.setSupport_obd(cfgInfo.support_obd);
        device.setSupport_backcamera(cfgInfo.support_backcamera);

        device.setSupport_adas(cfgInfo.support_adas);
        device.setOnly_gsensor_startup(cfgInfo.only_gsensor_startup);
        device.setSupport_battery(cfgInfo.support_battery);
        device.setSupport_gps(cfgInfo.support_gps);
        device.setSupport_edog(cfgInfo.support_edog);
        device.setSupport_gui(cfgInfo.support_gui);
        device.setConfig_version(cfgInfo.config_version);

        device.setAdas_fcw_switch(cfgInfo.adas_fcw_switch);
        device.setAdas_fcw_sensitivity(cfgInfo.adas_fcw_sensitivity);
        device.setAdas_fcw_speed(cfgInfo.adas_fcw_speed);
        device.setAdas_ldw_switch(cfgInfo.adas_ldw_switch);
        device.setAdas_ldw_sensitivity(cfgInfo.adas_ldw_sensitivity);
        device.setAdas_tips_mode(cfgInfo.adas_tips_mode);
        device.setGps_data_version(cfgInfo.gps_data_version);
        device.setGps_tips_mode(cfgInfo.gps_tips_mode);
        device.setStartup_voice(cfgInfo.startup_voice);
        device.setNet_preview_quality(cfgInfo.net_preview_quality);
        device.setRecord_delayp(cfgInfo.record_delayp);
        device.setPhoto_timetakephotos(cfgInfo.photo_timetakephotos);
        device.setPhoto_automatictakephotos(cfgInfo.photo_automatictakephotos);
        device.setImage_rotation(cfgInfo.image_rotation);
        device.setLed_freq(cfgInfo.led_freq);
        device.setLed_on_off(cfgInfo.led_on_off);
        device.setScreen_sleep(cfgInfo.screen_sleep);
        device.setAuto_shutdown(cfgInfo.auto_shutdown);
        device.setMeasure_unit(cfgInfo.measure_unit);
        device.setRecord_quality_bitmap(cfgInfo.record_quality_bitmap);
        device.setLang_bitmap(cfgInfo.lang_bitmap);
        device.setVoice_lang_bitmap(cfgInfo.voice_lang_bitmap);
        device.setVoice_lang(cfgInfo.voice_lang);
        device.setTake_photo_mode(cfgInfo.take_photo_mode);
        device.setSlow_record_mode(cfgInfo.slow_record_mode);
        device.setMotion_take_photo_mode(cfgInfo.motion_photo_mode);
        device.setWifi_connect_mode(cfgInfo.wifi_connect_mode);
        device.setSupport_wifi(cfgInfo.support_wifi);
        device.setSupport_mobile(cfgInfo.support_mobile_net);
        device.setSupport_wifi_connect(cfgInfo.support_wifi_connect);
        device.setObd_low_voltage(cfgInfo.obd_low_voltage);
        device.setObd_winter_low_voltage(cfgInfo.obd_winter_low_voltage);
        device.setWifi_type(cfgInfo.wifi_type);
        device.setWifi_channel(cfgInfo.wifi_channel);
        device.setSupport_low_voltage(cfgInfo.support_low_voltage);

        device.setNet_preview_bitrate(cfgInfo.net_preview_bitrate);
        device.setNet_preview_frame(cfgInfo.net_preview_frame);
        device.setPark_timelapse(cfgInfo.park_time_lapse);
        device.setBattery_power_time(cfgInfo.battery_power_time);
        // Each text defaults to "", so if decoding throws partway, that field and all later ones
        // are stored empty. trim removes trailing NUL padding from the fixed-size byte arrays,
        // because it strips every char at or below a space.
        String firmware_version = "";
        String buildTime = "";
        String manufacturer = "";
        String otaVersion = "";
        String wifiPsd = "";
        String productSN = "";
        String productMAC = "";
        String productCPUID = "";
        String productVSN = "";
        String obdVersion = "";
        String wifi_ap_ssid = "";
        String wifi_ap_passwd = "";
        String impact_value = "";
        String wifi_ssid = "";
        try {
            firmware_version = new String(cfgInfo.firmware_version,"UTF-8").trim();
            buildTime = new String(cfgInfo.buildTime, "UTF-8").trim();
            manufacturer= new String(cfgInfo.manufacturer, "UTF-8").trim();
            otaVersion = new String(cfgInfo.otaVersion, "UTF-8").trim();
            wifiPsd = new String(cfgInfo.wifiPsd, "UTF-8").trim();
            productSN = new String(cfgInfo.productSN, "UTF-8").trim();
            productMAC = new String(cfgInfo.productMAC, "UTF-8").trim();
            productCPUID = new String(cfgInfo.productCPUID, "UTF-8").trim();
            productVSN = new String(cfgInfo.product_vsn, "UTF-8").trim();
            obdVersion = new String(cfgInfo.obd_version, "UTF-8").trim();
            wifi_ap_ssid = new String(cfgInfo.wifi_ap_ssid, "UTF-8").trim();
            wifi_ap_passwd = new String(cfgInfo.wifi_ap_passwd, "UTF-8").trim();
            impact_value = new String(cfgInfo.impact_value,"UTF-8").trim();
            wifi_ssid = new String(cfgInfo.wifi_ssid, "UTF-8").trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        device.setFirmware_version(firmware_version);
        device.setBuildTime(buildTime);
        device.setManufacturer(manufacturer);
        device.setOtaVersion(otaVersion);
        device.setWifiPsd(wifiPsd);
        device.setProduct_sn(productSN);
        device.setProduct_vsn(productVSN);
        device.setProduct_wifimac(productMAC);
        device.setProduct_cpuid(productCPUID);
        device.setObd_version(obdVersion);
        device.setWifi_ap_ssid(wifi_ap_ssid);
        device.setWifi_ap_passwd(wifi_ap_passwd);
        device.setImpact_value(impact_value);
        device.setWifi_ssid(wifi_ssid);
        // Runs after every field above is set, because saveDeviceConfig reads them back from
        // device.
        saveDeviceConfig();
        return productVSN;
    }

    /**
     * Requires device to be non-null. isSDVDevice and getLanguageMap go through isDeviceConnect,
     * so when called offline they report false and the voice-language bitmap. The GUI flag passed
     * as the third argument checks support_gui alone, so offline the two can disagree.
     */
    public static void saveDeviceConfig(){
        Context context = TornerenApplication.getContext();
        RecordQualityOptions.saveRecordQuality(context, device.getRecord_quality_bitmap());
        RecordQualityOptions.setSdvDevice(isSDVDevice());
        RecordQualityOptions.saveLanguage(TornerenApplication.getContext(),
                getLanguageMap(),
                device.getSupport_gui() > 0);
        GpsUtils.saveProductInfo(context,
                device.getProduct_sn(),
                device.getProduct_wifimac(),
                device.getProduct_cpuid(),
                device.getProduct_vsn(),
                device.getOtaVersion());
        FolderListFragment.onDeviceConfigChanged(context);
        // An empty SSID in the reply does not overwrite a saved one, but the Wi-Fi password below
        // is saved even when empty.
        if (!TextUtils.isEmpty(device.getWifi_ssid())) {
            GpsUtils.saveWifiSsid(context, device.getWifi_ssid());
        }
        GpsUtils.saveWifiPsd(context, device.getWifiPsd());
        UpdateManager.saveVersionInfo(context, device.getManufacturer(), device.getOtaVersion(), device.getBuildTime(), device.getGps_data_version(), device.getObd_version(), device.getProduct_vsn());
    }
    /**
     * Unlike saveConfig, this does not create device, so states that arrive before any config are
     * dropped along with valid_data_index. tfcard_state is also written by saveTFCardStates;
     * whichever runs last wins.
     */
    public static void saveCDRStates(UNIOCtrlDefs.AW_cdr_states states){
        if (device==null||states == null){
            return;
        }
        device.setRecord_switch(states.record);
        device.setRecord_sound(states.mute);
        device.setHave_obd(states.obd);
        device.setHave_backcamera(states.backcamera);
        device.setBattery_percent(states.battery);
        device.setBatter_charging(states.battery_changing);
        device.setTfcard_state(states.tfcard_state);
        GpsUtils.saveValidDataIndex(TornerenApplication.getContext(), states.valid_data_index);
    }
    /**
     * Supplies the remain and total values that checkDevStorageEnough tests.
     */
    public static void saveTFCardStates(UNIOCtrlDefs.AW_cdr_tf_capacity states){
        if (device==null||states == null){
            return;
        }
        device.setRemain(states.remain);
        device.setTotal(states.total);
        device.setWonSize(states.wonderful_size);
        device.setWarnSize(states.sos_size);
        device.setTfcard_state(states.state);
    }

    /**
     * Base condition for most capability queries below: online and holding a device model.
     */
    public static boolean isDeviceConnect(){
        return !isOffLineMode && device != null;
    }
    public static String getDeviceHost(){
        return isDeviceConnect() ? "http://" + device.getIp() : "";
    }

    /**
     * Returns 0 with no device. It picks the GUI language bitmap when GUI is supported and
     * connected, and the voice-language bitmap otherwise.
     */
    public static int getLanguageMap() {
        if (device == null) {
            return 0;
        }
        return isSupportGUI()? device.getLang_bitmap() : device.getVoice_lang_bitmap();
    }

    /**
     * Returns -1 with no device, and otherwise uses the same GUI or voice choice as
     * getLanguageMap.
     */
    public static int getLanguageValue() {
        if (device == null) {
            return -1;
        }
        return isSupportGUI()? device.getLanguage() : device.getVoice_lang();
    }

    /**
     * Writes the same field that getLanguageValue reads, so a set followed by a get matches as
     * long as the connection state has not changed in between.
     */
    public static void setLanguageValue(int lang) {
        if (device == null) {
            return;
        }
        if (isSupportGUI()){
            device.setLanguage(lang);
        } else {
            device.setVoice_lang(lang);
        }
    }

    /**
     * dev_type above 20000 counts here. For example, 20001 matches this check and 20000 does not.
     */
    public static boolean is360Device() {
        return isDeviceConnect() && device.getDev_type() > 20000;
    }

    /**
     * Covers dev_type from 10001 to 20000 inclusive, so 15000 and 20000 match and 10000 does not.
     * It never overlaps is360Device.
     */
    public static boolean isSDVDevice() {
        return isDeviceConnect() && device.getDev_type() > 10000 && device.getDev_type() <= 20000;
    }

    /**
     * True when the config reports OBD support but the latest state from saveCDRStates has
     * have_obd <= 0.
     */
    public static boolean isSupportButNoOBDData() {
        return isSupportOBD() && device.getHave_obd() <= 0;
    }

    public static boolean isSupportEDog() {
        return isDeviceConnect() && device.getSupport_edog()>0;
    }

    public static boolean isSupportGUI() {
        return isDeviceConnect() && device.getSupport_gui() > 0;
    }

    public static boolean isSupportGPS() {
        return isDeviceConnect() && device.getSupport_gps() > 0;
    }

    public static  boolean isSupportOBD(){
        return isDeviceConnect() && device.getSupport_obd() > 0;
    }

    public static boolean isSupportBattery() {
        return isDeviceConnect() && device.getSupport_battery()>0;
    }

    public static boolean isSupportBackCamera() {
        return isDeviceConnect() && device.getSupport_backcamera()>0;
    }

    /**
     * Requires device to be non-null. With sn "A" and vsn "B", it returns "A\nB"; with an empty
     * sn, it returns only the vsn.
     */
    public static String getDeviceSNCode(){
        if (!TextUtils.isEmpty(device.getProduct_sn())){
            return device.getProduct_sn() + "\n" + device.getProduct_vsn();
        }else{
            return device.getProduct_vsn();
        }
    }

    /**
     * No connection check: it answers from the last saved config even while offline.
     */
    public static boolean isSupportLowVoltage() {
        return device.getSupport_low_voltage() > 0;
    }

    public static boolean isSupportGsensorStartUp(){
        return isDeviceConnect() && device.getOnly_gsensor_startup()>0;
    }

    /**
     * No connection check, like isSupportLowVoltage, and it needs device to be non-null.
     */
    public static boolean isSupportAdas(){
        return device.getSupport_adas() > 0;
    }

    /**
     * True for config_version 6 or higher, read from the last saved config without a connection
     * check.
     */
    public static boolean isSupportConfigV6() {
        return device.getConfig_version() >= 6;
    }

    /**
     * AP mode means the whole mode value is 0, whereas P2P below tests only bit 0x02. Mode 0 is AP
     * only, and mode 3 is P2P but not AP.
     */
    public static boolean isWifiApMode() {
        return isDeviceConnect() && device.getWifi_connect_mode() == 0;
    }

    public static boolean isWifiP2PMode() {
        return isDeviceConnect() && (device.getWifi_connect_mode() & 0x02) == 0x02;
    }

    /**
     * Tests bit 0x02 of the support mask, so a value of 2 or 3 enables P2P.
     */
    public static boolean isSupportP2PMode() {
        return isDeviceConnect() && (device.getSupport_wifi_connect() & 0x02) == 0x02;
    }

    public static boolean is5GWifi() {
        return isDeviceConnect() && device.getWifi_type() > 0;
    }

    /**
     * Support value 2 or higher counts as 5G-capable, while is5GWifi checks the current wifi_type
     * instead.
     */
    public static boolean isSupport5GWifi() {
        return isDeviceConnect() && device.getSupport_wifi() >= 2;
    }

    /**
     * Only state 1 counts as normal, while checkDevStorageEnough also accepts -1.
     */
    public static boolean isTFCardNormal() {
        return isDeviceConnect() && device.getTfcard_state() == 1;
    }


    /**
     * Flips a 0/1 switch value: 0 gives 1, and any other input, such as 1, 5 or -1, gives 0.
     */
    public static int getOppValue(int value) {
        return value == 0? 1:0;
    }
}
