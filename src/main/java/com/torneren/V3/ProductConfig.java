/*
 * Keeps the per-variant product settings in one process-wide instance, chosen once from
 * ScreenUtils.getProductVariant. The constructor runs one profile method, which overrides only the
 * field defaults it names. Variant ids outside 1 to 10 keep every default and report variantId 0.
 * Callers read the public fields directly after getInstance.
 */
package com.torneren.V3;

import android.content.Context;

import com.torneren.V3.util.ScreenUtils;

public final class ProductConfig {
    /**
     * Created lazily by the first getInstance call; a context passed to later calls is ignored.
     */
    private static ProductConfig instance;
    /**
     * These initial values are what an unknown variant ends up with, and each profile below
     * changes only the fields it assigns.
     */
    public int deviceType = 0;
    public int deviceKind = 1;
    public int hasRearCamera = 0;
    public boolean hasAudio = true;
    public boolean hasWifiStreaming = false;
    public boolean hasGps = false;
    public int variantId = 0;
    public String packageSuffix = "";
    public String appName = "HaloCam";
    public String storageFolderName = "Recorder";
    public boolean isSdvVariant = false;
    public boolean hasMotor = false;
    public boolean hasFullFeatures = false;
    public boolean isOrientationSupported = true;
    public boolean hasLocalRecording = false;
    public boolean hasCloudSync = false;
    public boolean isMotoVariant = false;
    public boolean isRotatable = true;

    /**
     * Synchronized, so concurrent first calls still build only one instance.
     */
    public static synchronized ProductConfig getInstance(Context context) {
        if (instance == null) {
            instance = new ProductConfig(context);
        }
        return instance;
    }

    private ProductConfig(Context context) {
        this.variantId = ScreenUtils.getProductVariant(context);
        // Each id selects exactly one profile. Variant 3, for example, runs applySdvProfile, which
        // sets isSdvVariant, so isFeatureEnabled returns false.
        switch (this.variantId) {
            case 1:
                applyDomesticProfile();
                return;
            case 2:
                applyIntlProfile();
                return;
            case 3:
                applySdvProfile();
                return;
            case 4:
                applyMotorProfile();
                return;
            case 5:
                applyShadowProfile();
                return;
            case 6:
                applyIntlCommonProfile();
                return;
            case 7:
                applyMotoRearCameraProfile();
                return;
            case 8:
                applyMotoCamProfile();
                return;
            case 9:
                applyFullWifiProfile();
                return;
            case 10:
                applyNoAudioProfile();
                return;
            default:
                // Unknown ids are normalized: 11 becomes 0, with all defaults kept.
                this.variantId = 0;
                return;
        }
    }

    /**
     * False for variants 3 and 10, and true for every other id, including unknown ones.
     */
    public boolean isFeatureEnabled() {
        return this.isOrientationSupported && !this.isSdvVariant;
    }

    /**
     * The only profile that enables GPS, local recording, cloud sync and full features together,
     * and it also sets a rear camera and device type 1.
     */
    private void applyDomesticProfile() {
        this.deviceType = 1;
        this.deviceKind = 0;
        this.hasRearCamera = 1;
        this.packageSuffix = "mini.Torneren";
        this.appName = "车叮咚记录仪";
        this.storageFolderName = "CDR_CDD";
        this.hasGps = true;
        this.hasLocalRecording = true;
        this.hasCloudSync = true;
        this.hasFullFeatures = true;
    }

    /**
     * Leaves deviceType, deviceKind and hasRearCamera at their defaults.
     */
    private void applyIntlProfile() {
        this.packageSuffix = "mini.intl";
        this.appName = "HaloCam";
        this.storageFolderName = "HaloCam";
        this.hasGps = true;
        this.hasCloudSync = true;
        this.hasFullFeatures = true;
    }

    private void applySdvProfile() {
        this.packageSuffix = "sdv.torneren";
        this.appName = "HaloCam";
        this.storageFolderName = "HaloCamAction";
        this.isSdvVariant = true;
        this.hasCloudSync = true;
    }

    private void applyMotorProfile() {
        this.packageSuffix = "mini.motor";
        this.appName = "HaloCam";
        this.storageFolderName = "HaloCamMotor";
        this.hasMotor = true;
        this.hasCloudSync = true;
    }

    private void applyShadowProfile() {
        this.packageSuffix = "mini.shadow";
        this.appName = "Shadow";
        this.storageFolderName = "Shadow";
        this.hasLocalRecording = true;
        this.hasFullFeatures = true;
    }

    private void applyIntlCommonProfile() {
        this.packageSuffix = "mini.intlCommon";
        this.appName = "HaloCam";
        this.storageFolderName = "Dashcam";
        this.hasFullFeatures = true;
    }

    /**
     * Differs from applyMotoCamProfile only in hasRearCamera and in its names.
     */
    private void applyMotoRearCameraProfile() {
        this.hasRearCamera = 1;
        this.deviceKind = 0;
        this.packageSuffix = "mini.philo";
        this.appName = "Philo";
        this.storageFolderName = "philo";
        this.hasWifiStreaming = true;
        this.hasMotor = true;
        this.hasLocalRecording = true;
        this.isMotoVariant = true;
    }

    private void applyMotoCamProfile() {
        this.hasRearCamera = 0;
        this.deviceKind = 0;
        this.packageSuffix = "mini.motocam";
        this.appName = "MotoCam";
        this.storageFolderName = "motoCam";
        this.hasWifiStreaming = true;
        this.hasMotor = true;
        this.hasLocalRecording = true;
        this.isMotoVariant = true;
    }

    /**
     * The only profile that sets deviceType 2; it combines Wi-Fi streaming with full features.
     */
    private void applyFullWifiProfile() {
        this.deviceKind = 0;
        this.deviceType = 2;
        this.packageSuffix = "mini.careud";
        this.appName = "CAREUD-X360";
        this.storageFolderName = "CAREUD";
        this.hasWifiStreaming = true;
        this.hasLocalRecording = true;
        this.isMotoVariant = true;
        this.hasFullFeatures = true;
    }

    /**
     * The only profile that turns off audio, orientation support and rotation, so isFeatureEnabled
     * is false.
     */
    private void applyNoAudioProfile() {
        this.deviceType = 7;
        this.packageSuffix = "mini.gazer";
        this.appName = "Gazer";
        this.storageFolderName = "Gazer";
        this.isOrientationSupported = false;
        this.hasAudio = false;
        this.hasFullFeatures = true;
        this.isRotatable = false;
    }
}
