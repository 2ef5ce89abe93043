/*
 * Holds a temperature and humidity reading, built either from two floats or decoded from a
 * ByteBuffer together with its timestamp. toString renders it as JSON, and size() gives the
 * 16-byte binary length.
 */
package com.taldalio.mikucare.pipe.data;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public class TemperaturePacket {
    public int epochSeconds;
    public int epochMilliseconds;
    public final float temperature;
    public final float humidity;

    /**
     * Leaves both timestamp fields at 0; they are not final, so they can be assigned later.
     */
    public TemperaturePacket(float temperature, float humidity) {
        this.temperature = temperature;
        this.humidity = humidity;
    }

    public TemperaturePacket(ByteBuffer buffer) {
        // Reads two ints then two floats, 16 bytes, matching size(): 4*2 + 4*2.
        this.epochSeconds = buffer.getInt();
        this.epochMilliseconds = buffer.getInt();
        this.temperature = buffer.getFloat();
        this.humidity = buffer.getFloat();
    }

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("epochSeconds", epochSeconds);
            jsonObject.put("epochMilliseconds", epochMilliseconds);
            jsonObject.put("temperature", temperature);
            jsonObject.put("humidity", humidity);

            return jsonObject.toString();
        } catch (JSONException e) {
            // Any JSONException yields an empty string rather than an exception.
            return "";
        }
    }

    public static int size() {
        return (Integer.SIZE / Byte.SIZE) * 2 + (Float.SIZE / Byte.SIZE) * 2;
    }
}
