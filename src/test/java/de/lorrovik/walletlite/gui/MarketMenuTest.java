/*
 * Checks the market overview opened from slot 16 of the wallet menu. Each coin and enabled stock
 * shows its price, a trend bar over its recorded samples and the change since the oldest sample.
 * An info item gives the update interval and the fees. With all eleven stocks and ETFs enabled,
 * everything fits on one page next to the page label.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class MarketMenuTest extends PluginTest {

    @Test
    void listsCoinsAndStocksWithTrendAndMarketInfo() throws Exception {
        // Only AAPL is fetched, so loadPrices also waits for its price.
        stocks = Set.of("AAPL");
        start();
        loadPrices();
        // Waits until the stock fetcher has recorded an update, since a stock fetch takes several
        // seconds.
        await("the stock price recorded", () -> plugin.getStockFetcher().lastUpdated > 0);
        // A sample two days back at 60,000 $ gives BTC a history, so the trend spans ~2d. The
        // change to 65,000 $ is +5,000 $, which is 8.33 % of 60,000 $.
        plugin.getPriceHistory().samples.get("BTC")
                .add(0, new PriceHistory.Sample(System.currentTimeMillis() - 2 * 86_400_000L, 60_000));
        StandInPlayer p = join("Milo", 0);

        server.dispatch(p, "/wallet");
        p.click(16, ClickType.LEFT);
        assertEquals("» Markt Übersicht (Seite 1/1)", title(p));
        String btc = slot(p, 10);
        assertTrue(btc.startsWith("Bitcoin (BTC)\n\nPreis:  65.000,00 $\nTrend:  ▁▁▁▁██████ (~2d)\n"
                + "Δ (ALL): +5.000,00 $ (8.33%)"), btc);
        assertTrue(slot(p, 15).startsWith("Polkadot (DOT)"), "all six coins");
        String apple = slot(p, 37);
        assertTrue(apple.startsWith("Apple (AAPL)\n\nTyp: Aktie"), apple);
        // AAPL has only its one fresh sample, so no change can be shown and the span is under an
        // hour.
        assertTrue(apple.contains("Kurs:   190,50 $\nTrend:  — (<1h)\nΔ (ALL): —"), apple);
        String info = slot(p, 31);
        assertTrue(info.contains("Preise werden alle 10 Minuten aktualisiert"), info);
        assertTrue(info.contains("Gebühren: 1.00% Wochentags"), info);
        assertEquals("Seite 1/1", slot(p, 49));
        // On a single page, slots 45 and 53 hold blank items instead of paging buttons.
        assertEquals(" ", slot(p, 45));
        assertEquals(" ", slot(p, 53));

        // Slot 36 leads back to the main wallet menu.
        p.click(36, ClickType.LEFT);
        assertEquals("» Wallet «", title(p));
    }

    @Test
    void showsEveryEnabledStockAndEtfOnTheOnePage() throws Exception {
        start();
        Set<String> symbols = plugin.getStockConfig().getConfigurationSection("stocks").getKeys(false);
        symbols.forEach(s -> plugin.getStockConfig().set("stocks." + s + ".enabled", true));
        StandInPlayer p = join("Nele", 0);
        server.dispatch(p, "/wallet");
        p.click(16, ClickType.LEFT);

        StringBuilder shown = new StringBuilder();
        // Stocks fill the slots from 37 on, with the symbol in brackets on each item's first line;
        // the page label is among these slots too.
        for (int i = 37; i < 54; i++) {
            shown.append(slot(p, i).split("\n")[0]).append('|');
        }
        assertEquals(11, symbols.size());
        symbols.forEach(s -> assertTrue(shown.indexOf("(" + s + ")") >= 0, s + " missing in " + shown));
        assertTrue(shown.indexOf("|Seite 1/1|") >= 0, shown.toString());
    }
}
