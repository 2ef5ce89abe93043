/*
 * Carries one API request or reply as plain public mutable fields, alongside string constants
 * grouped by prefix for request codes, states, network actions and infrared modes.
 */
package com.taldalio.mikucare.pipe.data;

import com.taldalio.mikucare.models.WifiNetworkScan;

import java.util.ArrayList;
import java.util.List;

public class ApiPacket {
    /**
     * These constants are only declared here; the fields below are ordinary Strings, so nothing in
     * this class restricts them to these values.
     */
    public static final String REQUESTCODE_AUDIO = "audio";
    public static final String REQUESTCODE_MUSIC_CONTROL = "music_control";
    public static final String REQUESTCODE_SENSITIVITY = "sensitivity";
    public static final String REQUESTCODE_IRMODE = "irmode";
    public static final String REQUESTCODE_BRIGHTNESS = "brightness";
    public static final String REQUESTCODE_MIKULED = "mikuled";
    public static final String REQUESTCODE_RENDEZVOUS = "rendezvous";
    public static final String REQUESTCODE_NET_CTL = "net_ctl";
    public static final String REQUESTCODE_ENVDATA = "getenvdata";
    public static final String REQUESTCODE_STANDBY = "standby";
    public static final String REQUESTCODE_ROI = "roi";
    public static final String REQUESTCODE_GET_OTP = "get_otp";

    public static final String STATE_ACTIVE = "active";
    public static final String STATE_INACTIVE = "inactive";

    public static final String ACTION_GET_SCAN = "get_scan";
    public static final String ACTION_GET_SAVED = "get_saved";
    public static final String ACTION_DELETE = "delete";

    public static final String IRMODE_AUTO = "AUTO";
    public static final String IRMODE_ON = "ON";
    public static final String IRMODE_OFF = "OFF";

    public String requestcode;
    public String state;
    public String song;
    public String mute;
    public int volume;
    /**
     * Starts at -1 rather than 0, so an index that was never set can be told apart from the first
     * position.
     */
    public int index = -1;
    public String Titles;
    /**
     * Starts as an empty list, so a fresh instance can be iterated without a null check unless the
     * field is replaced.
     */
    public List<WifiNetworkScan> networks = new ArrayList<>();
    public String requestID;
    public String status;
    public String level;
    public int sound;
    public String IRmode;
    public float temperature;
    public float humidity;
    public int id;
    public String action;
    public int sleepTime;
    public int wakeTime;
    public int duration;
    public int miclevel;
    public String rendCert;
    public String otp;
}
