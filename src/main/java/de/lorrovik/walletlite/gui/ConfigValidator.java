/*
 * Checks values in the plugin's config.yml and collects findings in a ConfigReport without
 * changing any setting. Fee percentages outside 0 to 1 and negative trade minimums are recorded as
 * errors; every other check only adds warnings. Callers pass the report from validate to
 * logReport, which returns false exactly when at least one error was recorded.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import java.util.ArrayList;
import java.util.List;

/**
 * Validiert die config.yml und sammelt dabei Fehler und Warnungen.
 */
public final class ConfigValidator {

    /**
     * Ergebnis einer Validierung.
     */
    public static final class ConfigReport {
        /**
         * Errors and warnings are kept apart because only errors make logReport return false.
         */
        final List<String> errors = new ArrayList<>();
        final List<String> warnings = new ArrayList<>();

        public final void addError(String msg) {
            errors.add(msg);
        }

        public final void addWarning(String msg) {
            warnings.add(msg);
        }
    }

    /**
     * Prueft die Plugin-Config und liefert den Bericht.
     */
    public static ConfigReport validate(CoinWallet plugin) {
        ConfigReport r = new ConfigReport();
        org.bukkit.configuration.file.FileConfiguration cfg = plugin.getConfig();

        // --- Prozentwerte muessen in [0,1] liegen ---
        checkUnitInterval(cfg, "trading.fee_percent", r);
        // checkUnitInterval reads a missing key as -1.0, so an absent fee setting is reported as
        // an error rather than accepted.
        checkUnitInterval(cfg, "trading.weekend_fee_percent", r);

        // --- Handels-Mindestwerte duerfen nicht negativ sein ---
        checkNonNegative(cfg, "trading.min_total_usd", r);
        checkNonNegative(cfg, "trading.min_amount", r);

        // --- FX-Kurs muss positiv sein ---
        double fx = cfg.getDouble("market.fx_eur_to_usd", -1.0);
        // Because the default is -1.0, a missing key also warns here. Zero warns too, since the
        // test is <= 0.
        if (fx <= 0.0) {
            r.addWarning("market.fx_eur_to_usd ist <= 0 (" + fx + "), fallback auf 1.0");
        }

        // --- Zeitzone auf IANA-Gueltigkeit pruefen ---
        String tz = cfg.getString("time.zone", "");
        if (tz.isEmpty()) {
            r.addWarning("time.zone ist leer — fallback auf Europe/Berlin");
        } else {
            try {
                // ZoneId.of throws for IDs it cannot resolve, for example "Berlin" instead of
                // "Europe/Berlin". Any such exception becomes a warning, never an error.
                java.time.ZoneId.of(tz);
            } catch (Exception ex) {
                r.addWarning("time.zone \"" + tz + "\" ist keine gültige IANA-Zeitzone — fallback auf Europe/Berlin");
            }
        }

        // --- Waehrung pruefen (nur auf Leere) ---
        String currencyCode = cfg.getString("currency.code", "");
        // Currency code and symbol are only checked for emptiness, so a mistyped but non-empty
        // code passes.
        if (currencyCode.isEmpty()) {
            r.addWarning("currency.code ist leer — fallback auf USD");
        }
        String currencySymbol = cfg.getString("currency.symbol", "");
        if (currencySymbol.isEmpty()) {
            r.addWarning("currency.symbol ist leer — fallback auf $");
        }

        // --- Marktwaehrung darf nicht leer sein ---
        String priceCurrency = cfg.getString("market.price_currency", "");
        if (priceCurrency.isEmpty()) {
            r.addWarning("market.price_currency ist leer — fallback auf USD");
        }

        // --- Mindest-Beträge duerfen nicht negativ sein ---
        double minDep = cfg.getDouble("wallet.min_deposit", -1.0);
        // Missing keys read as -1.0 here, so an absent min_deposit or min_withdrawal is reported
        // as negative.
        if (minDep < 0) {
            r.addWarning("wallet.min_deposit ist negativ (" + minDep + "), setze auf 1.0");
        }
        double minWd = cfg.getDouble("wallet.min_withdrawal", -1.0);
        if (minWd < 0) {
            r.addWarning("wallet.min_withdrawal ist negativ (" + minWd + "), setze auf 1.0");
        }

        // --- History max_entries darf nicht negativ sein ---
        int histMax = cfg.getInt("history.max_entries", 50);
        // With a default of 50, a missing key passes. Values above 10000 only warn about
        // performance; for example, 20000 produces the second warning.
        if (histMax < 0) {
            r.addWarning("history.max_entries ist negativ (" + histMax + "), setze auf 50");
        } else if (histMax > 10000) {
            r.addWarning("history.max_entries ist sehr hoch (" + histMax + ") — kann Performance beeinträchtigen");
        }

        // --- Alerts max_per_player ---
        int alertMax = cfg.getInt("alerts.max_per_player", 10);
        // The accepted range is 1 to 100 inclusive, so 0 and 101 both warn. A missing key reads as
        // 10 and passes.
        if (alertMax <= 0 || alertMax > 100) {
            r.addWarning("alerts.max_per_player sollte zwischen 1 und 100 liegen (aktuell: " + alertMax + ")");
        }

        // --- Performance-Intervalle ---
        int bulkInterval = cfg.getInt("performance.bulk_save_interval", 300);
        // Zero is allowed for both intervals, and only negative values warn.
        if (bulkInterval < 0) {
            r.addWarning("performance.bulk_save_interval ist negativ, setze auf 0 (sofort speichern)");
        }

        int unloadMin = cfg.getInt("performance.unload_offline_after_minutes", 30);
        if (unloadMin < 0) {
            r.addWarning("performance.unload_offline_after_minutes ist negativ, setze auf 0 (nicht entladen)");
        }

        return r;
    }

    /**
     * Loggt alle Warnungen und Fehler des Berichts.
     *
     * @return true, wenn keine Fehler gefunden wurden.
     */
    public static boolean logReport(ConfigReport report, java.util.logging.Logger log) {
        String prefix = "[WalletLite] ";
        // Warnings are logged before errors, so the severe lines and the failure summary come
        // last.
        for (String w : report.warnings) {
            log.warning(prefix + "Config-Warnung: " + w);
        }
        for (String e : report.errors) {
            log.severe(prefix + "Config-FEHLER: " + e);
        }
        // Any error returns false right after the summary, and the info line about warnings is
        // then skipped even when warnings exist.
        if (!report.errors.isEmpty()) {
            log.severe(prefix + "Config-Validierung fehlgeschlagen — "
                    + report.errors.size() + " Fehler gefunden!");
            return false;
        }
        if (!report.warnings.isEmpty()) {
            log.info(prefix + "Config geladen mit " + report.warnings.size() + " Warnung(en).");
        }
        return true;
    }

    private static void checkUnitInterval(org.bukkit.configuration.file.FileConfiguration cfg,
                                          String path, ConfigReport r) {
        double v = cfg.getDouble(path, -1.0);
        // Bounds are inclusive, so 0.0 and 1.0 pass. Values such as 1.5, a missing key read as
        // -1.0, or a percentage written as 10 instead of 0.1 are all errors.
        if (v < 0.0 || v > 1.0) {
            r.addError(path + " muss zwischen 0.0 und 1.0 liegen (aktuell: " + v + ")");
        }
    }

    private static void checkNonNegative(org.bukkit.configuration.file.FileConfiguration cfg,
                                         String path, ConfigReport r) {
        double v = cfg.getDouble(path, -1.0);
        // Zero passes. Only values below zero, including the -1.0 read for a missing key, become
        // errors.
        if (v < 0.0) {
            r.addError(path + " darf nicht negativ sein (aktuell: " + v + ")");
        }
    }
}
