/*
 * Holds the public fields of one alarm message, with volume starting at -1 until set.
 */
package com.taldalio.mikucare.pipe.data;

public class AlarmPacket {
    public String type;
    public String state;
    public int eventId;
    public String requestcode;
    public String song;
    public long time;
    public int volume = -1;
    public int duration;
    public int index;
    public int remaining;
}
