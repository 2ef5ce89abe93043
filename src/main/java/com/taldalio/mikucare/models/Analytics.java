/*
 * Mutable record of one analytics sample at a point in time: sensor readings, a sound state code
 * and a list of state labels taken from the string constants. Fields are public and are set
 * directly or through the constructors.
 */
package com.taldalio.mikucare.models;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class Analytics {
    public static final String ANALYTICS_STATE_MOVEMENT = "movement";
    public static final String ANALYTICS_STATE_BREATHING = "breathing";
    public static final String ANALYTICS_STATE_NO_MOVEMENT = "no_movement";
    public static final String ANALYTICS_STATE_NO_DATA = "no_data";
    public static final String ANALYTICS_STATE_AWAY = "away";

    public static final int SOUND_STATE_IDLE = 0;
    public static final int SOUND_STATE_FILE_PLAYBACK = 1;
    public static final int SOUND_STATE_TWO_WAY_TALK = 2;

    public DateTime time;
    public double bpm;
    public double avgSound;
    public double temp;
    public double humid;
    public int pctLux;
    public int soundState;
    public String state;
    public List<String> states = new ArrayList<>();

    public Analytics() { }

    /**
     * Marks the sample as having no data: state becomes no_data and the list holds only that
     * label.
     */
    public Analytics(DateTime time) {
        this.time = time;
        this.state = ANALYTICS_STATE_NO_DATA;
        this.states = new ArrayList<>();
        this.states.add(state);
    }

    /**
     * Leaves state and soundState unset and stores the caller's list reference as given.
     */
    public Analytics(DateTime time, double bpm, double temp, double humid, int pctLux,
                     List<String> states) {
        this.time = time;
        this.bpm = bpm;
        this.temp = temp;
        this.humid = humid;
        this.pctLux = pctLux;
        this.states = states;
    }

    @Override
    public String toString() {
        // Requires time to be set; the no-argument constructor leaves it null.
        return "[Analytics time=" + this.time.toString() + "]";
    }
}
