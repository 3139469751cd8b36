package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import java.time.DayOfWeek;
import java.time.LocalDateTime;

/**
 * Wendet die konfigurierte Transaktionsgebuehr an — mit Wochenend-Rabatt.
 * Berechnet aus {@code trading.fee_percent} (standard 0.1%) bzw.
 * {@code trading.weekend_fee_percent} (standard 0.01%), abhaengig vom Wochentag.
 * <p>
 * Die Wahl zwischen Wochentags- und Wochenend-Satz trifft
 * {@link #currentFeePercent()} bei jedem Aufruf neu.
 */
public final class FeeCalculator {

    private final CoinWallet plugin;

    public FeeCalculator(CoinWallet plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the fee itself, not the amount after the fee. For example, 200.0 at the weekday
     * default 0.001 yields 0.2.
     */
    public final double calculateFee(double amount) {
        return amount * currentFeePercent();
    }

    /**
     * Samstag/Sonntag -> {@code trading.weekend_fee_percent}, sonst
     * {@code trading.fee_percent}. Standardwert als Fallback bei fehlendem
     * Config-Eintrag.
     */
    private double currentFeePercent() {
        // The rate is read from the config on every call, so a reloaded rate applies to the next
        // calculation.
        if (isWeekend()) {
            return plugin.getConfig().getDouble("trading.weekend_fee_percent", 0.0001);
        }
        return plugin.getConfig().getDouble("trading.fee_percent", 0.001);
    }

    /**
     * true an einem Samstag oder Sonntag.
     */
    private static boolean isWeekend() {
        // The weekday is decided in the JVM default time zone, not the configured time.zone.
        DayOfWeek dow = LocalDateTime.now().getDayOfWeek();
        return dow == DayOfWeek.SATURDAY || dow == DayOfWeek.SUNDAY;
    }

    /**
     * Gebuehr als farbiges Label: 0.01% am Wochenende (gruen), sonst 0.1% (gelb).
     */
    public static String feeLabel() {
        if (isWeekend()) {
            // Fixed text, independent of the configured rates.
            return "§a0.01%";
        } else {
            return "§e0.1%";
        }
    }
}
