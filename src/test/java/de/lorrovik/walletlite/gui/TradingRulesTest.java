/*
 * Checks the fee rules and the cost-basis and portfolio sums. FeeCalculator reads the weekday or
 * weekend rate from the config on each call. WalletAccount keeps a total cost per symbol that
 * sales reduce in proportion. PortfolioStats compares that cost with current prices for each asset
 * class and overall.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TradingRulesTest extends PluginTest {

    @Test
    void feesUseTheWeekendRateOnSaturdayAndSunday() throws Exception {
        config.set("trading.fee_percent", 0.02);
        config.set("trading.weekend_fee_percent", 0.005);
        start();
        // The expected fee follows today's weekday: 200 × 0.02 = 4 on weekdays, 200 × 0.005 = 1 on
        // weekends.
        DayOfWeek today = LocalDate.now().getDayOfWeek();
        boolean weekend = today == DayOfWeek.SATURDAY || today == DayOfWeek.SUNDAY;
        FeeCalculator fees = new FeeCalculator(plugin);
        assertEquals(weekend ? 1.0 : 4.0, fees.calculateFee(200), 1e-9);

        // Only the rate in force today is raised, to 0.1, so the fee becomes 200 × 0.1 = 20.
        plugin.getConfig().set(weekend ? "trading.weekend_fee_percent" : "trading.fee_percent", 0.1);
        assertEquals(20.0, fees.calculateFee(200), 1e-9, "the rate is read on every call");
    }

    @Test
    void costBasisFollowsSalesAndTotalsCompareValueWithCost() throws Exception {
        WalletAccount acc = new WalletAccount(UUID.randomUUID());
        acc.addCrypto("btc", 0.75);
        // 45,000 / 0.75 gives 60,000 per unit, and symbols match in any case.
        acc.addCryptoCost("BTC", 45_000);
        assertEquals(60_000, acc.getCryptoCostPerUnit("Btc"), 1e-9);
        // Selling a quarter unit out of 0.75 releases 15,000. That leaves 30,000 on 0.5 units,
        // still 60,000 each.
        assertEquals(15_000, acc.reduceCryptoCost("BTC", 0.25), 1e-9);
        acc.removeCrypto("BTC", 0.25);
        assertEquals(60_000, acc.getCryptoCostPerUnit("BTC"), 1e-9, "a sale keeps the average entry");
        acc.addStock("aapl", 4);
        acc.addStockCost("AAPL", 1_000);
        // 1,000 / 4 gives 250 per share. Selling one share releases 250, and three shares remain
        // at 750.
        assertEquals(250, acc.reduceStockCost("AAPL", 1), 1e-9);
        acc.removeStock("AAPL", 1);
        assertEquals(250, acc.getStockCostPerShare("AAPL"), 1e-9);
        acc.addStock("CSPX", 1);
        acc.addStockCost("CSPX", 500);
        // A zero holding with a cost of 10 releases nothing.
        acc.addCrypto("DOGE", 0);
        acc.addCryptoCost("DOGE", 10);
        assertEquals(0, acc.reduceCryptoCost("DOGE", 1), 1e-9, "nothing held, nothing released");
        assertEquals(0, acc.getCryptoCostPerUnit("ETH"), 1e-9);

        start();
        plugin.getCryptoFetcher().prices.put("BTC", 65_000.0);
        plugin.getStockFetcher().prices.put("AAPL", 240.0);
        plugin.getStockFetcher().prices.put("CSPX", 560.0);
        // Crypto totals count 0.5 BTC: cost 30,000, value 0.5 × 65,000 = 32,500, up 2,500 / 30,000
        // ≈ 8.33 percent. The DOGE cost is not part of the 30,000.
        PortfolioStats.Totals crypto = PortfolioStats.cryptoTotals(acc, plugin);
        assertEquals(30_000, crypto.cost, 1e-9);
        assertEquals(32_500, crypto.value, 1e-9);
        assertEquals(8.3333, crypto.percentChange, 1e-4);
        // Stock totals cover AAPL but not CSPX: 3 × 240 = 720 against a cost of 750 gives −30, a 4
        // percent loss shown in red.
        PortfolioStats.Totals stock = PortfolioStats.stockTotals(acc, plugin);
        assertEquals(-30, stock.profit, 1e-9);
        assertEquals("§c-30,00 $ §8(§c4.00%§8)", PortfolioStats.formatChangeWithPercent(stock, plugin));
        // The ETF CSPX gains 560 − 500 = 60.
        assertEquals(60, PortfolioStats.etfTotals(acc, plugin).profit, 1e-9);
        PortfolioStats.Totals all = PortfolioStats.combinedTotals(acc, plugin);
        // The combined cost is 30,000 + 750 + 500 = 31,250, and the combined value is 32,500 + 720
        // + 560 = 33,780.
        assertEquals(31_250, all.cost, 1e-9);
        assertEquals(33_780, all.value, 1e-9);
        assertFalse(PortfolioStats.cryptoTotals(new WalletAccount(UUID.randomUUID()), plugin).hasCost());
        // Totals(0, 5) formats as a grey dash instead of a change.
        assertEquals("§8—", PortfolioStats.formatChangeWithPercent(new PortfolioStats.Totals(0, 5), plugin));
    }
}
