/*
 * Covers the plugin's life cycle. A first start writes config.yml, cryptocurrencies.yml and
 * stocks.yml and opens the wallet menu. A missing economy or an out-of-range fee keeps the plugin
 * disabled. Stopping saves the price history and player files. A restart fills removed symbol keys
 * back in and switches manually enabled extra symbols off again.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class StartStopTest extends PluginTest {

    @Test
    void enablesWritesItsFilesAndOpensTheWallet() throws Exception {
        start();
        assertTrue(plugin.isEnabled());
        for (String f : new String[] {"config.yml", "cryptocurrencies.yml", "stocks.yml"}) {
            assertTrue(new File(dataFolder(), f).isFile(), f);
        }
        YamlConfiguration written = YamlConfiguration.loadConfiguration(new File(dataFolder(), "config.yml"));
        assertEquals(0.01, written.getDouble("trading.fee_percent"), 1e-12);
        assertEquals(50, written.getInt("history.max_entries"), "merged from the bundled defaults");
        assertFalse(logged("Config-Warnung"));

        StandInPlayer steve = join("Steve", 0);
        server.dispatch(steve, "/wallet");
        // Slot 10 of the main menu holds the wallet entry.
        assertEquals("» Wallet «", title(steve));
        assertTrue(slot(steve, 10).contains("Deine Wallet"));
    }

    @Test
    void disablesItselfWithoutEconomyOrWithAConfigError() throws Exception {
        // With start(false), no Vault economy is found and enabling stops.
        start(false);
        assertFalse(plugin.isEnabled());
        assertTrue(logged("Vault-Economy nicht gefunden"));

        // The server is stopped first so that a fresh start reads the saved config.
        server.stop();
        config.set("trading.fee_percent", 2);
        // A fee_percent of 2 lies outside 0.0 to 1.0, which aborts enabling.
        config.save(new File(dataFolder(), "config.yml"));
        start();
        assertFalse(plugin.isEnabled());
        assertTrue(logged("Config-FEHLER: trading.fee_percent muss zwischen 0.0 und 1.0 liegen (aktuell: 2.0)"));
    }

    @Test
    void mergesSymbolFilesAndSavesOnStop() throws Exception {
        start();
        loadPrices();
        await("recorded", () -> logged("Krypto-Preise erfolgreich"));
        StandInPlayer alex = join("Alex", 0);
        // The alert's 70000 must show up in Alex's player file once the server stops.
        server.dispatch(alex, "/wallet alert BTC 70000");
        server.stop();
        // Stopping writes price-history.json with the loaded BTC price of 65,000.
        assertTrue(Files.readString(dataFolder().toPath().resolve("price-history.json")).contains("65000"));
        String saved = Files.readString(dataFolder().toPath().resolve("playerdata/" + alex.getUniqueId() + ".json"));
        assertTrue(saved.contains("70000"), saved);

        File cryptoFile = new File(dataFolder(), "cryptocurrencies.yml");
        YamlConfiguration coins = YamlConfiguration.loadConfiguration(cryptoFile);
        // BTC's api_id and AAPL's api_symbol are removed, and XRP and TSLA are switched on before
        // the restart.
        coins.set("cryptocurrencies.BTC.api_id", null);
        coins.set("cryptocurrencies.XRP.enabled", true);
        coins.save(cryptoFile);
        File stockFile = new File(dataFolder(), "stocks.yml");
        YamlConfiguration shares = YamlConfiguration.loadConfiguration(stockFile);
        shares.set("stocks.AAPL.api_symbol", null);
        shares.set("stocks.TSLA.enabled", true);
        shares.save(stockFile);
        start();
        coins = YamlConfiguration.loadConfiguration(cryptoFile);
        shares = YamlConfiguration.loadConfiguration(stockFile);
        assertEquals("bitcoin", coins.getString("cryptocurrencies.BTC.api_id"));
        // The default of true makes these asserts pass only when the key exists and reads false.
        assertFalse(coins.getBoolean("cryptocurrencies.XRP.enabled", true));
        assertEquals("AAPL", shares.getString("stocks.AAPL.api_symbol"));
        assertFalse(shares.getBoolean("stocks.TSLA.enabled", true));
    }
}
