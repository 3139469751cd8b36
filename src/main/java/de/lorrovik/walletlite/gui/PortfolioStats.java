/*
 * Compares the current market value of a wallet account's holdings (price × amount) with their
 * stored purchase cost, separately for crypto, stocks and ETFs. Each category method loops over
 * the account's balance map and skips non-positive holdings. It asks the plugin's fetcher for a
 * price for each remaining holding and adds up cost and value. It then wraps the two sums in a
 * Totals, which derives profit and percentage. combinedTotals adds the three categories, and the
 * two format methods turn a Totals into a colour-coded chat string.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import java.util.Locale;
import java.util.Map;

/**
 * Portfolio-Vergleich: Ist-Wert (Marktpreis × Bestand) gegen gespeicherte
 * Anschaffungskosten. Reine Berechnung ohne GUI-State.
 */
public final class PortfolioStats {

    /**
     * Immutable result; profit and percentChange are derived once in the constructor, so they
     * always match cost and value.
     */
    public static final class Totals {
        /** Aktueller Marktwert des Bestands. */
        public final double value;
        /** Gespeicherte Anschaffungskosten der Bestände. */
        public final double cost;
        public final double profit;
        public final double percentChange;

        /**
         * The parameter order is cost then value, the reverse of the field order above, so callers
         * must pass them in this order.
         */
        public Totals(double cost, double value) {
            this.cost = cost;
            this.value = value;
            this.profit = value - cost;
            // For example, cost 200 and value 250 give profit 50 and percentChange 25.0; a cost of
            // zero or less gives 0 instead of dividing by zero.
            this.percentChange = cost > 0 ? (profit / cost) * 100 : 0;
        }

        /** {@code false}, solange keine Kosten erfasst sind. */
        public boolean hasCost() { return cost > 0; }
    }

    public static Totals cryptoTotals(WalletAccount data, CoinWallet plugin) {
        double cost = 0, value = 0;
        for (Map.Entry<String, Double> e : data.cryptoBalances.entrySet()) {
            double bal = e.getValue();
            // Empty or negative holdings add neither cost nor value.
            if (bal <= 0) continue;
            // Locale.ROOT keeps upper-casing independent of the default locale, and the same
            // upper-case symbol is used to look up the price and cost, so the cost map must be
            // keyed in upper case.
            String sym = e.getKey().toUpperCase(Locale.ROOT);
            double price = plugin.getCryptoFetcher().getPrice(sym);
            // A holding with no stored cost counts as cost 0, so its whole market value shows up
            // as profit.
            cost += data.cryptoCostUsd.getOrDefault(sym, 0.0);
            value += bal * price;
        }
        return new Totals(cost, value);
    }

    public static Totals stockTotals(WalletAccount data, CoinWallet plugin) {
        double cost = 0, value = 0;
        for (Map.Entry<String, Double> e : data.stockShares.entrySet()) {
            double shares = e.getValue();
            if (shares <= 0) continue;
            String sym = e.getKey().toUpperCase(Locale.ROOT);
            // The type comes from "stocks.<SYMBOL>.type" in the stock config and defaults to
            // STOCK; this upper-casing uses the default locale.
            String type = plugin.getStockConfig()
                    .getString("stocks." + sym + ".type", "STOCK").toUpperCase();
            // ETFs are skipped here and etfTotals keeps only ETFs, so each positive share entry
            // lands in exactly one of the two.
            if ("ETF".equals(type)) continue;
            double price = plugin.getStockFetcher().getPrice(sym);
            cost += data.stockCostUsd.getOrDefault(sym, 0.0);
            value += shares * price;
        }
        return new Totals(cost, value);
    }

    public static Totals etfTotals(WalletAccount data, CoinWallet plugin) {
        double cost = 0, value = 0;
        for (Map.Entry<String, Double> e : data.stockShares.entrySet()) {
            double shares = e.getValue();
            if (shares <= 0) continue;
            String sym = e.getKey().toUpperCase(Locale.ROOT);
            String type = plugin.getStockConfig()
                    .getString("stocks." + sym + ".type", "STOCK").toUpperCase();
            if (!"ETF".equals(type)) continue;
            double price = plugin.getStockFetcher().getPrice(sym);
            cost += data.stockCostUsd.getOrDefault(sym, 0.0);
            value += shares * price;
        }
        return new Totals(cost, value);
    }

    public static Totals combinedTotals(WalletAccount data, CoinWallet plugin) {
        Totals c = cryptoTotals(data, plugin);
        Totals s = stockTotals(data, plugin);
        Totals e = etfTotals(data, plugin);
        // Totals is rebuilt from the summed cost and value, so the percentage refers to the
        // combined cost rather than being an average of the three.
        return new Totals(c.cost + s.cost + e.cost, c.value + s.value + e.value);
    }

    /** {@code +12.34 (5.12%)}, farbig nach Vorzeichen. */
    public static String formatChangeWithPercent(Totals t, CoinWallet plugin) {
        // With no recorded cost there is no meaningful profit, so a dark-grey dash is shown.
        if (!t.hasCost()) return "§8—";
        String col = t.profit >= 0 ? "§a" : "§c";
        String sign = t.profit >= 0 ? "+" : "-";
        // The sign is written explicitly and absolute values are formatted; profit -12.34 on cost
        // 100 gives red "-" plus formatPrice(12.34) and "(12.34%)".
        return col + sign + plugin.getCryptoFetcher().formatPrice(Math.abs(t.profit))
                + " §8(" + col + String.format(Locale.US, "%.2f", Math.abs(t.percentChange)) + "%§8)";
    }

    /** {@code +12.34} ohne Prozentangabe. */
    public static String formatChange(Totals t, CoinWallet plugin) {
        if (!t.hasCost()) return "§8—";
        String col = t.profit >= 0 ? "§a" : "§c";
        // Only non-negative profits get an explicit "+"; negative profits are passed to
        // formatPrice unchanged.
        String sign = t.profit >= 0 ? "+" : "";
        return col + sign + plugin.getCryptoFetcher().formatPrice(t.profit);
    }
}
