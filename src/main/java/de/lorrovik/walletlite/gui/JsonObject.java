package de.lorrovik.walletlite.gui;

/**
 * Ein JSON-Objekt einer API-Antwort.
 */
public final class JsonObject {

    private final com.google.gson.JsonObject object;

    JsonObject(com.google.gson.JsonObject object) {
        this.object = object;
    }

    public boolean has(String key) {
        return object.has(key);
    }

    public JsonValue get(String key) {
        return new JsonValue(object.get(key));
    }

    public JsonObject getObject(String key) {
        return new JsonObject(object.getAsJsonObject(key));
    }

    public JsonArray getArray(String key) {
        return new JsonArray(object.getAsJsonArray(key));
    }
}
