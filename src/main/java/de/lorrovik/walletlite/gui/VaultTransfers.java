/*
 * Moves money between the Vault economy and the plugin's wallet account, and keeps daily and
 * weekly spending counters. Both transfer directions share one per-player 500 ms cooldown, which
 * is set only after a transfer succeeds. A deposit takes money from Vault before crediting the
 * wallet. A withdrawal debits the wallet first and credits it back if the Vault deposit fails.
 * checkSpendingLimits only reports whether an amount fits; callers must call recordSpending
 * separately to count it.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.entity.Player;

/**
 * Geteilte Vault↔Wallet-Transfer-Logik und Anti-Spam-Cooldown.
 */
public final class VaultTransfers {

    // ── Anti-Spam-Cooldown ──
    private static final long BUTTON_COOLDOWN_MS = 500;
    /**
     * Holds the time of each player's last successful transfer; entries are only added or
     * overwritten here, never removed.
     */
    private static final Map<UUID, Long> lastActionTimes = new ConcurrentHashMap<>();

    /** Liefert {@code true}, wenn der Spieler noch gesperrt ist. */
    private static boolean isOnCooldown(UUID playerId) {
        Long last = lastActionTimes.get(playerId);
        if (last == null) return false;
        // With the last action at 1000 ms, a click at 1400 ms is blocked (400 < 500), while one at
        // 1500 ms passes.
        return System.currentTimeMillis() - last < BUTTON_COOLDOWN_MS;
    }

    private static void markCooldown(UUID playerId) {
        // Called only on successful transfers, so failed attempts do not start the cooldown.
        lastActionTimes.put(playerId, System.currentTimeMillis());
    }

    // ── Safe-Transfer: Vault ↔ Wallet ──

    /**
     * Safe Deposit: Vault → Wallet mit Fehlerdiagnose.
     */
    public static boolean depositFromVault(CoinWallet plugin, Player player, double amount) {
        // Zero or negative amounts are rejected without any message to the player.
        if (amount <= 0) return false;
        UUID playerId = player.getUniqueId();
        if (isOnCooldown(playerId)) {
            player.sendMessage(plugin.getPrefix() + "§cBitte warte einen Moment...");
            return false;
        }

        Economy economy = plugin.getEconomy();
        // The balance is checked first so the player sees their current balance in the message
        // instead of a generic Vault failure.
        double balance = economy.getBalance(player);
        if (balance < amount) {
            player.sendMessage(plugin.getPrefix() + "§cNicht genug Geld! §7Du hast: §e"
                    + plugin.getCryptoFetcher().formatPrice(balance));
            return false;
        }

        // Vault is debited before the wallet is credited, so the wallet only grows after the
        // economy has actually released the money.
        EconomyResponse res = economy.withdrawPlayer(player, amount);
        if (!res.transactionSuccess()) {
            // Zustand war laut balance>=amount da, Vault hat trotzdem abgelehnt → Warnung
            plugin.getLogger().warning("[WalletLite] Vault-Withdraw fehlgeschlagen für "
                    + player.getName() + ": " + res.errorMessage
                    + " (Betrag: " + amount + ", Balance: " + balance + ")");
            player.sendMessage(plugin.getPrefix() + "§cTransaktion fehlgeschlagen. Bitte versuche es erneut.");
            return false;
        }

        plugin.getPlayerDataManager().getPlayerData(player).addToWallet(amount);
        // Marks the player's data as changed after the wallet credit.
        plugin.getPlayerDataManager().markDirty(playerId);
        markCooldown(playerId);
        plugin.getLogger().fine("[WalletLite] Safe-Deposit: " + player.getName()
                + " deposited " + amount + " (Vault→Wallet)");
        return true;
    }

    /**
     * Safe Withdraw: Wallet → Vault mit Compensate-on-fail.
     */
    public static boolean withdrawToVault(CoinWallet plugin, Player player, double amount) {
        if (amount <= 0) return false;
        UUID playerId = player.getUniqueId();
        if (isOnCooldown(playerId)) {
            player.sendMessage(plugin.getPrefix() + "§cBitte warte einen Moment...");
            return false;
        }

        WalletAccount account = plugin.getPlayerDataManager().getPlayerData(player);
        // The wallet balance is checked up front so the debit below never runs on insufficient
        // funds.
        if (account.walletBalance < amount) {
            player.sendMessage(plugin.getPrefix() + "§cNicht genug Wallet-Guthaben! §7Du hast: §e"
                    + plugin.getCryptoFetcher().formatPrice(account.walletBalance));
            return false;
        }

        // Erst abbuchen, dann Vault — bei Fehlschlag Compensate.
        account.withdrawFromWallet(amount);
        // The wallet is debited before Vault pays out; if the Vault deposit fails, the same amount
        // is added back below.
        plugin.getPlayerDataManager().markDirty(playerId);

        EconomyResponse res = plugin.getEconomy().depositPlayer(player, amount);
        if (!res.transactionSuccess()) {
            // Compensate: Geld zurück ins Wallet
            account.addToWallet(amount);
            // The refund is marked dirty again so the restored balance is recorded, not the
            // debited one.
            plugin.getPlayerDataManager().markDirty(playerId);
            plugin.getLogger().severe("[WalletLite] CRITICAL: Vault-Deposit fehlgeschlagen für "
                    + player.getName() + ": " + res.errorMessage + " — Wallet wurde zurückerstattet!");
            player.sendMessage(plugin.getPrefix() + "§cAuszahlung fehlgeschlagen. Dein Guthaben wurde wiederhergestellt.");
            return false;
        }

        // Cooldown is set only after both sides of the transfer have succeeded.
        markCooldown(playerId);
        plugin.getLogger().fine("[WalletLite] Safe-Withdraw: " + player.getName()
                + " withdrew " + amount + " (Wallet→Vault)");
        return true;
    }

    // ── Spending-Limits ──

    /**
     * Prüft Tages- und Wochenlimit und gibt eine farbige Fehlermeldung zurück (oder {@code null} wenn OK).
     */
    public static String checkSpendingLimits(CoinWallet plugin, Player player, double amount) {
        WalletAccount account = plugin.getPlayerDataManager().getPlayerData(player);
        // Both limit methods call resetSpendingPeriods with the plugin's zone id before reading or
        // changing the counters.
        account.resetSpendingPeriods(plugin.getZoneId());
        double dailyLimit = account.dailyLimit, weeklyLimit = account.weeklyLimit;

        // A limit of zero or less means no limit. For example, daily limit 100, spent 80 and
        // amount 30 leave 20 remaining, so the check fails and reports 20 of 100; an overspent
        // counter is shown as 0 remaining.
        if (dailyLimit > 0) {
            double remaining = dailyLimit - account.dailySpent;
            if (amount > remaining) {
                return "§cTageslimit erreicht! §7Verbleibend: §e"
                        + plugin.getCryptoFetcher().formatPrice(Math.max(0, remaining))
                        + " §7von §e" + plugin.getCryptoFetcher().formatPrice(dailyLimit);
            }
        }
        // The weekly limit is only checked if the daily limit passed, so only the first failing
        // limit is reported.
        if (weeklyLimit > 0) {
            double remaining = weeklyLimit - account.weeklySpent;
            if (amount > remaining) {
                return "§cWochenlimit erreicht! §7Verbleibend: §e"
                        + plugin.getCryptoFetcher().formatPrice(Math.max(0, remaining))
                        + " §7von §e" + plugin.getCryptoFetcher().formatPrice(weeklyLimit);
            }
        }
        // null means both limits allow the amount.
        return null;
    }

    /** Verbucht eine Ausgabe auf Tages- und Wochenzähler. */
    public static void recordSpending(CoinWallet plugin, Player player, double amount) {
        WalletAccount account = plugin.getPlayerDataManager().getPlayerData(player);
        account.resetSpendingPeriods(plugin.getZoneId());
        // The amount is added to both counters without any limit check of its own.
        account.dailySpent += amount;
        account.weeklySpent += amount;
        plugin.getPlayerDataManager().markDirty(player.getUniqueId());
    }
}
