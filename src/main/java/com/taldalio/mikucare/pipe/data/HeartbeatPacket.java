/*
 * Holds one heartbeat message's fields; xethruUpgrade starts as false.
 */
package com.taldalio.mikucare.pipe.data;

public class HeartbeatPacket {
    public String type;
    public String deviceId;
    public String standby;
    public boolean xethruUpgrade = false;
}
