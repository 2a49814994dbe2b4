package com.garrotor.advert.internal.json;

import android.util.JsonReader;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads a JSON document one token at a time, on the platform's streaming reader.
 */
public class JsonStreamReader implements Closeable {

    private final JsonReader reader;

    public JsonStreamReader(Reader in) {
        reader = new JsonReader(in);
    }

    public void beginObject() throws IOException {
        reader.beginObject();
    }

    public void endObject() throws IOException {
        reader.endObject();
    }

    public void beginArray() throws IOException {
        reader.beginArray();
    }

    public void endArray() throws IOException {
        reader.endArray();
    }

    public boolean hasNext() throws IOException {
        return reader.hasNext();
    }

    public JsonStreamToken peek() throws IOException {
        return JsonStreamToken.valueOf(reader.peek().name());
    }

    public String nextName() throws IOException {
        return reader.nextName();
    }

    public String nextString() throws IOException {
        return reader.nextString();
    }

    public int nextInt() throws IOException {
        return reader.nextInt();
    }

    public double nextDouble() throws IOException {
        return reader.nextDouble();
    }

    public void skipValue() throws IOException {
        reader.skipValue();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
