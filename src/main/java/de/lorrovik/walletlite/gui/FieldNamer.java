package de.lorrovik.walletlite.gui;

/** Liefert einen Namen für ein reflektiertes Feld. */
public interface FieldNamer {
    /**
     * This is the only abstract method, so a lambda or method reference can implement it.
     */
    String nameOf(java.lang.reflect.Field field);
}
