package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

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
        assertFalse(server.logLines().stream().anyMatch(l -> l.contains("Config-Warnung")));

        StandInPlayer steve = join("Steve", 0);
        server.dispatch(steve, "/wallet");
        assertEquals("» Wallet «", title(steve));
        assertTrue(slot(steve, 10).contains("Deine Wallet"));
    }
}
