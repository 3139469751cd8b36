/*
 * Plays stock and ETF trades through the wallet menus and chat input with a 1% fee. AAPL at 190.50
 * is bought by a preset, a dollar amount and a share count, then sold the same ways. It appears
 * only in the stock menu, and trades in both directions are refused once the market is closed.
 * CSPX is traded from the ETF menu, and its back buttons lead there.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class StockTradeTest extends TradingSteps {

    @Test
    void tradesAppleAndRefusesWhileTheMarketIsClosed() throws Exception {
        stocks = Set.of("AAPL");
        start();
        loadPrices();
        StandInPlayer p = join("Stella", 0);
        WalletAccount acc = account(p);
        acc.walletBalance = 10_000;

        server.dispatch(p, "/wallet");
        p.click(13, ClickType.LEFT);
        assertEquals("» Aktien Portfolio «", title(p));
        assertTrue(slot(p, 10).startsWith("Apple\niPhone, Mac und Services\nSymbol: AAPL"), slot(p, 10));
        assertTrue(slot(p, 10).contains("Preis:  190,50 $"), slot(p, 10));

        p.click(10, ClickType.LEFT);
        assertEquals("» Kaufen « AAPL", title(p));
        // Button 21 buys 10 shares: 10 × 190.50 × 1.01 = 1,924.05.
        p.click(21, ClickType.LEFT);
        assertSaid(p, "Kosten: 1.924,05 $");
        openFirst(p, 13, ClickType.LEFT);
        // Field 22 takes a dollar amount: 381 buys 2 shares at 190.50 and costs 381 × 1.01 =
        // 384.81.
        typeIn(p, 22, "381");
        assertSaid(p, "Kosten: 384,81 $");
        openFirst(p, 13, ClickType.LEFT);
        // Field 25 takes a share count. The holding is now 10 + 2 + 3 = 15, paid as (15 × 190.50 =
        // 2,857.5) × 1.01.
        typeIn(p, 25, "3");
        assertEquals(15, acc.getStockShares("AAPL"), 1e-9);
        assertEquals(10_000 - 2857.5 * 1.01, acc.walletBalance, 1e-6);

        openFirst(p, 13, ClickType.RIGHT);
        assertEquals("» Verkaufen « AAPL", title(p));
        // Selling 4 shares gives 762 minus a 7.62 fee, so 754.38. The average cost with fees is
        // 2,886.075 / 15 = 192.405, so the 4 shares cost 769.62, and the gap between the two is
        // the 15.24.
        typeIn(p, 23, "4");
        assertSaid(p, "Erhalten: 754,38 $ (Gebühr: 7,62 $) (P/L: 15,24 $)");
        openFirst(p, 13, ClickType.RIGHT);
        // Field 22 of the sell menu also takes a dollar amount: 190,5 sells one share, leaving 10.
        typeIn(p, 22, "190,5");
        assertEquals(10, acc.getStockShares("AAPL"), 1e-9);
        openFirst(p, 13, ClickType.RIGHT);
        // Button 11 takes the holding from 10 to 5.
        p.click(11, ClickType.LEFT);
        assertSaid(p, "✓ Verkauft!");
        assertEquals(5, acc.getStockShares("AAPL"), 1e-9);

        server.dispatch(p, "/wallet");
        p.click(14, ClickType.LEFT);
        assertFalse(slot(p, 10).contains("AAPL"), "a stock is not an ETF");

        // marketZone(false) sets a time zone in which the market is closed. The zone is read at
        // trade time, so no restart is needed.
        plugin.getConfig().set("time.zone", marketZone(false));
        openFirst(p, 13, ClickType.LEFT);
        double before = acc.walletBalance;
        // Button 19 buys and button 14 sells. Both are refused, and neither the balance nor the
        // shares change.
        p.click(19, ClickType.LEFT);
        assertSaid(p, "Die Börse ist aktuell geschlossen.");
        openFirst(p, 13, ClickType.RIGHT);
        p.click(14, ClickType.LEFT);
        assertSaid(p, "Die Börse ist aktuell geschlossen.");
        assertEquals(before, acc.walletBalance, 1e-9);
        assertEquals(5, acc.getStockShares("AAPL"), 1e-9);
    }

    @Test
    void tradesAnEtfAndReturnsToTheEtfMenu() throws Exception {
        stocks = Set.of("CSPX");
        start();
        loadPrices();
        StandInPlayer p = join("Ezra", 0);
        account(p).walletBalance = 1_000;

        server.dispatch(p, "/wallet");
        p.click(13, ClickType.LEFT);
        assertFalse(slot(p, 10).contains("CSPX"), "an ETF is not a stock");
        server.dispatch(p, "/wallet");
        p.click(14, ClickType.LEFT);
        assertEquals("» ETF Portfolio «", title(p));
        assertTrue(slot(p, 10).contains("Symbol: CSPX"), slot(p, 10));

        p.click(10, ClickType.LEFT);
        assertEquals("» Kaufen « CSPX", title(p));
        // Button 19 buys one share: 560.20 × 1.01 ≈ 565.80.
        p.click(19, ClickType.LEFT);
        assertSaid(p, "Kosten: 565,80 $");
        assertEquals(1, account(p).getStockShares("CSPX"), 1e-9);

        openFirst(p, 14, ClickType.LEFT);
        // Button 18 in the buy menu goes back to the ETF portfolio, not to the stock portfolio.
        p.click(18, ClickType.LEFT);
        assertEquals("» ETF Portfolio «", title(p));
        assertTrue(slot(p, 10).contains("Anteile: 1"), slot(p, 10));
        p.click(10, ClickType.RIGHT);
        assertEquals("» Verkaufen « CSPX", title(p));
        p.click(18, ClickType.LEFT);
        assertEquals("» ETF Portfolio «", title(p));
        p.click(10, ClickType.RIGHT);
        // Selling the one share yields 560.20 × 0.99 ≈ 554.60.
        p.click(14, ClickType.LEFT);
        assertSaid(p, "Erlös: 554,60 $");
        assertEquals(0, account(p).getStockShares("CSPX"), 1e-9);
        assertEquals(1_000 - 560.2 * 1.01 + 560.2 * 0.99, account(p).walletBalance, 1e-6);
    }
}
