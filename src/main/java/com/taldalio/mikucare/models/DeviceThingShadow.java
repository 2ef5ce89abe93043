/*
 * Wraps a single ThingShadow value, with no other fields or logic.
 */
package com.taldalio.mikucare.models;

public class DeviceThingShadow {
    public ThingShadow shadow;
}
