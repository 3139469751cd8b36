/*
 * Tests daily and weekly spending limits. They are set by clicks and by a chat amount in the
 * settings menu, and a BTC buy beyond what is left of the day is refused. It also checks the order
 * of the two checks and that zero means no limit. Spent sums reset once the saved day or week has
 * passed, which is forced by rewriting the player's JSON file and loading it anew.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class LimitTest extends PluginTest {

    @Test
    void settingsMenuSetsLimitsAndABuyBeyondWhatIsLeftIsRefused() throws Exception {
        start();
        loadPrices();
        StandInPlayer p = join("Lima", 0);
        account(p).walletBalance = 10_000;

        server.dispatch(p, "/wallet");
        p.click(18, ClickType.LEFT);
        assertEquals("» Einstellungen «", title(p));
        assertTrue(slot(p, 12).contains("Kein Limit gesetzt"));
        // Two left clicks and a right click on the daily limit end at 1,000 $; one left click on
        // the weekly limit sets 5,000 $.
        p.click(12, ClickType.LEFT);
        p.click(12, ClickType.LEFT);
        p.click(12, ClickType.RIGHT);
        p.click(14, ClickType.LEFT);
        assertTrue(slot(p, 12).contains("Limit: 1.000,00 $"), slot(p, 12));
        assertTrue(slot(p, 14).contains("Limit: 5.000,00 $"), slot(p, 14));
        // Shift-click asks for a typed amount; the tick lets the plug-in handle the chat line
        // before the check.
        p.click(14, ClickType.SHIFT_LEFT);
        p.chat("8000");
        server.tick(1);
        assertSaid(p, "Wochenlimit gesetzt: 8.000,00 $");
        assertTrue(slot(p, 14).contains("Limit: 8.000,00 $"), slot(p, 14));

        openBtcBuyMenu(p);
        // The 100 $ preset passes and counts 100 $, without the 1 $ fee, toward both limits.
        p.click(11, ClickType.LEFT);
        assertSaid(p, "✓ Gekauft!");
        openBtcBuyMenu(p);
        // Slot 13 asks for more than the 900 $ left of the day, so it is refused before any money
        // moves.
        p.click(13, ClickType.LEFT);
        assertSaid(p, "Tageslimit erreicht! Verbleibend: 900,00 $ von 1.000,00 $");
        // Only the first buy, 100 $ plus 1 $ fee, left the wallet.
        assertEquals(10_000 - 101, account(p).walletBalance, 1e-9);

        server.dispatch(p, "/wallet");
        p.click(18, ClickType.LEFT);
        assertTrue(slot(p, 12).contains("Ausgegeben: 100,00 $\nVerbleibend: 900,00 $"), slot(p, 12));
        assertTrue(slot(p, 14).contains("Ausgegeben: 100,00 $\nVerbleibend: 7.900,00 $"), slot(p, 14));
        // Slot 16 clears both limits.
        p.click(16, ClickType.LEFT);
        assertSaid(p, "Limits zurückgesetzt.");
        assertTrue(slot(p, 12).contains("Kein Limit gesetzt"));
        assertTrue(slot(p, 14).contains("Kein Limit gesetzt"));
    }

    @Test
    void limitsCheckDailyBeforeWeeklyAndZeroMeansNone() throws Exception {
        start();
        StandInPlayer p = join("Regel", 0);
        WalletAccount acc = account(p);
        // With no limits set, even 10^12 $ passes, and a null result means the spending is
        // allowed.
        assertNull(VaultTransfers.checkSpendingLimits(plugin, p, 1e12));

        // 200 $ breaks both limits, and the daily message wins, so the daily check runs first.
        acc.dailyLimit = 100;
        acc.weeklyLimit = 50;
        assertTrue(plain(VaultTransfers.checkSpendingLimits(plugin, p, 200)).startsWith("Tageslimit erreicht!"));

        // A daily limit of 0 is no limit. With 400 $ spent, exactly 100 $ of the weekly 500 $ is
        // left, so 100 $ passes and 100.01 $ is refused.
        acc.dailyLimit = 0;
        acc.weeklyLimit = 500;
        VaultTransfers.recordSpending(plugin, p, 400);
        assertNull(VaultTransfers.checkSpendingLimits(plugin, p, 100));
        assertEquals("Wochenlimit erreicht! Verbleibend: 100,00 $ von 500,00 $",
                plain(VaultTransfers.checkSpendingLimits(plugin, p, 100.01)));
    }

    @Test
    void spendingCountsResetWhenTheSavedDayOrWeekIsOver() throws Exception {
        start();
        StandInPlayer p = join("Periode", 0);
        // Saving writes playerdata/<uuid>.json, which reloadWith then edits.
        VaultTransfers.recordSpending(plugin, p, 300);
        plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());

        // A long-past day ends the daily period, but the loaded sum stays at 300 $ until
        // resetSpendingPeriods runs.
        WalletAccount acc = reloadWith(p, "lastDailyReset", "2000-01-01");
        assertEquals(300, acc.dailySpent, 1e-9);
        // Only the daily sum is cleared, because the saved week is still the current one.
        acc.resetSpendingPeriods(plugin.getZoneId());
        assertEquals(0, acc.dailySpent, 1e-9);
        assertEquals(300, acc.weeklySpent, 1e-9);

        VaultTransfers.recordSpending(plugin, p, 50);
        plugin.getPlayerDataManager().savePlayerData(p.getUniqueId());
        // An old week ends the weekly period only, so the 50 $ spent today stay on the daily sum.
        acc = reloadWith(p, "lastWeeklyReset", "2000-W1");
        acc.resetSpendingPeriods(plugin.getZoneId());
        assertEquals(50, acc.dailySpent, 1e-9);
        assertEquals(0, acc.weeklySpent, 1e-9);
    }

    /** Rewrites one field of the player's saved JSON and loads the wallet from it anew. */
    private WalletAccount reloadWith(StandInPlayer p, String field, String value) throws Exception {
        File file = new File(dataFolder(), "playerdata/" + p.getUniqueId() + ".json");
        JsonObject json = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
        json.addProperty(field, value);
        Files.writeString(file.toPath(), json.toString());
        // Dropping the cached wallet makes the account lookup read the edited file.
        plugin.getPlayerDataManager().players.remove(p.getUniqueId());
        return account(p);
    }

    /**
     * Opens /wallet, goes to the crypto list, checks that slot 10 is BTC and opens its buy menu.
     * It then discards the messages so far, so later assertSaid calls see only the buy's replies.
     */
    private void openBtcBuyMenu(StandInPlayer p) {
        server.dispatch(p, "/wallet");
        p.click(12, ClickType.LEFT);
        assertTrue(slot(p, 10).contains("Symbol: BTC"), slot(p, 10));
        p.click(10, ClickType.LEFT);
        said(p);
    }
}
