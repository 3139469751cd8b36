/*
 * Holds computed values process-wide by string key. getOrCompute runs the supplier only when the
 * key is absent, and clear drops every entry so values are recomputed on the next request.
 */
package de.lorrovik.walletlite.gui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Simpler statischer Cache fuer berechnete Werte.
 */
public final class StaticCache {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getOrCompute(String key, Supplier<T> supplier) {
        return (T) CACHE.computeIfAbsent(key, k -> supplier.get());
    }

    public static void clear() {
        CACHE.clear();
    }
}
