/*
 * Moves money between the Vault economy and the wallet. Deposits go through preset buttons, a chat
 * amount and a confirmed deposit-all, and a withdrawal empties the wallet again. Chat input
 * answers a non-number with a fresh prompt, and "cancel" returns to the wallet menu. Every
 * transfer is recorded in the account's transactions, newest first.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorrovik.coinwallet.data.TransactionRecord;

import java.util.List;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class TransferTest extends PluginTest {

    @Test
    void depositsAndWithdrawsThroughMenusAndChat() throws Exception {
        start();
        // Tom starts with 1,000 in the economy and an empty wallet.
        StandInPlayer tom = join("TransferTom", 1000);

        openDeposit(tom);
        assertTrue(slot(tom, 12).startsWith("Einzahlen: 100,00 $"), slot(tom, 12));
        assertTrue(slot(tom, 13).startsWith("Einzahlen: 500,00 $"), slot(tom, 13));
        // Preset 12 moves 100, leaving 900 in the economy and 100 in the wallet.
        tom.click(12, ClickType.LEFT);
        assertSaid(tom, "✦ 100,00 $ eingezahlt!");
        assertBalances(tom, 900, 100);

        // Each new transfer here waits 550 ms after the previous one.
        Thread.sleep(550);
        openDeposit(tom);
        tom.click(4, ClickType.LEFT);
        assertSaid(tom, "Bitte gib den Betrag im Chat ein");
        // "zehn" is not a number, so the error and the prompt are sent again.
        assertTrue(tom.chat("zehn"));
        server.tick(1);
        String reply = said(tom);
        assertTrue(reply.contains("Ungültiger Betrag") && reply.contains("Bitte gib den Betrag im Chat ein"), reply);
        assertTrue(tom.chat("cancel"));
        server.tick(1);
        assertSaid(tom, "Abgebrochen.");
        assertEquals("» Wallet «", title(tom));
        // A left click on slot 10 of the wallet menu reopens the deposit menu, and button 4 asks
        // for a chat amount again.
        tom.click(10, ClickType.LEFT);
        tom.click(4, ClickType.LEFT);
        // The comma decimal 250,50 moves 250.50, giving 649.50 in the economy and 350.50 in the
        // wallet.
        tom.chat("250,50");
        server.tick(1);
        assertSaid(tom, "✦ 250,50 $ eingezahlt!");
        assertBalances(tom, 649.5, 350.5);

        Thread.sleep(550);
        openDeposit(tom);
        // Button 16 asks to confirm depositing the whole 649.50 economy balance. Button 15
        // declines and returns to the deposit menu with no change, while button 11 confirms.
        tom.click(16, ClickType.LEFT);
        assertEquals("» Alles einzahlen? «", title(tom));
        assertTrue(slot(tom, 11).contains("649,50 $"), slot(tom, 11));
        tom.click(15, ClickType.LEFT);
        assertEquals("» Einzahlen «", title(tom));
        assertBalances(tom, 649.5, 350.5);
        tom.click(16, ClickType.LEFT);
        tom.click(11, ClickType.LEFT);
        assertBalances(tom, 0, 1000);

        Thread.sleep(550);
        server.dispatch(tom, "/wallet");
        // Right-clicking the wallet entry opens the withdraw menu, where button 16 pays out the
        // whole 1,000 without a confirmation screen.
        tom.click(10, ClickType.RIGHT);
        assertEquals("» Auszahlen «", title(tom));
        assertTrue(slot(tom, 13).startsWith("Auszahlen: 500,00 $"), slot(tom, 13));
        tom.click(16, ClickType.LEFT);
        assertSaid(tom, "✦ 1.000,00 $ ausgezahlt!");
        assertBalances(tom, 1000, 0);

        List<TransactionRecord> txs = account(tom).transactions;
        // There are four records, newest first: the withdrawal, then the deposits of 649.50,
        // 250.50 and 100.
        assertEquals(List.of(TransactionRecord.Type.WITHDRAW, TransactionRecord.Type.DEPOSIT,
                TransactionRecord.Type.DEPOSIT, TransactionRecord.Type.DEPOSIT),
                txs.stream().map(t -> t.type).toList());
        assertEquals(List.of(1000.0, 649.5, 250.5, 100.0), txs.stream().map(t -> t.amount).toList());
    }

    private void openDeposit(StandInPlayer p) {
        server.dispatch(p, "/wallet");
        p.click(10, ClickType.LEFT);
        assertEquals("» Einzahlen «", title(p));
    }

    private void assertBalances(StandInPlayer p, double economy, double wallet) {
        assertEquals(economy, server.economy().getBalance(p), 1e-9, "economy");
        assertEquals(wallet, account(p).walletBalance, 1e-9, "wallet");
    }
}
