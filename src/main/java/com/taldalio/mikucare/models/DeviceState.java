/*
 * Collects a device's reported state: update flags, nested sensitivity, audio, version and
 * connectivity records, LED, IR, video and standby settings, and the crib region as CribCorners.
 * Any nested record is null when it is not set.
 */
package com.taldalio.mikucare.models;

public class DeviceState {
    public long profile;
    public long lastHealthCheck;
    public OtaUpdate otaUpdate;
    public DeviceSensitivity sensitivity;
    public DeviceAudio Audio;
    public DevicePipe pipe;
    public DeviceVersion version;
    public DeviceConnectivity connectivity;
    public boolean deviceUpdating;
    public boolean criticalUpdateInProgress;
    public String led;
    public String led_brightness;
    public String irMode;
    public int videoQuality;
    public String standbyMode;
    public boolean bbDataFiles;
    public boolean honorDuringOnboardROI;
    public CribCorners ROI;
}
