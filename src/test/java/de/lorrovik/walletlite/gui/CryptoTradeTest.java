/*
 * Drives the crypto menus with clicks and typed amounts to check buying and selling BTC at the
 * loaded price of 65,000 $, with a 1 % fee. It also checks the average entry price and the profit
 * shown after the price moves. Refusals for too small trades, missing money and missing coins must
 * leave balances and history unchanged.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class CryptoTradeTest extends TradingSteps {

    @Test
    void buysAndSellsBitcoinByPresetsAndTypedAmounts() throws Exception {
        start();
        loadPrices();
        StandInPlayer p = join("Cara", 0);
        account(p).walletBalance = 20_000;

        server.dispatch(p, "/wallet");
        p.click(12, ClickType.LEFT);
        assertEquals("» Kryptowährungen «", title(p));
        assertTrue(slot(p, 10).contains("Preis:   65.000,00 $"), slot(p, 10));

        p.click(10, ClickType.LEFT);
        assertEquals("» Kaufen « BTC", title(p));
        // Slot 11 is the 100 $ preset: 100 $ plus the 1 % fee costs 101 $.
        p.click(11, ClickType.LEFT);
        assertSaid(p, "Kosten: 101,00 $ (inkl. Gebühr: 1,00 $)");
        openFirst(p, 12, ClickType.LEFT);
        // Slot 19 buys 0.001 BTC, worth 65 $, plus 0.65 $ fee.
        p.click(19, ClickType.LEFT);
        assertSaid(p, "Kosten: 65,65 $ (inkl. Gebühr: 0,65 $)");
        openFirst(p, 12, ClickType.LEFT);
        // Slot 8 takes a typed dollar amount: 1000 $ plus 10 $ fee.
        typeIn(p, 8, "1000");
        assertSaid(p, "Kosten: 1.010,00 $");
        openFirst(p, 12, ClickType.LEFT);
        // Slot 7 takes a typed coin amount with a German decimal comma: 0.01 BTC is 650 $ plus
        // 6.50 $ fee.
        typeIn(p, 7, "0,01");
        assertSaid(p, "Kosten: 656,50 $");

        WalletAccount acc = account(p);
        // The four buys cost 101 + 65.65 + 1010 + 656.50 = 1833.15 $.
        assertEquals(20_000 - 1833.15, acc.walletBalance, 1e-6);
        // Coins are bought for the amount without fee: 100 + 65 + 1000 + 650 = 1815 $ at 65,000 $
        // per BTC.
        assertEquals(1815 / 65000.0, acc.getCryptoBalance("BTC"), 1e-12);
        assertEquals(4, acc.transactions.size());

        plugin.getCryptoFetcher().prices.put("BTC", 71_500.0);
        server.dispatch(p, "/wallet");
        p.click(12, ClickType.LEFT);
        String coin = slot(p, 10);
        // Entry Ø is cost with fees per coin: 1833.15 $ / (1815 / 65000) BTC = 65,650 $. At 71,500
        // $ the holding is worth 1996.50 $, so P/L is +163.35 $, which is 8.91 % of the cost.
        assertTrue(coin.contains("Entry Ø: 65.650,00 $") && coin.contains("P/L:     +163,35 $ (8.91%)"), coin);

        p.click(10, ClickType.RIGHT);
        assertEquals("» Verkaufen « BTC", title(p));
        // At 71,500 $, 550 $ is coin whose cost at the 65,650 $ entry is 505 $; 45 $ gain less the
        // 5.50 $ fee gives +39.50 $.
        typeIn(p, 15, "550");
        assertSaid(p, "(P/L: +39,50 $)");
        openFirst(p, 12, ClickType.RIGHT);
        // 0.01 BTC sells for 715 $, less 7.15 $ fee, against 656.50 $ cost at the entry price:
        // +51.35 $.
        typeIn(p, 16, "0,01");
        assertSaid(p, "(P/L: +51,35 $)");
        openFirst(p, 12, ClickType.RIGHT);
        // Slot 13 sells the whole holding that is left, as the zero BTC balance below shows.
        p.click(13, ClickType.LEFT);
        assertSaid(p, "✓ Verkauft!");
        assertEquals(0, acc.getCryptoBalance("BTC"), 1e-12);
        // All coins go at 71,500 $ less 1 %, so selling the full 1815 / 65000 BTC returns 1996.50
        // × 0.99 $ in total.
        assertEquals(20_000 - 1833.15 + 1996.5 * 0.99, acc.walletBalance, 1e-6);
    }

    @Test
    void refusesTradesBelowTheMinimumOrBeyondTheHoldings() throws Exception {
        // Set before start, so the saved config.yml already carries the 100 $ minimum.
        config.set("trading.min_total_usd", 100.0);
        start();
        loadPrices();
        StandInPlayer p = join("Mira", 0);
        account(p).walletBalance = 500;

        openFirst(p, 12, ClickType.LEFT);
        // With the 100 $ minimum, slot 19 offers 0.01 BTC instead of the 0.001 BTC preset seen in
        // the other test.
        assertTrue(slot(p, 19).startsWith("Kaufe 0,01 BTC"), "0,001 BTC (65 $) is below the minimum");
        // Slot 10 falls under the minimum, and slot 12 costs more than the 500 $ on the wallet.
        p.click(10, ClickType.LEFT);
        assertSaid(p, "Mind. Kaufwert: 100,00 $");
        p.click(12, ClickType.LEFT);
        assertSaid(p, "Nicht genug Geld auf der Wallet!");
        typeIn(p, 8, "50");
        assertSaid(p, "Mindestbetrag: 100,00 $");
        openFirst(p, 12, ClickType.LEFT);
        // 1 BTC costs 65,000 $ plus 650 $ fee, far beyond the wallet.
        typeIn(p, 7, "1");
        assertSaid(p, "Nicht genug Guthaben! Benötigt: 65.650,00 $");

        openFirst(p, 12, ClickType.RIGHT);
        assertSaid(p, "Du besitzt kein BTC!");
        // With only 0.001 BTC, worth 65 $, each sell attempt below must fail: too many coins, too
        // many dollars, or under the minimum.
        account(p).addCrypto("BTC", 0.001);
        openFirst(p, 12, ClickType.RIGHT);
        typeIn(p, 16, "0,002");
        assertSaid(p, "Du hast nur ");
        openFirst(p, 12, ClickType.RIGHT);
        typeIn(p, 15, "100");
        assertSaid(p, "Nicht genug BTC!");
        openFirst(p, 12, ClickType.RIGHT);
        typeIn(p, 15, "50");
        assertSaid(p, "Mindestbetrag: 100,00 $");
        // None of the refused trades moved money or coins or wrote a transaction.
        assertEquals(500, account(p).walletBalance, 1e-9);
        assertEquals(0.001, account(p).getCryptoBalance("BTC"), 1e-12);
        assertTrue(account(p).transactions.isEmpty());
    }
}
