/*
 * Tests the admin wallet freeze. A player without rights can't set it, while the console can. A
 * frozen wallet rejects chat input and menu actions and leaves both balances untouched. The flag
 * survives a restart, appears in walletadmin info, and a toggle clears it. Each change is written
 * to the player's JSON file at once.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class AdminTest extends PluginTest {

    @Test
    void frozenWalletStaysFrozenAfterRestartAndBlocksTradesTransfersAndChat() throws Exception {
        start();
        // The economy balance starts at 1000 while the wallet balance is set to 500, so the later
        // asserts can tell the two apart.
        StandInPlayer steve = join("Steve", 1000);
        account(steve).walletBalance = 500;
        StandInPlayer eve = join("Eve", 0);
        server.dispatch(eve, "/walletadmin freeze Steve on");
        assertSaid(eve, "Keine Rechte.");

        server.dispatch(steve, "/wallet");
        steve.click(10, ClickType.LEFT);
        steve.click(4, ClickType.LEFT);
        // The freeze comes after Steve has clicked into the menu, so the chat amount that follows
        // is checked against the frozen flag.
        console("walletadmin freeze Steve on");
        assertSaid(steve, "Deine Wallet wurde eingefroren.");
        steve.chat("100");
        // One tick lets the chat handling run before the reply is checked.
        server.tick(1);
        assertSaid(steve, "Deine Wallet ist eingefroren. Aktionen sind aktuell deaktiviert.");
        assertEquals(1000, server.economy().getBalance(steve), 1e-9);

        // After the restart the flag can only come from saved data.
        restart();
        loadPrices();
        steve = join("Steve", 1000);
        String info = console("walletadmin info Steve");
        assertTrue(info.contains("Wallet-Admin » Steve [Online]"), info);
        assertTrue(info.contains("Eingefroren: JA"), info);
        assertTrue(info.contains("Wallet-Balance: 500,00 $"), info);

        server.dispatch(steve, "/wallet");
        assertTrue(slot(steve, 4).startsWith("WALLET EINGEFROREN"), slot(steve, 4));
        steve.click(10, ClickType.LEFT);
        steve.click(12, ClickType.LEFT);
        assertSaid(steve, "Deine Wallet ist eingefroren.");
        server.dispatch(steve, "/wallet");
        steve.click(12, ClickType.LEFT);
        steve.click(10, ClickType.LEFT);
        steve.click(11, ClickType.LEFT);
        assertSaid(steve, "Deine Wallet ist eingefroren.");
        // Both balances are unchanged after the rejected clicks.
        assertEquals(500, account(steve).walletBalance, 1e-9);
        assertEquals(1000, server.economy().getBalance(steve), 1e-9);

        assertTrue(console("walletadmin freeze Steve toggle").contains("Wallet von Steve ist jetzt: FREI"));
        assertSaid(steve, "Deine Wallet wurde wieder freigeschaltet.");
        assertFalse(account(steve).frozen);
    }

    @Test
    void freezeIsSavedInTheWalletFile() throws Exception {
        start();
        StandInPlayer p = join("Frost", 0);
        File file = new File(dataFolder(), "playerdata/" + p.getUniqueId() + ".json");
        // From an unfrozen wallet, a freeze with no mode argument leaves it frozen.
        console("walletadmin freeze Frost");
        // The file is read right after the command, so the flag must already be written and not
        // wait for a later save.
        assertTrue(JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject().get("frozen").getAsBoolean());
        assertTrue(account(p).frozen);
        console("walletadmin freeze Frost off");
        assertFalse(JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject().get("frozen").getAsBoolean());
        assertFalse(account(p).frozen);
    }
}
