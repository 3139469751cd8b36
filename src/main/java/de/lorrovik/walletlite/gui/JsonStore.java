package de.lorrovik.walletlite.gui;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;

/**
 * Liest und schreibt Objekte als JSON (ueber Gson).
 */
public final class JsonStore {

    private final com.google.gson.Gson gson;

    JsonStore(com.google.gson.Gson gson) {
        this.gson = gson;
    }

    /**
     * Returns null for an empty input, as Gson does.
     */
    public <T> T fromJson(Reader reader, Type type) throws CorruptDataException {
        try {
            return gson.fromJson(reader, type);
        } catch (com.google.gson.JsonParseException e) {
            throw new CorruptDataException("Ungültiges JSON: " + e.getMessage(), e);
        }
    }

    public void toJson(Object value, Writer writer) throws IOException {
        try {
            gson.toJson(value, writer);
        } catch (com.google.gson.JsonIOException e) {
            throw e.getCause() instanceof IOException io ? io : new IOException(e);
        }
    }
}
