/*
 * Checks how wallets are saved as playerdata/<uuid>.json. With bulk saving, a change is not
 * written at once but on quit, and a restart loads balance, coins, cost, history, alerts and
 * limits back. An unreadable file is set aside as a numbered .corrupt backup and replaced by an
 * empty wallet. With the bulk interval at 0, a deposit is written right away.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.lorrovik.coinwallet.data.TransactionRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class PlayerDataTest extends PluginTest {

    @Test
    void savesOnQuitAndLoadsTheWholeWalletAfterRestart() throws Exception {
        start();
        loadPrices();
        StandInPlayer ida = join("DataIda", 500);
        File file = file(ida.getUniqueId());
        server.dispatch(ida, "/wallet");
        // Slot 10 and then slot 12 move 100 $ of the 500 $ economy balance into the wallet, as the
        // 100 $ and the DEPOSIT record after the restart show.
        ida.click(10, ClickType.LEFT);
        ida.click(12, ClickType.LEFT);
        // With a bulk save interval, the deposit stays in memory, so no file exists yet.
        assertFalse(file.exists(), "bulk save waits for the timer");

        server.dispatch(ida, "/wallet");
        ida.click(12, ClickType.LEFT);
        ida.click(10, ClickType.LEFT);
        assertEquals("» Kaufen « BTC", title(ida));
        // Slot 8 asks for a dollar amount in chat: 65 $ buys 0.001 BTC for 65.65 $ with the fee.
        ida.click(8, ClickType.LEFT);
        ida.chat("65");
        server.tick(1);
        server.dispatch(ida, "/wallet");
        ida.click(18, ClickType.LEFT);
        // This click sets the daily limit that comes back as 1,000 $ after the restart.
        ida.click(12, ClickType.LEFT);
        server.dispatch(ida, "/wallet alert BTC 70000");
        // A file exists by now but holds no alert yet; quitting writes the alert.
        assertEquals(0, saved(ida.getUniqueId()).getAsJsonArray("alerts").size());
        ida.quit();
        assertEquals(1, saved(ida.getUniqueId()).getAsJsonArray("alerts").size());
        // 6000 ticks are five minutes of server time, after which the quit player's wallet is
        // dropped from memory.
        server.tick(6000);
        await("the offline wallet unloaded", () -> !plugin.getPlayerDataManager().players.containsKey(ida.getUniqueId()));

        restart();
        WalletAccount acc = account(join("DataIda", 0));
        assertEquals(100 - 65.65, acc.walletBalance, 1e-9);
        assertEquals(0.001, acc.getCryptoBalance("BTC"), 1e-12);
        assertEquals(65.65, acc.cryptoCostUsd.get("BTC"), 1e-9);
        // The history lists the buy before the deposit, newest first.
        assertEquals(List.of(TransactionRecord.Type.BUY_CRYPTO, TransactionRecord.Type.DEPOSIT),
                acc.transactions.stream().map(t -> t.type).toList());
        assertEquals("BTC", acc.alerts.get(0).symbol);
        assertEquals(70000, acc.alerts.get(0).targetPrice, 1e-9);
        assertEquals(1000, acc.dailyLimit, 1e-9);
    }

    @Test
    void backsUpACorruptFileAndSavesAtOnceWithoutBulkInterval() throws Exception {
        // Set before start, so the saved config turns bulk saving off.
        config.set("performance.bulk_save_interval", 0);
        start();
        // Offline-mode players get the name-based UUID of "OfflinePlayer:" plus the name, so the
        // corrupt file can be placed before the join.
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:DataKai".getBytes(StandardCharsets.UTF_8));
        Files.writeString(file(id).toPath(), "{not json");

        StandInPlayer kai = join("DataKai", 300);
        assertEquals(id, kai.getUniqueId());
        assertTrue(logged("Korrupte Spielerdatei"));
        // The corrupt file was renamed, exactly once, to <uuid>.json.corrupt followed by digits,
        // and nothing was written in its place.
        String[] backups = file(id).getParentFile().list((dir, n) -> n.matches(id + "\\.json\\.corrupt\\.\\d+"));
        assertEquals(1, backups.length);
        assertFalse(file(id).exists());
        // The new wallet starts empty, while the 300 $ stays on the economy account.
        assertEquals(0, account(kai).walletBalance);

        server.dispatch(kai, "/wallet");
        kai.click(10, ClickType.LEFT);
        kai.click(12, ClickType.LEFT);
        // Without bulk saving, the 100 $ deposit is on disk at once.
        assertEquals(100, saved(id).get("walletBalance").getAsDouble(), 1e-9);
    }

    private File file(UUID id) {
        return new File(dataFolder(), "playerdata/" + id + ".json");
    }

    private JsonObject saved(UUID id) throws Exception {
        return JsonParser.parseString(Files.readString(file(id).toPath())).getAsJsonObject();
    }
}
