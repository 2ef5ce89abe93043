package com.taldalio.mikucare.models;

/**
 * Audio settings held as strings.
 */
public class DeviceAudio {
    public String volume;
    public String mute;
    public String mic;
}
