/*
 * Holds the set of capabilities a device reports: an int version, boolean switches for optional
 * features, a day count, and string settings for how history, Care Plus, vitals and activity are
 * shown and how the device is accessed. Every field is public and has no setter logic, so an unset
 * boolean reads false, an unset int reads 0 and an unset string reads null.
 */
package com.taldalio.mikucare.models;

/**
 * A device can be updated remotely to support various 'capabilities'.
 */
public class DeviceCapabilities {
    public int deviceVersion;
    public boolean pinchToZoom;
    public boolean carePlus;
    public boolean irSensitivity;
    public boolean deviceLEDSlider;
    public boolean soundSensitivity;
    public boolean asleepSensitivity;
    public boolean networkManagement;
    public boolean ambientLightLevel;
    public boolean devicePositioning;
    public boolean infocenter;
    public boolean allowIpv6;
    public boolean analyticsShowAway;
    public boolean referrals;
    public boolean ambientSoundLevel;
    public boolean showRatings;
    public boolean useNACK;
    public int maxActivityDays;

    /**
     * These display and access options are plain strings; their allowed values are not checked
     * here.
     */
    public String historyDisplay;
    public String careplusDisplay;
    public String careplusEnvironment;
    public String deviceAccess;
    public String vitalsDisplay;
    public String activityDisplay;
    public boolean liveSleepDisplay;
    public boolean awakeSensitivity;

    /**
     * Leaves out historyDisplay, careplusDisplay, careplusEnvironment, liveSleepDisplay and
     * awakeSensitivity, so those values do not appear in text built from this string.
     */
    @Override
    public String toString() {
        return "[DeviceCapabilities deviceVersion=" + this.deviceVersion +
                " pinchToZoom=" + this.pinchToZoom +
                " carePlus=" + this.carePlus +
                " irSensitivity=" + this.irSensitivity +
                " deviceLEDSlider=" + this.deviceLEDSlider +
                " soundSensitivity=" + this.soundSensitivity +
                " asleepSensitivity=" + this.asleepSensitivity +
                " networkManagement=" + this.networkManagement +
                " ambientLightLevel=" + this.ambientLightLevel +
                " devicePositioning=" + this.devicePositioning +
                " infocenter=" + this.infocenter +
                " allowIpv6=" + this.allowIpv6 +
                " analyticsShowAway=" + this.analyticsShowAway +
                " referrals=" + this.referrals +
                " ambientSoundLevel=" + this.ambientSoundLevel +
                " showRatings=" + this.showRatings +
                " useNACK=" + this.useNACK +
                " maxActivityDays=" + this.maxActivityDays +
                " deviceAccess=" + this.deviceAccess +
                " vitalsDisplay=" + this.vitalsDisplay +
                " activityDisplay=" + this.activityDisplay +
                "]";
    }
}
