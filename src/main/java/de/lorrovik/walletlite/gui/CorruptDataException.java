package de.lorrovik.walletlite.gui;

/**
 * Thrown by {@link JsonStore#fromJson} when a file does not hold valid JSON for the requested type.
 */
public final class CorruptDataException extends Exception {

    public CorruptDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
