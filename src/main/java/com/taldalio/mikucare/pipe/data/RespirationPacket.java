/*
 * Decodes one respiration frame from a ByteBuffer into final fields, or builds a placeholder whose
 * every field is -1. The binary constructor reads nine values in a fixed order, then reads a
 * trailing soundPeak float only if the position is still below the buffer's capacity. size() gives
 * the length including soundPeak, and toString renders all fields as a JSON object string.
 */
package com.taldalio.mikucare.pipe.data;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class RespirationPacket {
    public final int epochSeconds;
    public final int epochMilliseconds;
    public final int frameCounter;
    public final int sensorState;
    public final int respirationRate;
    public final float distance;
    public final float movement;
    public final int signalQuality;
    public final int elapsedSeconds;
    public final float soundPeak;

    /**
     * This is an all value set to -1 respiration packet.
     */
    public RespirationPacket() {
        // -1 in every field lets a reader recognise this placeholder by comparing any field
        // against -1.
        this.epochSeconds = -1;
        this.epochMilliseconds = -1;
        this.frameCounter = -1;
        this.sensorState = -1;
        this.respirationRate = -1;
        this.distance = -1f;
        this.movement = -1f;
        this.signalQuality = -1;
        this.elapsedSeconds = -1;
        this.soundPeak = -1f;
    }

    /**
     * This takes a buffer and it will read this constructor based on the following order:
     * 1) epochSeconds
     * 2) epochMilliseconds
     * 3) frameCounter
     * 4) sensorState
     * 5) respirationRate
     * 6) distance
     * 7) movement
     * 8) signalQuality
     * 9) elapsedSeconds
     * 10) soundPeak
     *
     * @param buffer
     *      The buffer to parse using the constructor.
     */
    public RespirationPacket(ByteBuffer buffer) {
        this.epochSeconds = buffer.getInt();
        this.epochMilliseconds = buffer.getInt();
        this.frameCounter = buffer.getInt();
        // The two masks keep only the low four bits, so sensorState is always 0 to 15; for
        // example, 0x1A3 becomes 0xA3 and then 0x3.
        this.sensorState = buffer.getInt() & 0xFF & 0x0F;
        this.respirationRate = buffer.getInt();
        this.distance = buffer.getFloat();
        this.movement = buffer.getFloat();
        this.signalQuality = buffer.getInt();
        this.elapsedSeconds = buffer.getInt();

        // The check uses capacity: a 36-byte buffer read from position 0 ends here and gets -1,
        // while a 40-byte buffer yields the trailing float.
        if (buffer.position() < buffer.capacity()) {
            this.soundPeak = buffer.getFloat();
        } else {
            this.soundPeak = -1f;
        }
    }

    public static int size() {
        // 6*4 + 4*4 = 40 bytes, the same as seven ints plus three floats, soundPeak included.
        return (Integer.SIZE / Byte.SIZE) * 6 + (Float.SIZE / Byte.SIZE) * 4;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("epochSeconds", epochSeconds);
            jsonObject.put("epochMilliseconds", epochMilliseconds);
            jsonObject.put("frameCounter", frameCounter);
            jsonObject.put("sensorState", sensorState);
            jsonObject.put("respirationRate", respirationRate);
            jsonObject.put("distance", distance);
            jsonObject.put("movement", movement);
            jsonObject.put("signalQuality", signalQuality);
            jsonObject.put("elapsedSeconds", elapsedSeconds);
            jsonObject.put("soundPeak", soundPeak);

            return jsonObject.toString();
        } catch (JSONException e) {
            // A JSONException from put, such as org.json rejecting a NaN or infinite value, gives
            // an empty string instead of propagating.
            return "";
        }
    }
}
