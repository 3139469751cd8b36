/*
 * Checks how the config validator sorts problems into errors and warnings. The default config and
 * values exactly on their bounds give no findings. Out-of-range fees and a removed trading key
 * give errors, and logReport then returns false. A bad exchange rate, an unknown time zone,
 * out-of-range limits, a removed wallet key and a negative save interval give warnings only, so
 * logReport returns true and logs the warning count at INFO.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

class ConfigValidatorTest extends PluginTest {

    @Test
    void errorsStopWarningsDoNotBoundsAreInclusiveMissingKeysCount() throws Exception {
        start();
        FileConfiguration cfg = plugin.getConfig();
        // The config written by start (both API URLs, the market zone, both fees at 0.01) must
        // pass with nothing to report.
        assertReport(0, 0);

        // Each value here sits exactly on an edge of its allowed range, so none of them may count,
        // which shows the range checks include their bounds.
        cfg.set("trading.fee_percent", 0.0);
        cfg.set("trading.weekend_fee_percent", 1.0);
        cfg.set("trading.min_total_usd", 0.0);
        cfg.set("alerts.max_per_player", 100);
        cfg.set("history.max_entries", 10000);
        assertReport(0, 0);

        // A fee just above 1, a weekend fee just below 0 and a removed key make three findings,
        // and every one of them is an error.
        cfg.set("trading.fee_percent", 1.0001);
        cfg.set("trading.weekend_fee_percent", -0.1);
        cfg.set("trading.min_amount", null);
        assertReport(3, 0);
        assertFalse(ConfigValidator.logReport(ConfigValidator.validate(plugin), plugin.getLogger()));
        assertTrue(server.logLines().contains("SEVERE [WalletLite] Config-Validierung fehlgeschlagen — 3 Fehler gefunden!"));

        // Restarting gives a plug-in whose config is loaded anew from the folder, so the second
        // half starts without the errors set above.
        restart();
        cfg = plugin.getConfig();
        cfg.set("market.fx_eur_to_usd", 0);
        cfg.set("time.zone", "Mars/Olympus");
        cfg.set("alerts.max_per_player", 0);
        cfg.set("history.max_entries", 10001);
        cfg.set("wallet.min_deposit", null);
        cfg.set("performance.bulk_save_interval", -1);
        assertReport(0, 6);
        assertTrue(ConfigValidator.logReport(ConfigValidator.validate(plugin), plugin.getLogger()));
        assertTrue(server.logLines().contains("INFO [WalletLite] Config geladen mit 6 Warnung(en)."));
    }

    /**
     * Validates the current config and compares both counts; on a mismatch the failure shows the
     * messages themselves.
     */
    private void assertReport(int errors, int warnings) {
        ConfigValidator.ConfigReport r = ConfigValidator.validate(plugin);
        assertEquals(errors, r.errors.size(), () -> String.join("\n", r.errors));
        assertEquals(warnings, r.warnings.size(), () -> String.join("\n", r.warnings));
    }
}
