/*
 * Holds a single string field and no logic.
 */
package com.taldalio.mikucare.models;

public class DevicePipe {
    public String me;
}
