/*
 * Holds one player's wallet state: a trading cash balance, crypto and stock holdings keyed by
 * upper-cased symbol, the USD spent on each symbol, transactions, alerts, notifications and daily
 * and weekly spending counters. Holdings and cost maps pair up per symbol: add*Cost adds to the
 * spend, reduce*Cost removes the average-cost share of a quantity, and the per-unit getters divide
 * total spend by the units held. The spending counters reset only when resetSpendingPeriods sees a
 * new day or week key. Most fields are public and mutable, so ensureCollections rebuilds
 * collections left null.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.data.TransactionRecord;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class WalletAccount {
    private final UUID uuid;

    // Internes Guthaben-Konto (Trading-Balance)
    // Ueber diesen Betrag kann der Spieler Crypto/Aktien kaufen.
    public double walletBalance;

    public boolean frozen = false;

    // Multi-Coin Portfolio: Symbol → Anzahl (z.B. "BTC" → 0.5, "SOL" → 12.0)
    public Map<String, Double> cryptoBalances;

    // Aktien-Bestände (ETFs): Symbol → Anzahl (z.B. "VWCEd_X" → 10.0)
    public Map<String, Double> stockShares;

    // Kosten-Tracking für P/L-Berechnung
    // Speichert wie viel Geld (USD) der Spieler insgesamt zum Kauf je Symbol
    // ausgegeben hat.
    public Map<String, Double> cryptoCostUsd;
    public Map<String, Double> stockCostUsd;

    public List<TransactionRecord> transactions; // Transaktionsverlauf

    // Price Alerts
    public List<PriceAlert> alerts;

    // Spending-Limits
    public double dailyLimit;
    public double weeklyLimit; // USD
    public double dailySpent;
    public double weeklySpent;

    // Setzt die Tages-/Wochenzaehler zurueck, sobald ein neuer Tag bzw. eine neue Woche begonnen hat
    public final void resetSpendingPeriods(ZoneId zone) {
        // The day key is today's ISO date in the given zone; a reset happens whenever it differs
        // from the stored key, including the first call when none is stored yet.
        LocalDate today = LocalDate.now(zone);
        String dayKey = today.toString();
        if (lastDailyReset == null || !lastDailyReset.equals(dayKey)) {
            dailySpent = 0.0;
            lastDailyReset = dayKey;
        }
        // Weeks follow the week rules of Locale.GERMANY, and the key joins the week-based year
        // with the week number, so a week that spans New Year keeps a single key.
        WeekFields wf = WeekFields.of(Locale.GERMANY);
        int week = today.get(wf.weekOfWeekBasedYear());
        String weekKey = today.get(wf.weekBasedYear()) + "-W" + week;
        if (lastWeeklyReset == null || !lastWeeklyReset.equals(weekKey)) {
            weeklySpent = 0.0;
            lastWeeklyReset = weekKey;
        }
    }

    /**
     * These private keys are the only record of the last reset, so the counters carry over a
     * period boundary until resetSpendingPeriods runs.
     */
    private String lastDailyReset;
    private String lastWeeklyReset;

    // Tagesgeld
    private double tagesgeldBalance;
    private String tagesgeldMonthKey;
    private double tagesgeldMonthSum;
    private int tagesgeldMonthDays;
    private String tagesgeldLastSnapshotDate;

    // Ausstehende Benachrichtigungen
    public List<String> pendingNotifications;

    public WalletAccount(UUID uuid) {
        this.uuid = uuid;
        this.walletBalance = 0.0;
        this.cryptoBalances = new HashMap<>();
        this.stockShares = new HashMap<>();
        this.cryptoCostUsd = new HashMap<>();
        this.stockCostUsd = new HashMap<>();
        this.transactions = new ArrayList<>();
        this.alerts = new ArrayList<>();
        this.dailyLimit = 0;
        this.weeklyLimit = 0;
        this.dailySpent = 0;
        this.weeklySpent = 0;
        this.tagesgeldBalance = 0.0;
        this.pendingNotifications = new ArrayList<>();
    }

    // Legt fehlende (null) Collections neu an
    public final void ensureCollections() {
        // The fields are public and non-final, so any of them may have been set to null; each
        // missing one becomes an empty collection and existing data is kept.
        if (cryptoBalances == null)
            cryptoBalances = new HashMap<>();
        if (stockShares == null)
            stockShares = new HashMap<>();
        if (cryptoCostUsd == null)
            cryptoCostUsd = new HashMap<>();
        if (stockCostUsd == null)
            stockCostUsd = new HashMap<>();
        if (transactions == null)
            transactions = new ArrayList<>();
        if (alerts == null)
            alerts = new ArrayList<>();
        if (pendingNotifications == null)
            pendingNotifications = new ArrayList<>();
    }

    // ── Wallet-Konto ─────────────────────────────────────────────────────────

    public final void addToWallet(double amount) {
        this.walletBalance += amount;
    }

    public final boolean withdrawFromWallet(double amount) {
        // The balance changes only when it covers the amount, so a failed withdrawal returns false
        // and leaves it untouched.
        if (this.walletBalance >= amount) {
            this.walletBalance -= amount;
            return true;
        }
        return false;
    }

    // ── Crypto ───────────────────────────────────────────────────────────────

    public final double getCryptoBalance(String symbol) {
        // The symbol is upper-cased, so lookups ignore case, and an unknown symbol reads as 0.
        ensureCollections();
        return cryptoBalances.getOrDefault(symbol.toUpperCase(), 0.0);
    }

    public final void addCrypto(String symbol, double amount) {
        String s = symbol.toUpperCase();
        cryptoBalances.put(s, cryptoBalances.getOrDefault(s, 0.0) + amount);
    }

    public final boolean removeCrypto(String symbol, double amount) {
        String s = symbol.toUpperCase();
        double current = cryptoBalances.getOrDefault(s, 0.0);
        // A removal that would go below zero is refused outright; one that empties the holding
        // leaves the entry at 0 rather than deleting it.
        if (current >= amount) {
            cryptoBalances.put(s, current - amount);
            return true;
        }
        return false;
    }

    /** Gesamtwert aller Krypto-Bestaende in USD (zum aktuellen Kurs). */
    public final double cryptoValueUsd(Map<String, Double> prices) {
        double total = 0;
        for (Map.Entry<String, Double> e : cryptoBalances.entrySet()) {
            // Prices must use the same upper-cased keys, and a symbol missing from the map counts
            // as worth 0: 0.5 BTC at 60000 plus 10 SOL with no listed price gives 30000.
            total += e.getValue() * prices.getOrDefault(e.getKey(), 0.0);
        }
        return total;
    }

    // ── Aktien (ETFs) ────────────────────────────────────────────────────────

    /** Anzahl gehaltener Anteile (z.B. 10.0 VWCEd_X). */
    public final double getStockShares(String symbol) {
        ensureCollections();
        return stockShares.getOrDefault(symbol.toUpperCase(), 0.0);
    }

    public final void addStock(String symbol, double shares) {
        ensureCollections();
        String s = symbol.toUpperCase();
        stockShares.put(s, stockShares.getOrDefault(s, 0.0) + shares);
    }

    public final boolean removeStock(String symbol, double shares) {
        String s = symbol.toUpperCase();
        double current = stockShares.getOrDefault(s, 0.0);
        if (current >= shares) {
            stockShares.put(s, current - shares);
            return true;
        }
        return false;
    }

    // ── Kosten-Tracking ───────────────────────────────────────────────────────

    public final void addCryptoCost(String symbol, double costUsd) {
        ensureCollections();
        String s = symbol.toUpperCase();
        cryptoCostUsd.put(s, cryptoCostUsd.getOrDefault(s, 0.0) + costUsd);
    }

    public final double reduceCryptoCost(String symbol, double qty) {
        String s = symbol.toUpperCase();
        double balance = cryptoBalances.getOrDefault(s, 0.0);
        double totalCost = cryptoCostUsd.getOrDefault(s, 0.0);

        if (balance <= 0 || totalCost <= 0)
            return 0.0;

        // Cost is removed at the average price: a balance of 2 with total cost 100 and qty 0.5
        // removes 25, leaving 75. The divisor is the balance at call time, so calling this before
        // or after removeCrypto gives different results; a qty above the balance clamps the stored
        // cost to 0 but still returns the full share.
        double costRemoved = (totalCost / balance) * qty;
        cryptoCostUsd.put(s, Math.max(0, totalCost - costRemoved));
        // Wenn Balance auf 0 / minimal: Cost-Eintrag bereinigen
        if (cryptoBalances.getOrDefault(s, 0.0) <= 1e-8) {
            cryptoCostUsd.remove(s);
        }
        return costRemoved;
    }

    public final double getCryptoCostPerUnit(String symbol) {
        String s = symbol.toUpperCase();
        double balance = cryptoBalances.getOrDefault(s, 0.0);
        // Without a positive holding there is no per-unit cost, which also avoids dividing by
        // zero.
        if (balance <= 0)
            return 0.0;
        double totalCost = cryptoCostUsd.getOrDefault(s, 0.0);
        return totalCost / balance;
    }

    // Stock cost tracking (Symbol → USD invested)
    public final void addStockCost(String symbol, double costUsd) {
        ensureCollections();
        String s = symbol.toUpperCase();
        stockCostUsd.put(s, stockCostUsd.getOrDefault(s, 0.0) + costUsd);
    }

    public final double reduceStockCost(String symbol, double shares) {
        String s = symbol.toUpperCase();
        double currentShares = stockShares.getOrDefault(s, 0.0);
        double totalCost = stockCostUsd.getOrDefault(s, 0.0);

        if (currentShares <= 0 || totalCost <= 0)
            return 0.0;

        // Same average-cost rule as for crypto: 10 shares that cost 500 in total, reduced by 4,
        // remove 200 and leave 300.
        double costRemoved = (totalCost / currentShares) * shares;
        stockCostUsd.put(s, Math.max(0, totalCost - costRemoved));
        if (stockShares.getOrDefault(s, 0.0) <= 1e-8) {
            stockCostUsd.remove(s);
        }
        return costRemoved;
    }

    public final double getStockCostPerShare(String symbol) {
        String s = symbol.toUpperCase();
        double shares = stockShares.getOrDefault(s, 0.0);
        // A zero or negative share count returns 0 instead of dividing by it.
        if (shares <= 0)
            return 0.0;
        double totalCost = stockCostUsd.getOrDefault(s, 0.0);
        return totalCost / shares;
    }
}
