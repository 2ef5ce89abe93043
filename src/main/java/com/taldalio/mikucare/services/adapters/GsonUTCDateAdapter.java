/*
 * Formats dates with a pattern that has milliseconds, and parses with that pattern first, falling
 * back to one without them. Both methods share the two formatters under the adapter's lock.
 */
package com.taldalio.mikucare.services.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes java.util.Date as ISO-8601 text in UTC, such as "2024-05-01T08:30:00.000Z".
 * Text without milliseconds is read too.
 */
public class GsonUTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    private final DateFormat dateFormat;
    private final DateFormat dateFormatNoMillis;

    public GsonUTCDateAdapter() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // 'Z' is a quoted literal in the pattern, not a zone, so the formatter's zone must be set
        // to UTC or times would shift to the device's zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormatNoMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormatNoMillis.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    // SimpleDateFormat is not thread safe, and one adapter serves every call of a client.
    @Override
    public synchronized JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(dateFormat.format(date));
    }

    @Override
    public synchronized Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        String text = json.getAsString();
        try {
            // Example: "2024-05-01T08:30:00Z" has no ".SSS" part, so this parse throws and the
            // next one reads it.
            return dateFormat.parse(text);
        } catch (ParseException e) {
            try {
                return dateFormatNoMillis.parse(text);
            } catch (ParseException e2) {
                // Text matching neither pattern, such as one with a "+02:00" offset, fails with
                // the text as the message.
                throw new JsonParseException(text, e2);
            }
        }
    }
}
