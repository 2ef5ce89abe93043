/*
 * Three integer sensitivity settings, for sound, sleep and wake, set together through the
 * constructor.
 */
package com.taldalio.mikucare.models;

public class DeviceSensitivity {
    public int sound;
    public int sleepTime;
    public int wakeTime;
    public DeviceSensitivity(int sound, int sleepTime, int wakeTime) {
        this.sound = sound;
        this.sleepTime = sleepTime;
        this.wakeTime = wakeTime;
    }
}
