package com.taldalio.mikucare.pipe.data;

import java.nio.ByteBuffer;

/**
 * Binary sleep frame read in field order from the buffer's current position. respirationRate is a
 * float here, unlike in RespirationPacket.
 */
public class SleepPacket {
    public final int epochSeconds;
    public final int epochMilliseconds;
    public final int frameCounter;
    public final int sensorState;
    public final float respirationRate;
    public final float distance;
    public final int signalQuality;
    public final float movementSlow;
    public final float movementFast;

    /**
     * This takes a buffer and it will read this constructor based on the following order:
     * 1) epochSeconds
     * 2) epochMilliseconds
     * 3) frameCounter
     * 4) sensorState
     * 5) respirationRate
     * 6) distance
     * 7) signalQuality
     * 8) movementSlow
     * 9) movementFast
     *
     * @param buffer
     *      The buffer to parse using the constructor.
     */
    public SleepPacket(ByteBuffer buffer) {
        this.epochSeconds = buffer.getInt();
        this.epochMilliseconds = buffer.getInt();
        this.frameCounter = buffer.getInt();
        this.sensorState = buffer.getInt();
        this.respirationRate = buffer.getFloat();
        this.distance = buffer.getFloat();
        this.signalQuality = buffer.getInt();
        this.movementSlow = buffer.getFloat();
        this.movementFast = buffer.getFloat();
    }

    /**
     * @return 36 is the size of the fields of this packet in bytes.
     */
    public static int size() {
        // 4*4 + 5*4 = 36 bytes. This matches five int reads and four float reads, because
        // signalQuality is an int.
        return (Integer.SIZE / Byte.SIZE) * 4 + (Float.SIZE / Byte.SIZE) * 5;
    }
}
