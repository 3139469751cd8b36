/*
 * Exercises the price history store: capped recording with symbols folded to upper case, change
 * lookups over time ranges, age labels and sparklines. The helper writes samples straight into the
 * samples map with timestamps counted back from now, so each test controls the sample ages
 * exactly.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorrovik.walletlite.gui.PriceHistory.Sample;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PriceHistoryTest extends PluginTest {

    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24 * HOUR;

    /**
     * ages[i] is how long before now sample i was taken, and it pairs with prices[i]. The list
     * replaces any earlier samples of that symbol.
     */
    private PriceHistory history(String symbol, long[] ages, double... prices) {
        List<Sample> list = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < prices.length; i++) {
            list.add(new Sample(now - ages[i], prices[i]));
        }
        plugin.getPriceHistory().samples.put(symbol, list);
        return plugin.getPriceHistory();
    }

    @Test
    void recordKeepsTheNewestPointsUpToTheCap() throws Exception {
        config.set("history.price_points_max", 3);
        start();
        PriceHistory h = plugin.getPriceHistory();
        for (int i = 1; i <= 5; i++) {
            h.record("sol", i * 10);
        }
        // A zero price and a null symbol are both dropped, so SOL keeps the newest three of 10 to
        // 50 and stays the only key.
        h.record("SOL", 0);
        h.record(null, 5);
        assertEquals(List.of(30.0, 40.0, 50.0), h.samples.get("SOL").stream().map(s -> s.p).toList());
        assertEquals(1, h.samples.size());
    }

    @Test
    void changeUsesTheNewestSampleOldEnoughForTheRange() throws Exception {
        start();
        // The samples are 10 days, 2 days and 1 hour old, with prices 100, 150 and 180.
        PriceHistory h = history("XYZ", new long[] {10 * DAY, 2 * DAY, HOUR}, 100, 150, 180);
        // D1 takes the newest sample at least a day old, which is 150, not the hour-old 180. That
        // gives delta 200 − 150 = 50 and percent 50 / 150 ≈ 33.33.
        PriceHistory.PriceChange day = h.changeSince("XYZ", TimeRange.D1, 200);
        assertEquals(150, day.from, 1e-9);
        assertEquals(50, day.delta, 1e-9);
        assertEquals(33.3333, day.percent, 1e-4);
        // Only the 10-day sample is a week old, so W1 compares with 100: (200 − 100) / 100 = 100
        // percent. Lower-case "xyz" finds the same entry.
        assertEquals(100, h.changePercent("xyz", 200, TimeRange.W1), 1e-9);
        assertEquals(100, h.changeSince("XYZ", TimeRange.ALL, 200).from, 1e-9);
        // No sample is a month old, so M1 gives null and changePercent gives NaN.
        assertNull(h.changeSince("XYZ", TimeRange.M1, 200), "history younger than the range");
        assertTrue(Double.isNaN(h.changePercent("XYZ", 200, TimeRange.M1)));
        // The label shows the age of the oldest sample.
        assertEquals("~10d", h.ageLabel("XYZ"));

        history("ONE", new long[] {5 * HOUR}, 100);
        assertNull(h.changeSince("ONE", TimeRange.ALL, 120), "one sample is not a change");
        assertNull(h.sparkline("ONE", 120));
        assertEquals("~5h", h.ageLabel("ONE"));
        assertEquals("—", h.ageLabel("NONE"));
    }

    @Test
    void sparklineIsFlatGreenOrRed() throws Exception {
        start();
        PriceHistory h = history("FLAT", new long[] {HOUR / 2, HOUR / 4}, 5, 5);
        // Each sparkline is ten characters long. Equal values draw a grey flat line with no
        // trailing §r.
        assertEquals("§7▄▄▄▄▄▄▄▄▄▄", h.sparkline("FLAT", 5));
        assertEquals("<1h", h.ageLabel("FLAT"));
        history("UP", new long[] {3 * HOUR, 2 * HOUR, HOUR}, 10, 12, 14);
        // The current price is the last point. Rising values 10, 12, 14, 16 climb from ▁ to █ in
        // green, while falling values 20, 10, 10 are drawn in red.
        assertEquals("§a▁▁▃▃▃▃▆▆▆█§r", h.sparkline("UP", 16));
        history("DOWN", new long[] {2 * HOUR, HOUR}, 20, 10);
        assertEquals("§c████▁▁▁▁▁▁§r", h.sparkline("DOWN", 10));
    }
}
