/*
 * Resolves the walletlite_ placeholders through PlaceholderAPI for a player with cash, BTC, AAPL
 * shares, spending and one price alert. It checks formatted, raw, per-symbol and unknown names,
 * and the fallback for a player who never joined.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class PlaceholderTest extends PluginTest {

    @Test
    void placeholdersShowWalletHoldingsPricesAndSpending() throws Exception {
        start();
        loadPrices();
        StandInPlayer p = join("Pia", 0);
        WalletAccount acc = account(p);
        acc.walletBalance = 1234.5;
        acc.addCrypto("BTC", 0.5);
        acc.addCryptoCost("BTC", 30_000);
        acc.addStock("AAPL", 3);
        VaultTransfers.recordSpending(plugin, p, 250);
        server.dispatch(p, "/wallet alert BTC 70000");

        assertEquals("1.234,50 $", value(p, "balance"));
        assertEquals("1234.50", value(p, "balance_raw"));
        // 0.5 BTC at 65,000 $ is 32,500 $; with the 1,234.50 $ wallet the total is 33,734.50 $,
        // and the AAPL shares add nothing since no stock is fetched here.
        assertEquals("32.500,00 $", value(p, "crypto_value"));
        assertEquals("33.734,50 $", value(p, "total_value"));
        assertEquals("33734.50", value(p, "total_value_raw"));
        // P/L is value minus cost: 32,500 − 30,000 = +2,500 $, which is 8.33 % of the 30,000 $
        // cost.
        assertEquals("+2.500,00 $", value(p, "total_pnl"));
        assertEquals("8.33%", value(p, "total_pnl_percent"));
        assertEquals("1", value(p, "alerts"));
        assertEquals("0,5", value(p, "crypto_btc"));
        assertEquals("3", value(p, "stock_AAPL"));
        assertEquals("65.000,00 $", value(p, "price_BTC"));
        assertEquals("N/A", value(p, "price_XYZ"));
        assertEquals("250,00 $", value(p, "daily_spent"));
        assertEquals("250,00 $", value(p, "weekly_spent"));
        // An unknown name comes back unresolved, with its percent signs.
        assertEquals("%walletlite_unknown%", server.placeholder(p, "walletlite_unknown"));
        // A player without a wallet gets a balance of 0.
        assertEquals("0", server.placeholder(server.getOfflinePlayer("Niemand"), "walletlite_balance"));
    }

    private String value(StandInPlayer p, String name) {
        return plain(server.placeholder(p, "walletlite_" + name));
    }
}
