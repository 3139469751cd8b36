/*
 * Opens the main /wallet menu for a player with set balances and checks the figures it shows, that
 * each button opens its sub-menu, and the command's tab completion; a second test goes through the
 * tutorial and back.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class WalletMenuTest extends PluginTest {

    @Test
    void showsTheWalletOpensEverySubMenuAndCompletes() throws Exception {
        start();
        loadPrices();
        StandInPlayer mia = join("Mia", 0);
        WalletAccount acc = account(mia);
        // The wallet's 1234.5 plus BTC worth 650 gives 1884.5, and against a cost of 600 the P/L
        // is +50, which is 50 / 600 = 8.33%; so the loaded prices must value 0.01 BTC at 650.
        acc.walletBalance = 1234.5;
        acc.addCrypto("BTC", 0.01);
        acc.addCryptoCost("BTC", 600);
        acc.dailyLimit = 500;

        server.dispatch(mia, "/wallet");
        assertEquals("» Wallet «", title(mia));
        String wallet = slot(mia, 10);
        assertTrue(wallet.contains("1.234,50 $"), wallet);
        assertTrue(wallet.contains("Gesamtportfolio: 1.884,50 $ (1,88k)"), wallet);
        assertTrue(wallet.contains("Gesamt-P/L: +50,00 $ (8.33%)"), wallet);
        assertTrue(slot(mia, 12).contains("650,00 $"), slot(mia, 12));
        // Only a daily limit is set, so the weekly limit shows as unbegrenzt.
        assertTrue(slot(mia, 18).contains("Tag: 500,00 $ | Woche: unbegrenzt"), slot(mia, 18));

        // Each row holds a slot, a click type and the title expected after the click; slot 10
        // opens deposit on a left click and withdraw on a right click.
        Object[][] buttons = {
            {10, ClickType.LEFT, "» Einzahlen «"}, {10, ClickType.RIGHT, "» Auszahlen «"},
            {12, ClickType.LEFT, "» Kryptowährungen «"}, {13, ClickType.LEFT, "» Aktien Portfolio «"},
            {14, ClickType.LEFT, "» ETF Portfolio «"}, {16, ClickType.LEFT, "» Markt Übersicht (Seite 1/1)"},
            {18, ClickType.LEFT, "» Einstellungen «"}, {20, ClickType.LEFT, "» Transaktionen «"},
            {22, ClickType.LEFT, "» Price Alerts «"}, {24, ClickType.LEFT, "» Tutorial «"},
        };
        for (Object[] b : buttons) {
            // The menu is reopened before each click, so every button is pressed from the main
            // menu.
            server.dispatch(mia, "/wallet");
            mia.click((int) b[0], (ClickType) b[1]);
            assertEquals(b[2], title(mia), "slot " + b[0]);
        }

        assertEquals(List.of("alert"), server.tabComplete(mia, "wallet al"));
        // Only the symbols starting with B among the loaded prices are offered; they are compared
        // as a set, so their order does not matter.
        assertEquals(Set.of("BTC", "BNB"), Set.copyOf(server.tabComplete(mia, "wallet alert B")));
    }

    @Test
    void tutorialExplainsTheTermsAndLeadsBack() throws Exception {
        start();
        StandInPlayer tim = join("Tim", 0);
        server.dispatch(tim, "/wallet");
        tim.click(24, ClickType.LEFT);
        assertEquals("» Tutorial «", title(tim));
        assertTrue(slot(tim, 10).startsWith("Begriffe (kurz)"), slot(tim, 10));
        assertTrue(slot(tim, 12).startsWith("Beispiel"), slot(tim, 12));
        assertTrue(slot(tim, 14).contains("Unrealized P/L = aktueller Wert - Kostenbasis."), slot(tim, 14));
        assertTrue(slot(tim, 16).contains("Mo–Sa 06:00–23:00 Uhr"), slot(tim, 16));
        // Slot 18 leads back to the main menu.
        tim.click(18, ClickType.LEFT);
        assertEquals("» Wallet «", title(tim));
    }
}
