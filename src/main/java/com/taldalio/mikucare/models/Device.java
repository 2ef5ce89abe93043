/*
 * Holds one device's settings and state as a Realm-persisted record keyed by deviceId, and passes
 * it between Android components as a Parcelable. A Device is built in one of three ways: empty
 * with defaults, from a DeviceDetails response (copying identity, connectivity, region corners,
 * update and sensitivity data out of its nested state), or from a Parcel written by writeToParcel.
 * Each constructor writes the same defaults first and then overwrites some or all of them. Every
 * field read and write in the methods above the accessor block goes through the
 * realmGet$/realmSet$ pairs. writeToParcel and the Parcel constructor must keep an identical field
 * order, and compareTo walks a fixed list of fields to tell whether two records differ.
 */
package com.taldalio.mikucare.models;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_taldalio_mikucare_models_DeviceRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

/**
 * Implements Parcelable, Comparable and the Realm proxy interface for this model; the interface's
 * realmGet$/realmSet$ methods are defined at the bottom and are the only way the other methods
 * touch fields.
 */
public class Device extends RealmObject implements Parcelable, Comparable<Device>,
        com_taldalio_mikucare_models_DeviceRealmProxyInterface {

    /**
     * Values for vitalsDisplay and activityDisplay; VITALS and ACTIVITY are the start values every
     * constructor writes before any copied or parceled value.
     */
    public static final String VITALS = "vitals";
    public static final String VITALS_LOCKED = "vitalsLocked";
    public static final String ACTIVITY = "activity";
    /**
     * Together with ACTIVITY, these are the only activityDisplay values that make
     * showActivityPaywall return false; any other string makes it return true.
     */
    public static final String ACTIVITY_UPGRADE_3 = "upgrade3";
    public static final String ACTIVITY_UPGRADE_30 = "upgrade30";
    public static final String ACTIVITY_UPGRADE_365 = "upgrade365";

    /**
     * Codes for videoQuality, from 0 to 3; every constructor starts at VIDEO_QUALITY_STANDARD (2)
     * before a response or a Parcel replaces it.
     */
    public static final int VIDEO_QUALITY_AUTO = 0;
    public static final int VIDEO_QUALITY_LOW = 1;
    public static final int VIDEO_QUALITY_STANDARD = 2;
    public static final int VIDEO_QUALITY_HIGH = 3;

    /**
     * Realm primary key, so two stored records cannot share a deviceId; it is also the first field
     * compareTo checks.
     */
    @PrimaryKey
    public String deviceId;

    public String subjectName;
    public String subjectDob;
    public String subjectGender;
    public boolean subjectIsPremature;

    /**
     * Stored as an int rather than a boolean; isPrimaryUser() treats any nonzero value as true,
     * and the DeviceDetails constructor copies it from isOwner.
     */
    public int isPrimaryUser;
    public String subjectRelation;

    /**
     * Network details, filled from state.connectivity by the DeviceDetails constructor; they keep
     * Java defaults (null or 0) when state or connectivity is null.
     */
    public String ssid;
    public String ipAddress;
    public String hostname;
    public String mac;
    public float signalLevel;
    public String signalQuality;
    public String frequency;
    public String txBitrate;
    public int throttleRate;

    /**
     * fingerprint comes from state.pipe.me in the DeviceDetails constructor; nonce, isPaired,
     * temperature and humidity are set by no constructor except the Parcel one, which restores
     * whatever writeToParcel wrote.
     */
    public String fingerprint;
    public String nonce;
    public boolean isPaired;
    public float temperature;
    public float humidity;

    /**
     * Per-event toggles; each constructor sets all of them true except alarmTone, which starts
     * false. The DeviceDetails constructor never changes them, so a Device built from a response
     * carries exactly these start values.
     */
    public boolean onMovement;
    public boolean onNoMovement;
    public boolean onSound;
    public boolean onAsleepAwake;
    public boolean onOffline;
    public boolean alarmTone;
    public boolean onAsleep;
    public boolean onAwake;
    public boolean onIllnessDetection;
    public String mikuVersion;
    public boolean isPairedSecure;
    public int videoQuality;
    public boolean criticalUpdateInProgress;
    /**
     * Not written to or read from a Parcel, so a Device rebuilt from one has a null screenshot;
     * compareTo and toString ignore it too.
     */
    public byte[] screenshot;

    public String rendCert;

    /**
     * Four region corners kept as eight flat floats; roi() rebuilds them as PointF values in
     * corner1 to corner4 order. The start values trace the rectangle (0.2,0.2), (0.2,0.8),
     * (0.8,0.8), (0.8,0.2).
     */
    public float corner1x;
    public float corner1y;
    public float corner2x;
    public float corner2y;
    public float corner3x;
    public float corner3y;
    public float corner4x;
    public float corner4y;
    /**
     * Copied from the response's ROI.valid flag as sent, even when correctEmptyRoi has replaced
     * the corners; it starts false.
     */
    public boolean cornersValid;

    /**
     * Both null means no pending update: the DeviceDetails constructor clears the two together
     * whenever the response state has no update type.
     */
    public String otaUpdateType;
    public String otaUpdateDuration;

    /**
     * deviceVersion travels through a Parcel but is not set from DeviceDetails and is not checked
     * by compareTo.
     */
    public int deviceVersion;
    /**
     * Feature flags from pinchToZoom to useNACK are parceled and compared in compareTo, but the
     * DeviceDetails constructor never sets them, so a Device built from a response has them all
     * false.
     */
    public boolean pinchToZoom;
    public boolean carePlus;
    public boolean irSensitivity;
    public boolean deviceLEDSlider;
    public boolean soundSensitivity;
    public boolean asleepSensitivity;
    public boolean awakeSensitivity;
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
    /**
     * Starts at 30 in every constructor; only the Parcel constructor replaces it.
     */
    public int maxActivityDays;
    public boolean honorDuringOnboardROI;
    /**
     * irMode, led, ledBrightness and standbyMode are copied straight from the response state;
     * compareTo does not look at them.
     */
    public String irMode;
    public String led;
    public String ledBrightness;
    public String standbyMode;
    /**
     * Sensitivity levels copied from state.sensitivity (sound, sleepTime, wakeTime); they stay 0
     * when that block is absent, and sensitivity() bundles them.
     */
    public int soundSensitivityValue;
    public int asleepSensitivityValue;
    public int awakeSensitivityValue;

    /**
     * Starts as "full" in every constructor; the DeviceDetails constructor keeps that value
     * because it never sets this field.
     */
    public String deviceAccess;

    /**
     * connectionStatus is copied from the response even when state is null. Of the display fields
     * below, only vitalsDisplay and activityDisplay get a start value; the others stay null or
     * false unless restored from a Parcel or set through their accessors.
     */
    public String connectionStatus;
    public String careplusEnvironment;
    public String historyDisplay;
    public String activityDisplay;
    public String vitalsDisplay;
    public boolean liveSleepDisplay;
    public String careplusDisplay;

    /**
     * Rebuilds a Device from a Parcel written by writeToParcel. Reads must follow the write order
     * with matching types, because a Parcel carries no field names and one slip shifts every later
     * value.
     */
    protected Device(Parcel in) {
        // Runs before any realmSet$ call, so that when this instance is a RealmObjectProxy its
        // object context is in place before the setters below run.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // Same start values as the no-argument constructor; each one is overwritten by a read
        // further down.
        realmSet$isPrimaryUser(0);
        realmSet$onMovement(true);
        realmSet$onNoMovement(true);
        realmSet$onSound(true);
        realmSet$onAsleepAwake(true);
        realmSet$onOffline(true);
        realmSet$alarmTone(false);
        realmSet$onAsleep(true);
        realmSet$onAwake(true);
        realmSet$onIllnessDetection(true);
        realmSet$videoQuality(VIDEO_QUALITY_STANDARD);
        realmSet$corner1x(0.2f);
        realmSet$corner1y(0.2f);
        realmSet$corner2x(0.2f);
        realmSet$corner2y(0.8f);
        realmSet$corner3x(0.8f);
        realmSet$corner3y(0.8f);
        realmSet$corner4x(0.8f);
        realmSet$corner4y(0.2f);
        realmSet$maxActivityDays(30);
        realmSet$deviceAccess("full");
        realmSet$vitalsDisplay(VITALS);
        realmSet$activityDisplay(ACTIVITY);
        // First read matches the first write in writeToParcel; a null string written there reads
        // back as null.
        realmSet$deviceId(in.readString());
        realmSet$subjectName(in.readString());
        realmSet$subjectDob(in.readString());
        realmSet$subjectGender(in.readString());
        // Booleans travel as a single byte, 1 or 0; any nonzero byte reads back as true.
        realmSet$subjectIsPremature(in.readByte() != 0);
        realmSet$subjectRelation(in.readString());
        realmSet$isPrimaryUser(in.readInt());
        realmSet$ssid(in.readString());
        realmSet$ipAddress(in.readString());
        realmSet$hostname(in.readString());
        realmSet$mac(in.readString());
        realmSet$signalLevel(in.readFloat());
        realmSet$signalQuality(in.readString());
        realmSet$frequency(in.readString());
        realmSet$txBitrate(in.readString());
        realmSet$throttleRate(in.readInt());
        realmSet$fingerprint(in.readString());
        realmSet$nonce(in.readString());
        realmSet$isPaired(in.readByte() != 0);
        realmSet$temperature(in.readFloat());
        realmSet$humidity(in.readFloat());
        realmSet$onMovement(in.readByte() != 0);
        realmSet$onNoMovement(in.readByte() != 0);
        realmSet$onSound(in.readByte() != 0);
        realmSet$onAsleepAwake(in.readByte() != 0);
        realmSet$onOffline(in.readByte() != 0);
        realmSet$alarmTone(in.readByte() != 0);
        realmSet$onAsleep(in.readByte() != 0);
        realmSet$onAwake(in.readByte() != 0);
        realmSet$onIllnessDetection(in.readByte() != 0);
        realmSet$mikuVersion(in.readString());
        realmSet$isPairedSecure(in.readByte() != 0);
        realmSet$videoQuality(in.readInt());
        realmSet$criticalUpdateInProgress(in.readByte() != 0);
        realmSet$rendCert(in.readString());
        realmSet$corner1x(in.readFloat());
        realmSet$corner1y(in.readFloat());
        realmSet$corner2x(in.readFloat());
        realmSet$corner2y(in.readFloat());
        realmSet$corner3x(in.readFloat());
        realmSet$corner3y(in.readFloat());
        realmSet$corner4x(in.readFloat());
        realmSet$corner4y(in.readFloat());
        realmSet$cornersValid(in.readByte() != 0);
        realmSet$otaUpdateType(in.readString());
        realmSet$otaUpdateDuration(in.readString());
        realmSet$deviceVersion(in.readInt());
        realmSet$pinchToZoom(in.readByte() != 0);
        realmSet$carePlus(in.readByte() != 0);
        realmSet$irSensitivity(in.readByte() != 0);
        realmSet$deviceLEDSlider(in.readByte() != 0);
        realmSet$soundSensitivity(in.readByte() != 0);
        realmSet$asleepSensitivity(in.readByte() != 0);
        realmSet$awakeSensitivity(in.readByte() != 0);
        realmSet$networkManagement(in.readByte() != 0);
        realmSet$ambientLightLevel(in.readByte() != 0);
        realmSet$devicePositioning(in.readByte() != 0);
        realmSet$infocenter(in.readByte() != 0);
        realmSet$allowIpv6(in.readByte() != 0);
        realmSet$analyticsShowAway(in.readByte() != 0);
        realmSet$referrals(in.readByte() != 0);
        realmSet$ambientSoundLevel(in.readByte() != 0);
        realmSet$showRatings(in.readByte() != 0);
        realmSet$useNACK(in.readByte() != 0);
        realmSet$maxActivityDays(in.readInt());
        realmSet$deviceAccess(in.readString());
        // vitalsDisplay and activityDisplay appear twice in the stream, here and again after
        // historyDisplay in the opposite order; the later reads win, and since writeToParcel
        // writes the same values both times the result matches the source.
        realmSet$vitalsDisplay(in.readString());
        realmSet$activityDisplay(in.readString());
        realmSet$honorDuringOnboardROI(in.readByte() != 0);
        realmSet$irMode(in.readString());
        realmSet$led(in.readString());
        realmSet$ledBrightness(in.readString());
        realmSet$standbyMode(in.readString());
        realmSet$soundSensitivityValue(in.readInt());
        realmSet$asleepSensitivityValue(in.readInt());
        realmSet$awakeSensitivityValue(in.readInt());
        realmSet$connectionStatus(in.readString());
        realmSet$careplusEnvironment(in.readString());
        realmSet$historyDisplay(in.readString());
        // Second copy of the two display fields, read as activityDisplay then vitalsDisplay to
        // match the second pair written by writeToParcel.
        realmSet$activityDisplay(in.readString());
        realmSet$vitalsDisplay(in.readString());
        realmSet$liveSleepDisplay(in.readByte() != 0);
        // careplusDisplay is the last value in the stream; any field appended to writeToParcel has
        // to be read after it.
        realmSet$careplusDisplay(in.readString());
    }

    /**
     * Start state for a new record: toggles on except alarmTone, standard video quality, the
     * default corner rectangle, 30 activity days, "full" access and the VITALS and ACTIVITY
     * displays; every other field keeps its Java default. Realm also needs a public no-argument
     * constructor to create instances.
     */
    public Device() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$isPrimaryUser(0);
        realmSet$onMovement(true);
        realmSet$onNoMovement(true);
        realmSet$onSound(true);
        realmSet$onAsleepAwake(true);
        realmSet$onOffline(true);
        realmSet$alarmTone(false);
        realmSet$onAsleep(true);
        realmSet$onAwake(true);
        realmSet$onIllnessDetection(true);
        realmSet$videoQuality(VIDEO_QUALITY_STANDARD);
        realmSet$corner1x(0.2f);
        realmSet$corner1y(0.2f);
        realmSet$corner2x(0.2f);
        realmSet$corner2y(0.8f);
        realmSet$corner3x(0.8f);
        realmSet$corner3y(0.8f);
        realmSet$corner4x(0.8f);
        realmSet$corner4y(0.2f);
        realmSet$maxActivityDays(30);
        realmSet$deviceAccess("full");
        realmSet$vitalsDisplay(VITALS);
        realmSet$activityDisplay(ACTIVITY);
    }

    /**
     * Copies a DeviceDetails response into a new Device. The start values go in first, so any
     * nested block the response lacks leaves a default in place rather than a Java zero.
     */
    public Device(DeviceDetails device) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$isPrimaryUser(0);
        realmSet$onMovement(true);
        realmSet$onNoMovement(true);
        realmSet$onSound(true);
        realmSet$onAsleepAwake(true);
        realmSet$onOffline(true);
        realmSet$alarmTone(false);
        realmSet$onAsleep(true);
        realmSet$onAwake(true);
        realmSet$onIllnessDetection(true);
        realmSet$videoQuality(VIDEO_QUALITY_STANDARD);
        realmSet$corner1x(0.2f);
        realmSet$corner1y(0.2f);
        realmSet$corner2x(0.2f);
        realmSet$corner2y(0.8f);
        realmSet$corner3x(0.8f);
        realmSet$corner3y(0.8f);
        realmSet$corner4x(0.8f);
        realmSet$corner4y(0.2f);
        realmSet$maxActivityDays(30);
        realmSet$deviceAccess("full");
        realmSet$vitalsDisplay(VITALS);
        realmSet$activityDisplay(ACTIVITY);

        // Identity and subject fields are copied as given; isOwner becomes the int isPrimaryUser.
        realmSet$deviceId(device.deviceId);
        realmSet$subjectName(device.subjectName);
        realmSet$subjectDob(device.subjectDob);
        realmSet$subjectGender(device.subjectGender);
        realmSet$subjectIsPremature(device.subjectIsPremature);
        realmSet$isPrimaryUser(device.isOwner);
        realmSet$subjectRelation(device.subjectRelation);

        // Read from the top level of the response, so it is set even when state is null.
        realmSet$connectionStatus(device.connectionStatus);

        // Without state, everything below keeps its start value: videoQuality stays 2, the corners
        // stay at the 0.2/0.8 rectangle and the OTA fields stay null.
        if (device.state != null) {

            // Each nested block is optional; a null connectivity leaves ssid, ipAddress, mac and
            // the signal fields null or 0.
            if (device.state.connectivity != null) {
                realmSet$ipAddress(device.state.connectivity.ipLocal);
                realmSet$hostname(device.state.connectivity.hostname);
                realmSet$ssid(device.state.connectivity.ssid);
                realmSet$mac(device.state.connectivity.mac);
                realmSet$signalLevel(device.state.connectivity.signalLevel);
                realmSet$signalQuality(device.state.connectivity.signalQuality);
                realmSet$frequency(device.state.connectivity.frequency);
                realmSet$txBitrate(device.state.connectivity.txBitrate);
                realmSet$throttleRate(device.state.connectivity.throttle_rate);
            }

            if (device.state.pipe != null) {
                // The pipe's me value becomes fingerprint; apart from the Parcel constructor, no
                // constructor sets it.
                realmSet$fingerprint(device.state.pipe.me);
            }

            if (device.state.version != null) {
                realmSet$mikuVersion(device.state.version.mikuVersion);
            }

            // Taken as soon as state exists, with no presence check, so a response carrying 0
            // replaces the STANDARD default with VIDEO_QUALITY_AUTO.
            realmSet$videoQuality(device.state.videoQuality);
            realmSet$criticalUpdateInProgress(device.state.criticalUpdateInProgress);

            // Once ROI is present, corner1 to corner4 are read directly and all eight coordinates
            // are replaced.
            if (device.state.ROI != null) {
                realmSet$corner1x(device.state.ROI.corner1.x);
                realmSet$corner1y(device.state.ROI.corner1.y);
                realmSet$corner2x(device.state.ROI.corner2.x);
                realmSet$corner2y(device.state.ROI.corner2.y);
                realmSet$corner3x(device.state.ROI.corner3.x);
                realmSet$corner3y(device.state.ROI.corner3.y);
                realmSet$corner4x(device.state.ROI.corner4.x);
                realmSet$corner4y(device.state.ROI.corner4.y);

                // Runs only after all eight coordinates are copied. A response whose corners are
                // all 0 is swapped for the default rectangle, e.g. eight zeros become (0.2,0.2),
                // (0.2,0.8), (0.8,0.8), (0.8,0.2).
                this.correctEmptyRoi();

                // The valid flag is stored as sent, even when correctEmptyRoi has just replaced
                // the corners.
                realmSet$cornersValid(device.state.ROI.valid);
            }

            // Records whether an update type was found; an otaUpdate block whose updateType is
            // null counts as no update, and its duration is not copied.
            boolean otaUpdateAvailable = false;
            if (device.state.otaUpdate != null && device.state.otaUpdate.updateType != null) {
                realmSet$otaUpdateType(device.state.otaUpdate.updateType);
                realmSet$otaUpdateDuration(device.state.otaUpdate.updateDuration);
                otaUpdateAvailable = true;
            }

            // Keeps type and duration null together, so otaUpdateType alone tells whether an
            // update is pending.
            if (!otaUpdateAvailable) {
                realmSet$otaUpdateType(null);
                realmSet$otaUpdateDuration(null);
            }

            // Copied from state without further checks.
            realmSet$honorDuringOnboardROI(device.state.honorDuringOnboardROI);
            realmSet$irMode(device.state.irMode);
            realmSet$led(device.state.led);
            realmSet$ledBrightness(device.state.led_brightness);
            realmSet$standbyMode(device.state.standbyMode);

            // A missing sensitivity block leaves all three levels at 0.
            if (device.state.sensitivity != null) {
                realmSet$soundSensitivityValue(device.state.sensitivity.sound);
                realmSet$asleepSensitivityValue(device.state.sensitivity.sleepTime);
                realmSet$awakeSensitivityValue(device.state.sensitivity.wakeTime);
            }
        }
    }

    /**
     * Maps the stored int to a boolean: 0 gives false, and any other value, such as 1, 2 or -1,
     * gives true.
     */
    public boolean isPrimaryUser() {
        return realmGet$isPrimaryUser() != 0;
    }

    /**
     * Builds a fresh CribCorners on every call from the eight stored floats, in corner1 to corner4
     * order, with cornersValid as its flag; the PointF objects are new, so changing them does not
     * change this Device.
     */
    public CribCorners roi() {
        PointF[] corners = {
                new PointF(realmGet$corner1x(), realmGet$corner1y()),
                new PointF(realmGet$corner2x(), realmGet$corner2y()),
                new PointF(realmGet$corner3x(), realmGet$corner3y()),
                new PointF(realmGet$corner4x(), realmGet$corner4y())
        };
        return new CribCorners(corners, realmGet$cornersValid());
    }

    /**
     * The result is never null; a missing update shows up as a null type and duration inside the
     * returned OtaUpdate.
     */
    public OtaUpdate otaUpdate() {
        return new OtaUpdate(realmGet$otaUpdateType(), realmGet$otaUpdateDuration());
    }

    /**
     * Wraps the three levels in a new DeviceSensitivity in sound, asleep, awake order, the same
     * order in which the DeviceDetails constructor reads them from the response.
     */
    public DeviceSensitivity sensitivity() {
        return new DeviceSensitivity(realmGet$soundSensitivityValue(), realmGet$asleepSensitivityValue(), realmGet$awakeSensitivityValue());
    }


    /**
     * Replaces the region only when all eight coordinates are exactly 0f. For example, corners
     * (0,0), (0,0), (0,0), (0.5,0) are left alone because corner4x is nonzero. The DeviceDetails
     * constructor calls this after copying the corners; it can also be called on its own.
     */
    public void correctEmptyRoi() {
        // all corners at zero: reset to the default region
        if (realmGet$corner1x() == 0f && realmGet$corner1y() == 0f && realmGet$corner2x() == 0f && realmGet$corner2y() == 0f && realmGet$corner3x() == 0f && realmGet$corner3y() == 0f && realmGet$corner4x() == 0f && realmGet$corner4y() == 0f) {
            realmSet$corner1x(0.2f);
            realmSet$corner1y(0.2f);
            realmSet$corner2x(0.2f);
            realmSet$corner2y(0.8f);
            realmSet$corner3x(0.8f);
            realmSet$corner3y(0.8f);
            realmSet$corner4x(0.8f);
            realmSet$corner4y(0.2f);
        }
    }

    /**
     * Returns true unconditionally; no field is consulted.
     */
    public boolean showHistoricalTab() {
        return true;
    }

    /**
     * Returns true unconditionally; no field is consulted.
     */
    public boolean showUnlockedHistoricalTab() {
        return true;
    }

    /**
     * True unless activityDisplay equals ACTIVITY, ACTIVITY_UPGRADE_3, ACTIVITY_UPGRADE_30 or
     * ACTIVITY_UPGRADE_365. For example, "upgrade30" gives false, while "vitalsLocked" or any
     * other string gives true. Matching is exact and case-sensitive.
     */
    public boolean showActivityPaywall() {
        return !(realmGet$activityDisplay().equals(ACTIVITY) ||
            realmGet$activityDisplay().equals(ACTIVITY_UPGRADE_3) ||
            realmGet$activityDisplay().equals(ACTIVITY_UPGRADE_30) ||
            realmGet$activityDisplay().equals(ACTIVITY_UPGRADE_365));
    }

    /**
     * A null careplusDisplay gives false without calling equals, and only the exact string
     * "careplus" gives true.
     */
    public boolean showUnlockedCarePlusContent() {
        return realmGet$careplusDisplay() != null &&
            realmGet$careplusDisplay().equals("careplus");
    }

    /**
     * 0 declares that the flattened data contains no file descriptors; only strings, numbers and
     * bytes are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order that the Parcel constructor reads back one for one. Adding,
     * removing or reordering a write without the same change to the reads corrupts every later
     * field. screenshot is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(realmGet$deviceId());
        dest.writeString(realmGet$subjectName());
        dest.writeString(realmGet$subjectDob());
        dest.writeString(realmGet$subjectGender());
        // Booleans go out as one byte, 1 for true and 0 for false, matching the != 0 test on the
        // reading side.
        dest.writeByte((byte) (realmGet$subjectIsPremature() ? 1 : 0));
        dest.writeString(realmGet$subjectRelation());
        dest.writeInt(realmGet$isPrimaryUser());
        dest.writeString(realmGet$ssid());
        dest.writeString(realmGet$ipAddress());
        dest.writeString(realmGet$hostname());
        dest.writeString(realmGet$mac());
        dest.writeFloat(realmGet$signalLevel());
        dest.writeString(realmGet$signalQuality());
        dest.writeString(realmGet$frequency());
        dest.writeString(realmGet$txBitrate());
        dest.writeInt(realmGet$throttleRate());
        dest.writeString(realmGet$fingerprint());
        dest.writeString(realmGet$nonce());
        dest.writeByte((byte) (realmGet$isPaired() ? 1 : 0));
        dest.writeFloat(realmGet$temperature());
        dest.writeFloat(realmGet$humidity());
        dest.writeByte((byte) (realmGet$onMovement() ? 1 : 0));
        dest.writeByte((byte) (realmGet$onNoMovement() ? 1 : 0));
        dest.writeByte((byte) (realmGet$onSound() ? 1 : 0));
        dest.writeByte((byte) (realmGet$onAsleepAwake() ? 1 : 0));
        dest.writeByte((byte) (realmGet$onOffline() ? 1 : 0));
        dest.writeByte((byte) (realmGet$alarmTone() ? 1 : 0));
        dest.writeByte((byte) (realmGet$onAsleep() ? 1 : 0));
        dest.writeByte((byte) (realmGet$onAwake() ? 1 : 0));
        dest.writeByte((byte) (realmGet$onIllnessDetection() ? 1 : 0));
        dest.writeString(realmGet$mikuVersion());
        dest.writeByte((byte) (realmGet$isPairedSecure() ? 1 : 0));
        dest.writeInt(realmGet$videoQuality());
        dest.writeByte((byte) (realmGet$criticalUpdateInProgress() ? 1 : 0));
        dest.writeString(realmGet$rendCert());
        dest.writeFloat(realmGet$corner1x());
        dest.writeFloat(realmGet$corner1y());
        dest.writeFloat(realmGet$corner2x());
        dest.writeFloat(realmGet$corner2y());
        dest.writeFloat(realmGet$corner3x());
        dest.writeFloat(realmGet$corner3y());
        dest.writeFloat(realmGet$corner4x());
        dest.writeFloat(realmGet$corner4y());
        dest.writeByte((byte) (realmGet$cornersValid() ? 1 : 0));
        dest.writeString(realmGet$otaUpdateType());
        dest.writeString(realmGet$otaUpdateDuration());
        dest.writeInt(realmGet$deviceVersion());
        dest.writeByte((byte) (realmGet$pinchToZoom() ? 1 : 0));
        dest.writeByte((byte) (realmGet$carePlus() ? 1 : 0));
        dest.writeByte((byte) (realmGet$irSensitivity() ? 1 : 0));
        dest.writeByte((byte) (realmGet$deviceLEDSlider() ? 1 : 0));
        dest.writeByte((byte) (realmGet$soundSensitivity() ? 1 : 0));
        dest.writeByte((byte) (realmGet$asleepSensitivity() ? 1 : 0));
        dest.writeByte((byte) (realmGet$awakeSensitivity() ? 1 : 0));
        dest.writeByte((byte) (realmGet$networkManagement() ? 1 : 0));
        dest.writeByte((byte) (realmGet$ambientLightLevel() ? 1 : 0));
        dest.writeByte((byte) (realmGet$devicePositioning() ? 1 : 0));
        dest.writeByte((byte) (realmGet$infocenter() ? 1 : 0));
        dest.writeByte((byte) (realmGet$allowIpv6() ? 1 : 0));
        dest.writeByte((byte) (realmGet$analyticsShowAway() ? 1 : 0));
        dest.writeByte((byte) (realmGet$referrals() ? 1 : 0));
        dest.writeByte((byte) (realmGet$ambientSoundLevel() ? 1 : 0));
        dest.writeByte((byte) (realmGet$showRatings() ? 1 : 0));
        dest.writeByte((byte) (realmGet$useNACK() ? 1 : 0));
        dest.writeInt(realmGet$maxActivityDays());
        dest.writeString(realmGet$deviceAccess());
        // vitalsDisplay and activityDisplay are written here and again near the end in reverse
        // order; the reader expects both copies.
        dest.writeString(realmGet$vitalsDisplay());
        dest.writeString(realmGet$activityDisplay());
        dest.writeByte((byte) (realmGet$honorDuringOnboardROI() ? 1 : 0));
        dest.writeString(realmGet$irMode());
        dest.writeString(realmGet$led());
        dest.writeString(realmGet$ledBrightness());
        dest.writeString(realmGet$standbyMode());
        dest.writeInt(realmGet$soundSensitivityValue());
        dest.writeInt(realmGet$asleepSensitivityValue());
        dest.writeInt(realmGet$awakeSensitivityValue());
        dest.writeString(realmGet$connectionStatus());
        dest.writeString(realmGet$careplusEnvironment());
        dest.writeString(realmGet$historyDisplay());
        // Second copy of the two display fields, activityDisplay first; the Parcel constructor
        // reads this pair after historyDisplay.
        dest.writeString(realmGet$activityDisplay());
        dest.writeString(realmGet$vitalsDisplay());
        dest.writeByte((byte) (realmGet$liveSleepDisplay() ? 1 : 0));
        dest.writeString(realmGet$careplusDisplay());
    }

    /**
     * Parcelable entry point that Android looks up by the field name CREATOR; createFromParcel
     * hands the Parcel to the protected constructor.
     */
    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        // Returns an array of the requested size with every slot null.
        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    /**
     * Checks fields in a fixed order and stops changing the result at the first difference, so 0
     * means every checked field matches. Strings use String.compareTo when both are non-null; both
     * null counts as equal, and exactly one null gives -1 whichever side it is on. Ints and
     * booleans give -1 on any mismatch. The corners, toggles, sensitivity values, irMode and
     * deviceVersion are among the fields not checked, so devices differing only there return 0.
     */
    @Override
    public int compareTo(Device other) {
        int diff = 0;
        if (this.realmGet$deviceId() != null && other.realmGet$deviceId() != null) {
            // Example: deviceId "abc" against "abd" gives 'c' - 'd' = -1, and every later block is
            // skipped.
            diff = this.realmGet$deviceId().compareTo(other.realmGet$deviceId());
        } else if (this.realmGet$deviceId() != null || other.realmGet$deviceId() != null) {
            diff = -1;
        }

        // Each later block runs only while diff is still 0, so the first differing field decides
        // the result.
        if (diff == 0) {
            if (this.realmGet$hostname() != null && other.realmGet$hostname() != null) {
                diff = this.realmGet$hostname().compareTo(other.realmGet$hostname());
            } else if (this.realmGet$hostname() != null || other.realmGet$hostname() != null) {
                diff = -1;
            }
        }

        if (diff == 0) {
            if (this.realmGet$fingerprint() != null && other.realmGet$fingerprint() != null) {
                diff = this.realmGet$fingerprint().compareTo(other.realmGet$fingerprint());
            } else if (this.realmGet$fingerprint() != null || other.realmGet$fingerprint() != null) {
                diff = -1;
            }
        }

        if (diff == 0) {
            if (this.realmGet$subjectName() != null && other.realmGet$subjectName() != null) {
                diff = this.realmGet$subjectName().compareTo(other.realmGet$subjectName());
            } else if (this.realmGet$subjectName() != null || other.realmGet$subjectName() != null) {
                diff = -1;
            }
        }

        if (diff == 0) {
            if (this.realmGet$mikuVersion() != null && other.realmGet$mikuVersion() != null) {
                diff = this.realmGet$mikuVersion().compareTo(other.realmGet$mikuVersion());
            } else if (this.realmGet$mikuVersion() != null || other.realmGet$mikuVersion() != null) {
                diff = -1;
            }
        }

        // Numeric and boolean fields have no ordering here: any difference gives -1.
        if (diff == 0 && (this.realmGet$videoQuality() != other.realmGet$videoQuality())) {
            diff = -1;
        }

        if (diff == 0 && (this.realmGet$criticalUpdateInProgress() != other.realmGet$criticalUpdateInProgress())) {
            diff = -1;
        }

        if (diff == 0 && (this.realmGet$isPairedSecure() != other.realmGet$isPairedSecure())) {
            diff = -1;
        }

        if (diff == 0) {
            if (this.realmGet$rendCert() != null && other.realmGet$rendCert() != null) {
                diff = this.realmGet$rendCert().compareTo(other.realmGet$rendCert());
            } else if (this.realmGet$rendCert() != null || other.realmGet$rendCert() != null) {
                diff = -1;
            }
        }

        if (diff == 0) {
            if (this.realmGet$ssid() != null && other.realmGet$ssid() != null) {
                diff = this.realmGet$ssid().compareTo(other.realmGet$ssid());
            } else if (this.realmGet$ssid() != null || other.realmGet$ssid() != null) {
                diff = -1;
            }
        }

        if (diff == 0) {
            if (this.realmGet$otaUpdateType() != null && other.realmGet$otaUpdateType() != null) {
                diff = this.realmGet$otaUpdateType().compareTo(other.realmGet$otaUpdateType());
            } else if (this.realmGet$otaUpdateType() != null || other.realmGet$otaUpdateType() != null) {
                diff = -1;
            }
        }



        // The flag checks inside this block do not test diff first, but diff is 0 on entry and
        // they only ever set -1, so the result equals checking them one at a time.
        if (diff == 0) {
            if (this.realmGet$pinchToZoom() != other.realmGet$pinchToZoom()) {
                diff = -1;
            }

            if (this.realmGet$carePlus() != other.realmGet$carePlus()) {
                diff = -1;
            }

            if (this.realmGet$irSensitivity() != other.realmGet$irSensitivity()) {
                diff = -1;
            }

            if (this.realmGet$deviceLEDSlider() != other.realmGet$deviceLEDSlider()) {
                diff = -1;
            }

            if (this.realmGet$soundSensitivity() != other.realmGet$soundSensitivity()) {
                diff = -1;
            }

            if (this.realmGet$asleepSensitivity() != other.realmGet$asleepSensitivity()) {
                diff = -1;
            }

            if (this.realmGet$awakeSensitivity() != other.realmGet$awakeSensitivity()) {
                diff = -1;
            }

            if (this.realmGet$networkManagement() != other.realmGet$networkManagement()) {
                diff = -1;
            }

            if (this.realmGet$ambientLightLevel() != other.realmGet$ambientLightLevel()) {
                diff = -1;
            }

            if (this.realmGet$devicePositioning() != other.realmGet$devicePositioning()) {
                diff = -1;
            }

            if (this.realmGet$infocenter() != other.realmGet$infocenter()) {
                diff = -1;
            }

            if (this.realmGet$allowIpv6() != other.realmGet$allowIpv6()) {
                diff = -1;
            }

            if (this.realmGet$analyticsShowAway() != other.realmGet$analyticsShowAway()) {
                diff = -1;
            }

            if (this.realmGet$referrals() != other.realmGet$referrals()) {
                diff = -1;
            }

            if (this.realmGet$ambientSoundLevel() != other.realmGet$ambientSoundLevel()) {
                diff = -1;
            }

            if (this.realmGet$showRatings() != other.realmGet$showRatings()) {
                diff = -1;
            }

            if (this.realmGet$useNACK() != other.realmGet$useNACK()) {
                diff = -1;
            }

            if (this.realmGet$maxActivityDays() != other.realmGet$maxActivityDays()) {
                diff = -1;
            }

            // String checks go back to the diff == 0 guard, so a flag mismatch above is not
            // overwritten by a string comparison.
            if (diff == 0) {
                if (this.realmGet$deviceAccess() != null && other.realmGet$deviceAccess() != null) {
                    diff = this.realmGet$deviceAccess().compareTo(other.realmGet$deviceAccess());
                } else if (this.realmGet$deviceAccess() != null || other.realmGet$deviceAccess() != null) {
                    diff = -1;
                }
            }

            if (diff == 0) {
                if (this.realmGet$vitalsDisplay() != null && other.realmGet$vitalsDisplay() != null) {
                    diff = this.realmGet$vitalsDisplay().compareTo(other.realmGet$vitalsDisplay());
                } else if (this.realmGet$vitalsDisplay() != null || other.realmGet$vitalsDisplay() != null) {
                    diff = -1;
                }
            }

            if (diff == 0) {
                if (this.realmGet$activityDisplay() != null && other.realmGet$activityDisplay() != null) {
                    diff = this.realmGet$activityDisplay().compareTo(other.realmGet$activityDisplay());
                } else if (this.realmGet$activityDisplay() != null || other.realmGet$activityDisplay() != null) {
                    diff = -1;
                }
            }
        }

        // Checked outside the block above, but still only while diff is 0.
        if (diff == 0 && this.realmGet$honorDuringOnboardROI() != other.realmGet$honorDuringOnboardROI()) {
            diff = -1;
        }

        if (diff == 0) {
            if (this.realmGet$connectionStatus() != null && other.realmGet$connectionStatus() != null) {
                diff = this.realmGet$connectionStatus().compareTo(other.realmGet$connectionStatus());
            } else if (this.realmGet$connectionStatus() != null || other.realmGet$connectionStatus() != null) {
                diff = -1;
            }
        }

        if (diff == 0) {
            if (this.realmGet$careplusEnvironment() != null && other.realmGet$careplusEnvironment() != null) {
                diff = this.realmGet$careplusEnvironment().compareTo(other.realmGet$careplusEnvironment());
            } else if (this.realmGet$careplusEnvironment() != null || other.realmGet$careplusEnvironment() != null) {
                diff = -1;
            }
        }

        if (diff == 0) {
            if (this.realmGet$historyDisplay() != null && other.realmGet$historyDisplay() != null) {
                diff = this.realmGet$historyDisplay().compareTo(other.realmGet$historyDisplay());
            } else if (this.realmGet$historyDisplay() != null || other.realmGet$historyDisplay() != null) {
                diff = -1;
            }
        }

        // A second check of activityDisplay, and below of vitalsDisplay; reaching here with diff 0
        // means both already matched above, so these give 0 again.
        if (diff == 0) {
            if (this.realmGet$activityDisplay() != null && other.realmGet$activityDisplay() != null) {
                diff = this.realmGet$activityDisplay().compareTo(other.realmGet$activityDisplay());
            } else if (this.realmGet$activityDisplay() != null || other.realmGet$activityDisplay() != null) {
                diff = -1;
            }
        }

        if (diff == 0) {
            if (this.realmGet$vitalsDisplay() != null && other.realmGet$vitalsDisplay() != null) {
                diff = this.realmGet$vitalsDisplay().compareTo(other.realmGet$vitalsDisplay());
            } else if (this.realmGet$vitalsDisplay() != null || other.realmGet$vitalsDisplay() != null) {
                diff = -1;
            }
        }

        // liveSleepDisplay is a boolean, so any mismatch gives -1.
        if (diff == 0) {
            if (this.realmGet$liveSleepDisplay() != other.realmGet$liveSleepDisplay()) {
                diff = -1;
            }
        }

        if (diff == 0) {
            if (this.realmGet$careplusDisplay() != null && other.realmGet$careplusDisplay() != null) {
                diff = this.realmGet$careplusDisplay().compareTo(other.realmGet$careplusDisplay());
            } else if (this.realmGet$careplusDisplay() != null || other.realmGet$careplusDisplay() != null) {
                diff = -1;
            }
        }

        // Negative values come from mismatches or from String.compareTo; a positive result can
        // only come from String.compareTo on two non-null strings.
        return diff;
    }

    /**
     * Builds a one-line summary of selected fields; StringBuilder.append prints null strings as
     * "null", so a fresh Device starts "[Device deviceId=null ipAddress=null".
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[Device");
        b.append(" deviceId=");
        b.append(this.realmGet$deviceId());
        b.append(" ipAddress=");
        b.append(this.realmGet$ipAddress());
        b.append(" hostname=");
        b.append(this.realmGet$hostname());
        b.append(" ssid=");
        b.append(this.realmGet$ssid());
        b.append(" subjectName=");
        b.append(this.realmGet$subjectName());
        b.append(" subjectGender=");
        b.append(this.realmGet$subjectGender());
        b.append(" subjectDob=");
        b.append(this.realmGet$subjectDob());
        b.append(" subjectIsPremature=");
        b.append(this.realmGet$subjectIsPremature());
        b.append(" isPairedSecure=");
        b.append(this.realmGet$isPairedSecure());
        b.append(" criticalUpdateInProgress=");
        b.append(this.realmGet$criticalUpdateInProgress());
        b.append(" otaUpdateType=");
        b.append(this.realmGet$otaUpdateType());
        b.append(" carePlus=");
        b.append(this.realmGet$carePlus());
        b.append("]");

        return b.toString();
    }

    /**
     * Accessors for deviceId. Every realmGet$/realmSet$ pair below reads or writes the plain field
     * directly, and the methods above go only through them, so a RealmObjectProxy subclass that
     * overrides them sees each access.
     */
    public String realmGet$deviceId() {
        return deviceId;
    }

    public void realmSet$deviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String realmGet$subjectName() {
        return subjectName;
    }

    public void realmSet$subjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String realmGet$subjectDob() {
        return subjectDob;
    }

    public void realmSet$subjectDob(String subjectDob) {
        this.subjectDob = subjectDob;
    }

    public String realmGet$subjectGender() {
        return subjectGender;
    }

    public void realmSet$subjectGender(String subjectGender) {
        this.subjectGender = subjectGender;
    }

    public boolean realmGet$subjectIsPremature() {
        return subjectIsPremature;
    }

    public void realmSet$subjectIsPremature(boolean subjectIsPremature) {
        this.subjectIsPremature = subjectIsPremature;
    }

    /**
     * Returns the raw int; isPrimaryUser() gives the boolean view.
     */
    public int realmGet$isPrimaryUser() {
        return isPrimaryUser;
    }

    public void realmSet$isPrimaryUser(int isPrimaryUser) {
        this.isPrimaryUser = isPrimaryUser;
    }

    public String realmGet$subjectRelation() {
        return subjectRelation;
    }

    public void realmSet$subjectRelation(String subjectRelation) {
        this.subjectRelation = subjectRelation;
    }

    public String realmGet$ssid() {
        return ssid;
    }

    public void realmSet$ssid(String ssid) {
        this.ssid = ssid;
    }

    public String realmGet$ipAddress() {
        return ipAddress;
    }

    public void realmSet$ipAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String realmGet$hostname() {
        return hostname;
    }

    public void realmSet$hostname(String hostname) {
        this.hostname = hostname;
    }
    public String realmGet$mac() {
        return mac;
    }

    public void realmSet$mac(String mac) {
        this.mac = mac;
    }

    public float realmGet$signalLevel() {
        return signalLevel;
    }

    public void realmSet$signalLevel(float signalLevel) {
        this.signalLevel = signalLevel;
    }

    public String realmGet$signalQuality() {
        return signalQuality;
    }

    public void realmSet$signalQuality(String signalQuality) {
        this.signalQuality = signalQuality;
    }

    public String realmGet$frequency() {
        return frequency;
    }

    public void realmSet$frequency(String frequency) {
        this.frequency = frequency;
    }

    public String realmGet$txBitrate() {
        return txBitrate;
    }

    public void realmSet$txBitrate(String txBitrate) {
        this.txBitrate = txBitrate;
    }

    public int realmGet$throttleRate() {
        return throttleRate;
    }

    public void realmSet$throttleRate(int throttleRate) {
        this.throttleRate = throttleRate;
    }

    public String realmGet$fingerprint() {
        return fingerprint;
    }

    public void realmSet$fingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String realmGet$nonce() {
        return nonce;
    }

    public void realmSet$nonce(String nonce) {
        this.nonce = nonce;
    }

    public boolean realmGet$isPaired() {
        return isPaired;
    }

    public void realmSet$isPaired(boolean isPaired) {
        this.isPaired = isPaired;
    }

    public float realmGet$temperature() {
        return temperature;
    }

    public void realmSet$temperature(float temperature) {
        this.temperature = temperature;
    }

    public float realmGet$humidity() {
        return humidity;
    }

    public void realmSet$humidity(float humidity) {
        this.humidity = humidity;
    }

    public boolean realmGet$onMovement() {
        return onMovement;
    }

    public void realmSet$onMovement(boolean onMovement) {
        this.onMovement = onMovement;
    }

    public boolean realmGet$onNoMovement() {
        return onNoMovement;
    }

    public void realmSet$onNoMovement(boolean onNoMovement) {
        this.onNoMovement = onNoMovement;
    }

    public boolean realmGet$onSound() {
        return onSound;
    }

    public void realmSet$onSound(boolean onSound) {
        this.onSound = onSound;
    }

    public boolean realmGet$onAsleepAwake() {
        return onAsleepAwake;
    }

    public void realmSet$onAsleepAwake(boolean onAsleepAwake) {
        this.onAsleepAwake = onAsleepAwake;
    }

    public boolean realmGet$onOffline() {
        return onOffline;
    }

    public void realmSet$onOffline(boolean onOffline) {
        this.onOffline = onOffline;
    }

    public boolean realmGet$alarmTone() {
        return alarmTone;
    }

    public void realmSet$alarmTone(boolean alarmTone) {
        this.alarmTone = alarmTone;
    }

    public boolean realmGet$onAsleep() {
        return onAsleep;
    }

    public void realmSet$onAsleep(boolean onAsleep) {
        this.onAsleep = onAsleep;
    }

    public boolean realmGet$onAwake() {
        return onAwake;
    }

    public void realmSet$onAwake(boolean onAwake) {
        this.onAwake = onAwake;
    }

    public boolean realmGet$onIllnessDetection() {
        return onIllnessDetection;
    }

    public void realmSet$onIllnessDetection(boolean onIllnessDetection) {
        this.onIllnessDetection = onIllnessDetection;
    }

    public String realmGet$mikuVersion() {
        return mikuVersion;
    }

    public void realmSet$mikuVersion(String mikuVersion) {
        this.mikuVersion = mikuVersion;
    }

    public boolean realmGet$isPairedSecure() {
        return isPairedSecure;
    }

    public void realmSet$isPairedSecure(boolean isPairedSecure) {
        this.isPairedSecure = isPairedSecure;
    }

    public int realmGet$videoQuality() {
        return videoQuality;
    }

    public void realmSet$videoQuality(int videoQuality) {
        this.videoQuality = videoQuality;
    }

    public boolean realmGet$criticalUpdateInProgress() {
        return criticalUpdateInProgress;
    }

    public void realmSet$criticalUpdateInProgress(boolean criticalUpdateInProgress) {
        this.criticalUpdateInProgress = criticalUpdateInProgress;
    }

    /**
     * Returns the stored array itself rather than a copy, and the setter stores the given
     * reference, so changing the array's contents changes this Device.
     */
    public byte[] realmGet$screenshot() {
        return screenshot;
    }

    public void realmSet$screenshot(byte[] screenshot) {
        this.screenshot = screenshot;
    }

    public String realmGet$rendCert() {
        return rendCert;
    }

    public void realmSet$rendCert(String rendCert) {
        this.rendCert = rendCert;
    }

    /**
     * Read and written by roi(), correctEmptyRoi() and the constructors; nothing here limits the
     * values to a range.
     */
    public float realmGet$corner1x() {
        return corner1x;
    }

    public void realmSet$corner1x(float corner1x) {
        this.corner1x = corner1x;
    }

    public float realmGet$corner1y() {
        return corner1y;
    }

    public void realmSet$corner1y(float corner1y) {
        this.corner1y = corner1y;
    }

    public float realmGet$corner2x() {
        return corner2x;
    }

    public void realmSet$corner2x(float corner2x) {
        this.corner2x = corner2x;
    }

    public float realmGet$corner2y() {
        return corner2y;
    }

    public void realmSet$corner2y(float corner2y) {
        this.corner2y = corner2y;
    }

    public float realmGet$corner3x() {
        return corner3x;
    }

    public void realmSet$corner3x(float corner3x) {
        this.corner3x = corner3x;
    }

    public float realmGet$corner3y() {
        return corner3y;
    }

    public void realmSet$corner3y(float corner3y) {
        this.corner3y = corner3y;
    }

    public float realmGet$corner4x() {
        return corner4x;
    }

    public void realmSet$corner4x(float corner4x) {
        this.corner4x = corner4x;
    }

    public float realmGet$corner4y() {
        return corner4y;
    }

    public void realmSet$corner4y(float corner4y) {
        this.corner4y = corner4y;
    }

    public boolean realmGet$cornersValid() {
        return cornersValid;
    }

    public void realmSet$cornersValid(boolean cornersValid) {
        this.cornersValid = cornersValid;
    }

    /**
     * Null when the DeviceDetails constructor found no update type; otaUpdate() passes it on as
     * is.
     */
    public String realmGet$otaUpdateType() {
        return otaUpdateType;
    }

    public void realmSet$otaUpdateType(String otaUpdateType) {
        this.otaUpdateType = otaUpdateType;
    }

    public String realmGet$otaUpdateDuration() {
        return otaUpdateDuration;
    }

    public void realmSet$otaUpdateDuration(String otaUpdateDuration) {
        this.otaUpdateDuration = otaUpdateDuration;
    }

    public int realmGet$deviceVersion() {
        return deviceVersion;
    }

    public void realmSet$deviceVersion(int deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public boolean realmGet$pinchToZoom() {
        return pinchToZoom;
    }

    public void realmSet$pinchToZoom(boolean pinchToZoom) {
        this.pinchToZoom = pinchToZoom;
    }

    public boolean realmGet$carePlus() {
        return carePlus;
    }

    public void realmSet$carePlus(boolean carePlus) {
        this.carePlus = carePlus;
    }

    public boolean realmGet$irSensitivity() {
        return irSensitivity;
    }

    public void realmSet$irSensitivity(boolean irSensitivity) {
        this.irSensitivity = irSensitivity;
    }

    public boolean realmGet$deviceLEDSlider() {
        return deviceLEDSlider;
    }

    public void realmSet$deviceLEDSlider(boolean deviceLEDSlider) {
        this.deviceLEDSlider = deviceLEDSlider;
    }

    public boolean realmGet$soundSensitivity() {
        return soundSensitivity;
    }

    public void realmSet$soundSensitivity(boolean soundSensitivity) {
        this.soundSensitivity = soundSensitivity;
    }

    public boolean realmGet$asleepSensitivity() {
        return asleepSensitivity;
    }

    public void realmSet$asleepSensitivity(boolean asleepSensitivity) {
        this.asleepSensitivity = asleepSensitivity;
    }

    public boolean realmGet$awakeSensitivity() {
        return awakeSensitivity;
    }

    public void realmSet$awakeSensitivity(boolean awakeSensitivity) {
        this.awakeSensitivity = awakeSensitivity;
    }

    public boolean realmGet$networkManagement() {
        return networkManagement;
    }

    public void realmSet$networkManagement(boolean networkManagement) {
        this.networkManagement = networkManagement;
    }

    public boolean realmGet$ambientLightLevel() {
        return ambientLightLevel;
    }

    public void realmSet$ambientLightLevel(boolean ambientLightLevel) {
        this.ambientLightLevel = ambientLightLevel;
    }

    public boolean realmGet$devicePositioning() {
        return devicePositioning;
    }

    public void realmSet$devicePositioning(boolean devicePositioning) {
        this.devicePositioning = devicePositioning;
    }

    public boolean realmGet$infocenter() {
        return infocenter;
    }

    public void realmSet$infocenter(boolean infocenter) {
        this.infocenter = infocenter;
    }

    public boolean realmGet$allowIpv6() {
        return allowIpv6;
    }

    public void realmSet$allowIpv6(boolean allowIpv6) {
        this.allowIpv6 = allowIpv6;
    }

    public boolean realmGet$analyticsShowAway() {
        return analyticsShowAway;
    }

    public void realmSet$analyticsShowAway(boolean analyticsShowAway) {
        this.analyticsShowAway = analyticsShowAway;
    }

    public boolean realmGet$referrals() {
        return referrals;
    }

    public void realmSet$referrals(boolean referrals) {
        this.referrals = referrals;
    }

    public boolean realmGet$ambientSoundLevel() {
        return ambientSoundLevel;
    }

    public void realmSet$ambientSoundLevel(boolean ambientSoundLevel) {
        this.ambientSoundLevel = ambientSoundLevel;
    }

    public boolean realmGet$showRatings() {
        return showRatings;
    }

    public void realmSet$showRatings(boolean showRatings) {
        this.showRatings = showRatings;
    }

    public boolean realmGet$useNACK() {
        return useNACK;
    }

    public void realmSet$useNACK(boolean useNACK) {
        this.useNACK = useNACK;
    }

    /**
     * Starts at 30 in every constructor and is checked for equality in compareTo.
     */
    public int realmGet$maxActivityDays() {
        return maxActivityDays;
    }

    public void realmSet$maxActivityDays(int maxActivityDays) {
        this.maxActivityDays = maxActivityDays;
    }

    public String realmGet$deviceAccess() {
        return deviceAccess;
    }

    public void realmSet$deviceAccess(String deviceAccess) {
        this.deviceAccess = deviceAccess;
    }

    public String realmGet$vitalsDisplay() {
        return vitalsDisplay;
    }

    public void realmSet$vitalsDisplay(String vitalsDisplay) {
        this.vitalsDisplay = vitalsDisplay;
    }

    /**
     * showActivityPaywall reads this getter; any value other than the four accepted strings turns
     * the paywall on.
     */
    public String realmGet$activityDisplay() {
        return activityDisplay;
    }

    public void realmSet$activityDisplay(String activityDisplay) {
        this.activityDisplay = activityDisplay;
    }

    public boolean realmGet$honorDuringOnboardROI() {
        return honorDuringOnboardROI;
    }

    public void realmSet$honorDuringOnboardROI(boolean honorDuringOnboardROI) {
        this.honorDuringOnboardROI = honorDuringOnboardROI;
    }

    public String realmGet$irMode() {
        return irMode;
    }

    public void realmSet$irMode(String irMode) {
        this.irMode = irMode;
    }

    public String realmGet$led() {
        return led;
    }

    public void realmSet$led(String led) {
        this.led = led;
    }

    public String realmGet$ledBrightness() {
        return ledBrightness;
    }

    public void realmSet$ledBrightness(String ledBrightness) {
        this.ledBrightness = ledBrightness;
    }

    public String realmGet$standbyMode() {
        return standbyMode;
    }

    public void realmSet$standbyMode(String standbyMode) {
        this.standbyMode = standbyMode;
    }

    public int realmGet$soundSensitivityValue() {
        return soundSensitivityValue;
    }

    public void realmSet$soundSensitivityValue(int soundSensitivityValue) {
        this.soundSensitivityValue = soundSensitivityValue;
    }

    public int realmGet$asleepSensitivityValue() {
        return asleepSensitivityValue;
    }

    public void realmSet$asleepSensitivityValue(int asleepSensitivityValue) {
        this.asleepSensitivityValue = asleepSensitivityValue;
    }

    public int realmGet$awakeSensitivityValue() {
        return awakeSensitivityValue;
    }

    public void realmSet$awakeSensitivityValue(int awakeSensitivityValue) {
        this.awakeSensitivityValue = awakeSensitivityValue;
    }

    public String realmGet$connectionStatus() {
        return connectionStatus;
    }

    public void realmSet$connectionStatus(String connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public String realmGet$careplusEnvironment() {
        return careplusEnvironment;
    }

    public void realmSet$careplusEnvironment(String careplusEnvironment) {
        this.careplusEnvironment = careplusEnvironment;
    }

    public String realmGet$historyDisplay() {
        return historyDisplay;
    }

    public void realmSet$historyDisplay(String historyDisplay) {
        this.historyDisplay = historyDisplay;
    }

    public boolean realmGet$liveSleepDisplay() {
        return liveSleepDisplay;
    }

    public void realmSet$liveSleepDisplay(boolean liveSleepDisplay) {
        this.liveSleepDisplay = liveSleepDisplay;
    }

    /**
     * showUnlockedCarePlusContent compares this value with "careplus" and treats null as locked.
     */
    public String realmGet$careplusDisplay() {
        return careplusDisplay;
    }

    public void realmSet$careplusDisplay(String careplusDisplay) {
        this.careplusDisplay = careplusDisplay;
    }
}
