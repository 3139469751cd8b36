/*
 * Checks the transaction menu's paging and filters. A page lists entries in slots 0 to 44 except
 * slot 8, newest first. Slots 45 and 53 step between pages, slot 46 cycles the filter, slots 47 to
 * 49 pick wallet, crypto or stock records, and slot 51 goes back to all. The page and filter a
 * player chose are kept in TransactionMenu.stateOf and clamped to the pages that exist.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorrovik.coinwallet.data.TransactionRecord;
import de.lorrovik.coinwallet.data.TransactionRecord.Type;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class TransactionMenuTest extends PluginTest {

    /** Books 20 deposits, then 15 crypto and 15 stock buys (the newest is listed first). */
    private void book50(StandInPlayer p) {
        // All 50 records share one timestamp, yet the AAPL buy added last leads the list.
        long t = System.currentTimeMillis();
        for (int i = 0; i < 20; i++) {
            // The deposits run from 100 to 119.
            plugin.addTransaction(p.getUniqueId(), TransactionRecord.deposit(t, 100 + i));
        }
        for (int i = 0; i < 15; i++) {
            plugin.addTransaction(p.getUniqueId(), new TransactionRecord(Type.BUY_CRYPTO, t, "ETH", 1, 3500, 35, 3535));
            plugin.addTransaction(p.getUniqueId(), new TransactionRecord(Type.BUY_STOCK, t, "AAPL", 2, 190, 3.8, 383.8));
        }
    }

    /**
     * Counts the occupied listing slots among 0 to 44. Slot 8 is skipped, and a slot showing only
     * " " counts as empty.
     */
    private int filled(StandInPlayer p) {
        int n = 0;
        for (int i = 0; i < 45; i++) {
            n += i != 8 && !slot(p, i).equals(" ") ? 1 : 0;
        }
        return n;
    }

    @Test
    void pagesAndFiltersTheHistory() throws Exception {
        start();
        StandInPlayer p = join("Tara", 0);
        book50(p);

        server.dispatch(p, "/wallet");
        p.click(20, ClickType.LEFT);
        assertEquals("» Transaktionen «", title(p));
        // At 44 slots per page, the 50 records fill two pages: 44 on the first and 6 on the
        // second.
        assertEquals(44, filled(p));
        assertTrue(slot(p, 0).startsWith("✦ Kauf Aktie AAPL ✦"), slot(p, 0));
        assertTrue(slot(p, 45).endsWith("Seite 1/2"), slot(p, 45));
        p.click(53, ClickType.LEFT);
        assertEquals(6, filled(p));
        assertTrue(slot(p, 53).endsWith("Seite 2/2"), slot(p, 53));
        p.click(53, ClickType.LEFT);
        // Pressing next on the last page keeps the page.
        assertTrue(slot(p, 53).endsWith("Seite 2/2"), "stays on the last page");
        p.click(45, ClickType.LEFT);
        assertTrue(slot(p, 45).endsWith("Seite 1/2"), slot(p, 45));

        // Filtering gives 20 deposits under Wallet, 15 ETH buys under Krypto and 15 AAPL buys
        // under Aktien.
        p.click(47, ClickType.LEFT);
        assertEquals(20, filled(p));
        assertTrue(slot(p, 0).startsWith("✦ Einzahlung ✦") && slot(p, 46).startsWith("Filter: Wallet"), slot(p, 0));
        p.click(48, ClickType.LEFT);
        assertEquals(15, filled(p));
        assertTrue(slot(p, 0).startsWith("✦ Kauf ETH ✦"), slot(p, 0));
        p.click(49, ClickType.LEFT);
        assertEquals(15, filled(p));
        assertTrue(slot(p, 46).startsWith("Filter: Aktien"), slot(p, 46));

        // From Aktien the cycle wraps to Alle and returns to page 1, then runs through Wallet and
        // Krypto.
        p.click(46, ClickType.LEFT);
        assertTrue(slot(p, 46).startsWith("Filter: Alle") && slot(p, 45).endsWith("Seite 1/2"), slot(p, 46));
        p.click(46, ClickType.LEFT);
        assertTrue(slot(p, 46).startsWith("Filter: Wallet"), slot(p, 46));
        p.click(46, ClickType.LEFT);
        assertTrue(slot(p, 46).startsWith("Filter: Krypto"), slot(p, 46));
        p.click(51, ClickType.LEFT);
        assertTrue(slot(p, 46).startsWith("Filter: Alle"), slot(p, 46));
        assertEquals(44, filled(p));
    }

    @Test
    void clampsThePageAndKeepsItForTheNextVisit() throws Exception {
        start();
        StandInPlayer p = join("Uli", 0);
        TransactionMenu menu = new TransactionMenu(plugin);
        // Page 3 with no history clamps to 0, and a null filter becomes ALL. An empty history
        // still shows one page.
        menu.showPage(p, 3, null);
        assertEquals(0, TransactionMenu.stateOf(p).page);
        assertEquals(TransactionMenu.TransactionFilter.ALL, TransactionMenu.stateOf(p).filter);
        assertTrue(slot(p, 45).endsWith("Seite 1/1") && filled(p) == 0, "no history is one empty page");

        book50(p);
        // A page of −2 clamps to 0, and 99 clamps to 1, the last page index for 50 records.
        menu.showPage(p, -2, TransactionMenu.TransactionFilter.CRYPTO);
        assertEquals(0, TransactionMenu.stateOf(p).page);
        menu.showPage(p, 99, TransactionMenu.TransactionFilter.ALL);
        assertEquals(1, TransactionMenu.stateOf(p).page);
        // Reopening the menu from the main menu shows the kept page 2 of 2.
        server.dispatch(p, "/wallet");
        p.click(20, ClickType.LEFT);
        assertTrue(slot(p, 45).endsWith("Seite 2/2"), slot(p, 45));
    }
}
