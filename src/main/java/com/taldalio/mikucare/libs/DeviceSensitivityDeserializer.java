/*
 * A Gson deserializer that builds a DeviceSensitivity from the sound, sleepTime and wakeTime
 * members, turning each into an int with level.
 */
package com.taldalio.mikucare.libs;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.taldalio.mikucare.models.DeviceSensitivity;

import java.lang.reflect.Type;

/**
 * Reads a device's sensitivity object. The device sends the levels as numbers or as numeric
 * strings ("3"), because the app writes them as strings; both become ints. A missing, null or
 * unreadable level is 0.
 */
public class DeviceSensitivityDeserializer implements JsonDeserializer<DeviceSensitivity> {

    @Override
    public DeviceSensitivity deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || !json.isJsonObject()) {
            // A value that is not an object, such as an array or JSON null, gives a null
            // DeviceSensitivity instead of an error.
            return null;
        }
        JsonObject object = json.getAsJsonObject();
        return new DeviceSensitivity(
                level(object, "sound"),
                level(object, "sleepTime"),
                level(object, "wakeTime"));
    }

    private static int level(JsonObject object, String name) {
        JsonElement element = object.get(name);
        // Arrays, objects and JSON null all count as missing.
        if (element == null || !element.isJsonPrimitive()) {
            return 0;
        }
        try {
            // getAsInt also parses a numeric string, so "3" and 3 both give 3. "abc" or true
            // throws NumberFormatException and gives 0.
            return element.getAsJsonPrimitive().getAsInt();
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
