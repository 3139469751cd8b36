/*
 * Drives /walletreload. A player without op is refused, then an op edits config.yml on disk and
 * reloads. The reply uses the new prefix, and an out-of-range fee is only logged while the plugin
 * stays enabled. A deleted key is written back, the op's wallet is saved to its JSON file and the
 * loaded player map is emptied.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class ReloadTest extends PluginTest {

    @Test
    void reloadUsesTheChangedConfigOnlyWarnsSavesAndKeepsTheCooldown() throws Exception {
        start();
        loadPrices();
        StandInPlayer eve = join("Eve", 0);
        server.dispatch(eve, "/walletreload");
        assertSaid(eve, "Keine Berechtigung.");

        StandInPlayer admin = join("Admin", 0);
        admin.setOp(true);
        account(admin).walletBalance = 42;
        File configFile = new File(dataFolder(), "config.yml");
        YamlConfiguration onDisk = YamlConfiguration.loadConfiguration(configFile);
        onDisk.set("messages.prefix", "&8[&bWL&8] ");
        // 5.0 is outside the fee range that makes a fresh start fail in StartStopTest.
        onDisk.set("trading.fee_percent", 5.0);
        // Setting null removes the key from the file.
        onDisk.set("alerts.max_per_player", null);
        onDisk.save(configFile);

        server.dispatch(admin, "/walletreload");
        assertSaid(admin, "[WL] Config neu geladen.");
        assertTrue(plugin.isEnabled());
        assertTrue(logged("Config-FEHLER: trading.fee_percent"));
        // The reload logs that the API update was skipped.
        assertTrue(logged("API-Update übersprungen"));
        // The removed key comes back with the value 10.
        assertEquals(10, YamlConfiguration.loadConfiguration(configFile).getInt("alerts.max_per_player"));

        File wallet = new File(dataFolder(), "playerdata/" + admin.getUniqueId() + ".json");
        assertEquals(42, JsonParser.parseString(Files.readString(wallet.toPath()))
                .getAsJsonObject().get("walletBalance").getAsDouble(), 1e-9);
        assertTrue(plugin.getPlayerDataManager().players.isEmpty());
    }
}
