package de.lorrovik.walletlite.gui;

/**
 * Konfiguriert einen {@link JsonStore}.
 */
public final class JsonStoreBuilder {

    /** Eingerueckte Ausgabe statt einer einzigen Zeile. */
    public boolean prettyPrinting;

    public JsonStore build() {
        com.google.gson.GsonBuilder gson = new com.google.gson.GsonBuilder();
        if (prettyPrinting) {
            gson.setPrettyPrinting();
        }
        return new JsonStore(gson.create());
    }
}
