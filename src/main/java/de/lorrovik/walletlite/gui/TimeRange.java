package de.lorrovik.walletlite.gui;

/**
 * Fixe Chart-Bereiche mit Label und Dauer in Millis fuer die Filterung.
 */
public enum TimeRange {

    /**
     * The L suffix keeps the products in long arithmetic. 365 days is 31,536,000,000 ms, which is
     * beyond int range.
     */
    D1("1D", 86_400_000L),             // 1 Tag
    W1("1W", 7 * 86_400_000L),         // 7 Tage
    M1("1M", 30 * 86_400_000L),        // 30 Tage
    Y1("1J", 365 * 86_400_000L),       // 365 Tage
    /**
     * Long.MAX_VALUE is a marker that PriceHistory checks for directly instead of subtracting it
     * from the current time.
     */
    ALL("ALL", Long.MAX_VALUE);        // gesamte gespeicherte Historie

    public final String label;
    /**
     * Dauer in Millisekunden (Long.MAX_VALUE fuer ALL).
     */
    final long durationMillis;

    TimeRange(String label, long durationMillis) {
        this.label = label;
        this.durationMillis = durationMillis;
    }
}
