package de.lorrovik.walletlite.gui;

/**
 * Ein JSON-Array einer API-Antwort.
 */
public final class JsonArray {

    private final com.google.gson.JsonArray array;

    JsonArray(com.google.gson.JsonArray array) {
        this.array = array;
    }

    public JsonValue first() {
        return new JsonValue(array.get(0));
    }
}
