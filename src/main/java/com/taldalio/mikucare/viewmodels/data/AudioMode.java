/*
 * String constants for the three audio modes; the class holds no state.
 */
package com.taldalio.mikucare.viewmodels.data;

public final class AudioMode {
    public static final String BACKGROUND = "background";
    public static final String FOREGROUND = "foreground";
    public static final String OFF = "off";
}
