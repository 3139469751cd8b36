package de.lorrovik.walletlite.gui;

/**
 * Parst API-Antworten (ueber Gson).
 */
public final class JsonParser {

    private JsonParser() {}

    public static JsonValue parse(String json) {
        return new JsonValue(com.google.gson.JsonParser.parseString(json));
    }
}
