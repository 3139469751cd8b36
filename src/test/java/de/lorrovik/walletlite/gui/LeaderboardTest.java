/*
 * Checks the /walletleaderboard ranking. Players are ordered by wallet balance plus coin holdings
 * at current prices, and only the top ten are listed. The ranking still counts players who have
 * quit or were only loaded from disk after a restart, including when the console asks.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class LeaderboardTest extends PluginTest {

    @Test
    void ranksTheTopTenByWalletPlusHoldingsAlsoAfterQuitAndRestart() throws Exception {
        start();
        loadPrices();
        for (int i = 1; i <= 9; i++) {
            account(join("Klein" + i, 0)).walletBalance = i;
        }
        account(join("Alice", 0)).walletBalance = 1000;
        StandInPlayer bob = join("Bob", 0);
        account(bob).walletBalance = 100;
        // 0.1 BTC at 65,000 $ adds 6,500 $, so Bob's 100 $ wallet ranks first with 6,600 $.
        account(bob).addCrypto("BTC", 0.1);
        StandInPlayer carol = join("Carol", 0);
        account(carol).walletBalance = 3000;

        String expected = "Wallet-Rangliste (Top 10)\n#1 Bob » 6.600,00 $\n#2 Carol » 3.000,00 $\n#3 Alice » 1.000,00 $\n#4 Klein9 » 9,00 $";
        server.dispatch(carol, "/walletleaderboard");
        String board = said(carol);
        assertTrue(board.contains(expected), board);
        // Twelve players take part, so Klein3 is tenth and Klein2 and Klein1 drop out.
        assertTrue(board.contains("#10 Klein3 » 3,00 $"), board);
        assertFalse(board.contains("#11"), board);

        // Bob's wallet keeps counting after he quits.
        bob.quit();
        server.dispatch(carol, "/walletleaderboard");
        assertSaid(carol, expected);

        restart();
        loadPrices();
        String afterRestart = console("walletleaderboard");
        assertTrue(afterRestart.contains(expected), afterRestart);
        // Thirteen lines: the title, ten ranks and two more lines.
        assertEquals(13, afterRestart.split("\n").length, afterRestart);
    }
}
