/*
 * Wraps every Gson adapter so that a value it cannot read becomes null instead of aborting the
 * whole parse. Writing passes straight through; on a read failure the error is logged and the rest
 * of the bad value is skipped, so the reader stays in step for the fields after it.
 */
package com.taldalio.mikucare.services.adapters;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import timber.log.Timber;

public class InvalidTypeParserFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // The delegate is the adapter Gson would have used without this factory; asking for it
        // with this skips the factory, so it does not wrap itself forever.
        final TypeAdapter<T> adapter = gson.getDelegateAdapter(this, type);

        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                adapter.write(out, value);
            }

            @Override
            public T read(JsonReader reader) throws IOException {
                T object;
                try {
                    object = adapter.read(reader);
                } catch (Throwable t) {
                    Timber.e("Unable to parse json: %s", t.getLocalizedMessage());
                    consumeAll(reader);
                    object = null;
                }

                return object;
            }

            // Skips one complete value at the reader's position, recursing into arrays and objects
            // and pairing each name with its value; numbers are read as strings so no numeric
            // conversion can fail.
            private void consumeAll(JsonReader reader) throws IOException {
                if (reader.hasNext()) {
                    JsonToken token = reader.peek();
                    if (token == JsonToken.STRING) {
                        reader.nextString();
                    } else if (token == JsonToken.BEGIN_ARRAY) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            consumeAll(reader);
                        }
                        reader.endArray();
                    } else if (token == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            consumeAll(reader);
                        }
                        reader.endObject();
                    } else if (token == JsonToken.END_ARRAY) {
                        reader.endArray();
                    } else if (token == JsonToken.END_OBJECT) {
                        reader.endObject();
                    } else if (token == JsonToken.NUMBER) {
                        reader.nextString();
                    } else if (token == JsonToken.BOOLEAN) {
                        reader.nextBoolean();
                    } else if (token == JsonToken.NAME) {
                        reader.nextName();
                        consumeAll(reader);
                    } else if (token == JsonToken.NULL) {
                        reader.nextNull();
                    }
                }
            }
        };
    }
}
