/*
 * Resolves PlaceholderAPI requests under the walletlite identifier into per-player wallet figures.
 * onRequest looks up the player's WalletAccount, lower-cases the parameter, and tests exact keys
 * before the crypto_, stock_ and price_ prefixes, returning null when nothing matches. Money
 * values go through a fetcher's formatPrice, while the _raw variants use a fixed two-decimal US
 * format. Stock and ETF values come from getStockValue, which splits holdings by the type set in
 * the stock config. Profit and loss figures are delegated to PortfolioStats.
 */
package de.lorrovik.coinwallet.hooks;

import de.lorrovik.coinwallet.CoinWallet;
import de.lorrovik.walletlite.gui.CompactNumbers;
import de.lorrovik.walletlite.gui.PortfolioStats;
import de.lorrovik.walletlite.gui.WalletAccount;

import java.util.Locale;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PlaceholderAPI-Expansion für WalletLite.
 *
 * Verfügbare Platzhalter:
 *
 * GELD:
 *   %walletlite_balance%          - Guthaben (formatiert)
 *   %walletlite_balance_raw%      - Guthaben (z.B. 1234.56)
 *
 * PORTFOLIO:
 *   %walletlite_crypto_value%     - Krypto-Wert
 *   %walletlite_stock_value%      - Aktien-Wert
 *   %walletlite_etf_value%        - ETF-Wert
 *   %walletlite_total_value%      - Gesamtvermögen (formatiert)
 *   %walletlite_total_value_raw%  - Gesamtvermögen (z.B. 10111.66)
 *
 * P&L:
 *   %walletlite_total_pnl%          - Gesamt-Ergebnis
 *   %walletlite_total_pnl_percent%  - Gesamt-Ergebnis in Prozent
 *   %walletlite_crypto_pnl%         - Krypto-P&L
 *   %walletlite_stock_pnl%          - Aktien-P&L
 *   %walletlite_etf_pnl%            - ETF-P&L
 *
 * INFO:
 *   %walletlite_alerts%           - Anzahl aktiver Alerts
 *
 * KRYPTO:
 *   %walletlite_crypto_<SYMBOL>%  - Krypto-Menge
 *
 * AKTIEN:
 *   %walletlite_stock_<SYMBOL>%   - Anzahl Aktien
 *
 * PREISE:
 *   %walletlite_price_<SYMBOL>%   - Aktueller Preis (Krypto, sonst Aktie)
 *
 * LIMITS:
 *   %walletlite_daily_spent%      - Heute ausgegeben
 *   %walletlite_weekly_spent%     - Diese Woche ausgegeben
 */
public class WalletPlaceholderExpansion extends PlaceholderExpansion {

    private final CoinWallet plugin;

    public WalletPlaceholderExpansion(CoinWallet plugin) {
        this.plugin = plugin;
    }

    @Override
    @NotNull
    public String getIdentifier() {
        return "walletlite";
    }

    @Override
    @NotNull
    public String getAuthor() {
        return "Sam Sample & Example Labs";
    }

    @Override
    @NotNull
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true tells PlaceholderAPI to keep this expansion registered when
        // PlaceholderAPI itself reloads.
        return true;
    }

    @Override
    @Nullable
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // Unknown or never-joined players get "0" rather than null, so numeric placeholders still
        // show a value. hasPlayedBefore stays false through a new player's first session, so an
        // online player counts as joined.
        if (player == null || (!player.hasPlayedBefore() && !player.isOnline())) return "0";

        // A null account means no data is available for this UUID, so the request is answered with
        // "0", as for an unknown player.
        WalletAccount data = plugin.getPlayerDataManager().getPlayerData(player.getUniqueId());
        if (data == null) return "0";

        // Keys are compared in Locale.ROOT lower case. Symbols further down are cut from the
        // original params and upper-cased separately.
        String lower = params.toLowerCase(Locale.ROOT);

        // === GELD ===
        if (lower.equals("balance")) {
            return plugin.getCryptoFetcher().formatPrice(data.walletBalance);
        }
        if (lower.equals("balance_raw")) {
            // Locale.US keeps a dot as the decimal separator whatever the server locale is, so
            // 1234.5 becomes 1234.50.
            return String.format(Locale.US, "%.2f", data.walletBalance);
        }

        // === PORTFOLIO-WERTE ===
        if (lower.equals("crypto_value")) {
            double val = data.cryptoValueUsd(plugin.getCryptoFetcher().prices);
            return plugin.getCryptoFetcher().formatPrice(val);
        }

        if (lower.equals("stock_value")) {
            double val = getStockValue(data, false);
            return plugin.getStockFetcher().formatPrice(val);
        }

        if (lower.equals("etf_value")) {
            double val = getStockValue(data, true);
            return plugin.getStockFetcher().formatPrice(val);
        }

        // Net worth is cash plus crypto plus both stock partitions. Calling getStockValue once
        // with each flag counts every held symbol exactly once, because each symbol is classed as
        // either ETF or stock.
        if (lower.equals("total_value")) {
            double total = data.walletBalance;
            total += data.cryptoValueUsd(plugin.getCryptoFetcher().prices);
            total += getStockValue(data, false); // Aktien
            total += getStockValue(data, true);  // ETFs
            return plugin.getCryptoFetcher().formatPrice(total);
        }

        // Same sum as total_value but unformatted: 1000 cash plus 234.567 in holdings prints
        // 1234.57.
        if (lower.equals("total_value_raw")) {
            double total = data.walletBalance;
            total += data.cryptoValueUsd(plugin.getCryptoFetcher().prices);
            total += getStockValue(data, false);
            total += getStockValue(data, true);
            return String.format(Locale.US, "%.2f", total);
        }

        if (lower.equals("total_pnl")) {
            PortfolioStats.Totals t = PortfolioStats.combinedTotals(data, plugin);
            return PortfolioStats.formatChange(t, plugin);
        }

        if (lower.equals("total_pnl_percent")) {
            PortfolioStats.Totals t = PortfolioStats.combinedTotals(data, plugin);
            // Without a cost basis a percentage has no meaning, so a fixed "0.00%" is returned
            // instead of reading percentChange.
            return t.hasCost() ? String.format(Locale.US, "%.2f%%", t.percentChange) : "0.00%";
        }

        if (lower.equals("crypto_pnl")) {
            PortfolioStats.Totals t = PortfolioStats.cryptoTotals(data, plugin);
            return PortfolioStats.formatChange(t, plugin);
        }

        if (lower.equals("stock_pnl")) {
            PortfolioStats.Totals t = PortfolioStats.stockTotals(data, plugin);
            return PortfolioStats.formatChange(t, plugin);
        }

        if (lower.equals("etf_pnl")) {
            PortfolioStats.Totals t = PortfolioStats.etfTotals(data, plugin);
            return PortfolioStats.formatChange(t, plugin);
        }

        // === INFO ===
        if (lower.equals("alerts")) {
            return String.valueOf(data.alerts.size());
        }

        // === KRYPTO BALANCES ===
        if (lower.startsWith("crypto_")) {
            // This is reached only when crypto_value and crypto_pnl did not match above, since
            // those keys also start with crypto_. Seven is that prefix's length, so crypto_btc
            // yields BTC.
            String symbol = params.substring(7).toUpperCase(Locale.ROOT);
            double amount = data.getCryptoBalance(symbol);
            return CompactNumbers.formatCompact(amount);
        }

        // === AKTIEN BALANCES ===
        if (lower.startsWith("stock_")) {
            // Likewise, stock_value and stock_pnl must stay above the stock_ test. Six characters
            // are cut, so stock_aapl yields AAPL.
            String symbol = params.substring(6).toUpperCase(Locale.ROOT);
            double shares = data.getStockShares(symbol);
            return CompactNumbers.formatPrecise(shares);
        }

        // === AKTUELLE PREISE ===
        if (lower.startsWith("price_")) {
            String symbol = params.substring(6).toUpperCase(Locale.ROOT);

            // Erst Krypto, dann Aktien
            double price = plugin.getCryptoFetcher().getPrice(symbol);
            // A crypto price of zero or less counts as unknown, and the symbol is then looked up
            // as a stock. A symbol known to both sources resolves to the crypto price.
            if (price <= 0) {
                price = plugin.getStockFetcher().getPrice(symbol);
            }

            if (price > 0) {
                // Prices from either source are formatted by the crypto fetcher. "N/A" is returned
                // when neither source has a positive price.
                return plugin.getCryptoFetcher().formatPrice(price);
            }
            return "N/A";
        }

        // === LIMITS ===
        if (lower.equals("daily_spent")) {
            // daily_spent and weekly_spent start with none of the prefixes above, so placing them
            // after the prefix checks changes nothing.
            return plugin.getCryptoFetcher().formatPrice(data.dailySpent);
        }

        if (lower.equals("weekly_spent")) {
            return plugin.getCryptoFetcher().formatPrice(data.weeklySpent);
        }

        // Null tells PlaceholderAPI that the parameter is unknown here, which differs from the "0"
        // returned for missing players.
        return null;
    }

    /**
     * Berechnet den Gesamtwert der Aktien/ETFs.
     *
     * @param data Spielerdaten
     * @param etfOnly true = nur ETFs, false = nur richtige Aktien
     */
    private double getStockValue(WalletAccount data, boolean etfOnly) {
        double total = 0.0;

        for (Map.Entry<String, Double> entry : data.stockShares.entrySet()) {
            double shares = entry.getValue();
            if (shares <= 0) continue;

            String symbol = entry.getKey().toUpperCase(Locale.ROOT);
            // Symbols without a type entry default to STOCK, and any type other than ETF, compared
            // in upper case, counts as a stock. For example, 10 shares of a symbol typed etf at
            // price 20 add 200 only when etfOnly is true.
            String type = plugin.getStockConfig().getString("stocks." + symbol + ".type", "STOCK").toUpperCase();
            boolean isEtf = type.equals("ETF");

            if (etfOnly == isEtf) {
                // A zero price makes the holding add nothing to the total.
                double price = plugin.getStockFetcher().getPrice(symbol);
                total += shares * price;
            }
        }

        return total;
    }
}
