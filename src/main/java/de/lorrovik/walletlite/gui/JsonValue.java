package de.lorrovik.walletlite.gui;

/**
 * Ein JSON-Wert einer API-Antwort.
 */
public final class JsonValue {

    private final com.google.gson.JsonElement element;

    JsonValue(com.google.gson.JsonElement element) {
        this.element = element;
    }

    public JsonObject asObject() {
        return new JsonObject(element.getAsJsonObject());
    }

    public double asDouble() {
        return element.getAsDouble();
    }

    public String asString() {
        return element.getAsString();
    }
}
