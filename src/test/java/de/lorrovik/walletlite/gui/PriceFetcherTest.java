/*
 * Checks how the price fetchers treat rejected quotes and euro pricing. Each test seeds the
 * fetchers' prices maps or the api quotes and starts the plugin. It then either loads prices or
 * advances the server so an update round runs, waits for the expected log lines and reads back the
 * stored prices.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

class PriceFetcherTest extends PluginTest {

    @Test
    void anInvalidPriceIsLoggedAndKeepsTheOldOne() throws Exception {
        stocks = Set.of("AAPL");
        start();
        // The seeded old prices give the rejected quotes a value to fall back to.
        plugin.getCryptoFetcher().prices.put("BTC", 60_000.0);
        plugin.getStockFetcher().prices.put("AAPL", 150.0);
        // A quote of 0 is rejected: BTC is reported together with its api_id "bitcoin", while AAPL
        // is reported by its symbol alone.
        api.setPrice("bitcoin", 0);
        api.setPrice("AAPL", 0);
        server.tick(100);
        await("the warnings", () -> logged("Ungültiger Preis für BTC (api_id=bitcoin)") && logged("Ungültiger Preis für AAPL"));
        assertTrue(logged("Krypto-Preise: einige Symbole konnten nicht abgerufen werden"));
        assertEquals(60_000, plugin.getCryptoFetcher().getPrice("BTC"), 1e-9);
        assertEquals(150, plugin.getStockFetcher().getPrice("AAPL"), 1e-9);
        // ETH, whose quote was left alone, still reads 3,500 after the same round.
        assertEquals(3_500, plugin.getCryptoFetcher().getPrice("ETH"), 1e-9);
        // The rejected BTC quote adds no history sample.
        assertFalse(plugin.getPriceHistory().samples.containsKey("BTC"));
    }

    @Test
    void convertsEuroQuotesToTheWalletCurrency() throws Exception {
        stocks = Set.of("VOW3");
        config.set("market.price_currency", "EUR");
        config.set("market.fx_eur_to_usd", 1.2);
        start();
        loadPrices();
        // The stock's 110.5 is multiplied by 1.08, and the configured 1.2 plays no part in it.
        // BTC's 65,000 is divided by 1.08 and then multiplied by 1.2, about 72,222.22.
        assertEquals(110.5 * 1.08, plugin.getStockFetcher().getPrice("VOW3"), 1e-9);
        assertEquals(65_000 / 1.08 * 1.2, plugin.getCryptoFetcher().getPrice("BTC"), 1e-6);
        // convertPrice applies the configured rate: 100 × 1.2 = 120.
        assertEquals(120, plugin.convertPrice(100), 1e-9);
        plugin.getConfig().set("market.fx_eur_to_usd", -1);
        assertEquals(100, plugin.convertPrice(100), 1e-9, "an invalid rate counts as 1");
        plugin.getConfig().set("market.price_currency", "GBP");
        assertEquals(100, plugin.convertPrice(100), 1e-9, "only EUR is converted");
    }

    @Test
    void aQuoteWithoutAnFxRateKeepsTheOldPrice() throws Exception {
        stocks = Set.of("VOW3");
        start();
        plugin.getStockFetcher().prices.put("VOW3", 119.0);
        // VOW3 is scaled by the EURUSD=X quote, so zeroing that quote rejects the VOW3 update and
        // the seeded 119 stays.
        api.setPrice("EURUSD=X", 0);
        server.tick(100);
        await("the warning", () -> logged("Ungültiger Preis für VOW3"));
        assertEquals(119, plugin.getStockFetcher().getPrice("VOW3"), 1e-9);
    }
}
