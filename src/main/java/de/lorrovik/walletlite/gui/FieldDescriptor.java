package de.lorrovik.walletlite.gui;

import java.lang.reflect.Field;
import java.util.Objects;

/**
 * Hält ein reflektiertes Feld; die Textform ist die des Felds.
 */
public final class FieldDescriptor {
    private final Field field;
    public FieldDescriptor(Field field) {
        // A null field is rejected here, so toString cannot fail later.
        this.field = Objects.requireNonNull(field);
    }
    @Override public final String toString() { return field.toString(); }
}
