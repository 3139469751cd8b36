/*
 * Checks VaultTransfers.depositFromVault, which moves Vault money into the wallet, and
 * withdrawToVault, which moves it back, against an economy that can be told to refuse. One player
 * goes through a single chain of steps, and each step relies on the balances the one before it
 * left.
 */
package de.lorrovik.walletlite.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lorrovik.coinwallet.CoinWallet;

import java.io.File;
import java.nio.file.Files;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;

import standin.StandInEconomy;
import standin.StandInPlayer;
import standin.StandInServer;

class VaultTransfersTest extends PluginTest {

    /** Answers like the stand-in economy, except that it can be told to refuse. */
    static final class Refusing implements Economy {
        /**
         * This is the ledger behind every call; the test sets balances on it directly, and a
         * refusal reports its unchanged balance.
         */
        final StandInEconomy money = new StandInEconomy();
        /**
         * Both flags are read on each call, so flipping one between calls turns refusal on or off
         * without registering again.
         */
        boolean refuseWithdraw;
        boolean refuseDeposit;

        @Override
        public double getBalance(OfflinePlayer p) {
            return money.getBalance(p);
        }

        @Override
        public EconomyResponse withdrawPlayer(OfflinePlayer p, double amount) {
            return refuseWithdraw ? refused(p) : money.withdrawPlayer(p, amount);
        }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer p, double amount) {
            return refuseDeposit ? refused(p) : money.depositPlayer(p, amount);
        }

        /**
         * Gives amount 0 and the current balance with FAILURE, so transactionSuccess() is false;
         * the plugin's failure log quotes this message.
         */
        private EconomyResponse refused(OfflinePlayer p) {
            return new EconomyResponse(0, getBalance(p), ResponseType.FAILURE, "Konto gesperrt");
        }
    }

    @Test
    void checksCooldownFundsAndRefusalsAndCompensatesAFailedPayout() throws Exception {
        config.set("performance.bulk_save_interval", 0);
        dataFolder().mkdirs();
        config.save(new File(dataFolder(), "config.yml"));
        // Vault and the refusing economy are registered before loadPlugin and enable, so the
        // plugin finds this economy.
        server = new StandInServer(root.toFile());
        server.addVault();
        Refusing economy = new Refusing();
        server.register(Economy.class, economy, server.getPlugin("Vault"), ServicePriority.High);
        plugin = (CoinWallet) server.loadPlugin(null);
        server.enable(plugin);
        StandInPlayer eva = server.join("VaultEva");
        economy.money.setBalance(eva, 50);

        // Zero is rejected, and 60 exceeds the balance of 50, which the message shows in German
        // number format.
        assertFalse(VaultTransfers.depositFromVault(plugin, eva, 0));
        assertFalse(VaultTransfers.depositFromVault(plugin, eva, 60));
        assertSaid(eva, "Nicht genug Geld! Du hast: 50,00 $");
        economy.refuseWithdraw = true;
        // With the withdrawal refused, the wallet must stay at 0 and the refusal is logged.
        assertFalse(VaultTransfers.depositFromVault(plugin, eva, 40));
        assertSaid(eva, "Transaktion fehlgeschlagen.");
        assertTrue(logged("Vault-Withdraw fehlgeschlagen für VaultEva: Konto gesperrt"));
        assertEquals(0, account(eva).walletBalance);

        economy.refuseWithdraw = false;
        // Moves 40, so Vault goes from 50 to 10 and the wallet from 0 to 40; the next transfer,
        // made at once, hits the cooldown.
        assertTrue(VaultTransfers.depositFromVault(plugin, eva, 40));
        assertFalse(VaultTransfers.withdrawToVault(plugin, eva, 10));
        assertSaid(eva, "Bitte warte einen Moment...");
        // The test relies on 550 ms outlasting the cooldown; 41 then fails only on the wallet
        // balance of 40.
        Thread.sleep(550);
        assertFalse(VaultTransfers.withdrawToVault(plugin, eva, 41));
        assertSaid(eva, "Nicht genug Wallet-Guthaben! Du hast: 40,00 $");

        economy.refuseDeposit = true;
        // On a refused payout the wallet debit of 30 is restored to 40, Vault stays at 10, and a
        // SEVERE line is logged.
        assertFalse(VaultTransfers.withdrawToVault(plugin, eva, 30));
        assertSaid(eva, "Auszahlung fehlgeschlagen. Dein Guthaben wurde wiederhergestellt.");
        assertTrue(server.logLines().stream().anyMatch(l -> l.startsWith("SEVERE [WalletLite] CRITICAL: Vault-Deposit fehlgeschlagen")));
        assertEquals(40, account(eva).walletBalance, 1e-9);
        assertEquals(10, economy.getBalance(eva), 1e-9);
        // The player file already holds the restored 40.0.
        String saved = Files.readString(new File(dataFolder(), "playerdata/" + eva.getUniqueId() + ".json").toPath());
        assertTrue(saved.contains("\"walletBalance\": 40.0"), saved);

        economy.refuseDeposit = false;
        // Wallet 40 − 30 = 10 and Vault 10 + 30 = 40.
        assertTrue(VaultTransfers.withdrawToVault(plugin, eva, 30));
        assertEquals(10, account(eva).walletBalance, 1e-9);
        assertEquals(40, economy.getBalance(eva), 1e-9);
    }
}
