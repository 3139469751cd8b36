/*
 * Declares two boolean queries: a readiness state and an enabled state.
 */
package de.lorrovik.walletlite.gui;

public interface Readiness {
    boolean isReady();
    boolean isEnabled();
}
