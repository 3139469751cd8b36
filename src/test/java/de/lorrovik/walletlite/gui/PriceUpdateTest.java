/*
 * Runs two full update rounds. The first load stores prices, scales the stock by the fetched
 * EURUSD=X rate and records one history sample per symbol. The second round, started by server
 * ticks, zeroes SOL and raises BTC: SOL keeps both its price and its single sample, while BTC gets
 * a second sample.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PriceUpdateTest extends PluginTest {

    @Test
    void fetchesConvertsAndRecordsPricesAndKeepsAFailedOne() throws Exception {
        stocks = Set.of("VOW3");
        // With this rate, VOW3 becomes 110.5 × 1.25 = 138.125.
        api.setPrice("EURUSD=X", 1.25);
        start();
        loadPrices();
        // The history asserts below need the VOW3 sample, so the wait includes it and not just the
        // log line.
        await("recorded", () -> logged("Krypto-Preise erfolgreich") && plugin.getPriceHistory().samples.containsKey("VOW3"));
        CryptoPrices crypto = plugin.getCryptoFetcher();
        assertEquals(65000, crypto.getPrice("BTC"), 1e-9);
        assertEquals(0.15, crypto.getPrice("DOGE"), 1e-12);
        assertEquals(110.5 * 1.25, plugin.getStockFetcher().getPrice("VOW3"), 1e-9);
        assertEquals(List.of(65000.0), prices("BTC"));
        assertEquals(List.of(110.5 * 1.25), prices("VOW3"));

        api.setPrice("solana", 0);
        api.setPrice("bitcoin", 66000);
        server.tick(100);
        await("second update", () -> logged("Krypto-Preise: einige Symbole konnten nicht abgerufen werden"));
        assertTrue(logged("Ungültiger Preis für SOL"));
        assertEquals(66000, crypto.getPrice("BTC"), 1e-9);
        assertEquals(150, crypto.getPrice("SOL"), 1e-9);
        assertEquals(List.of(150.0), prices("SOL"));
        assertEquals(List.of(65000.0, 66000.0), prices("BTC"));
    }

    private List<Double> prices(String symbol) {
        return plugin.getPriceHistory().samples.get(symbol).stream().map(s -> s.p).toList();
    }
}
