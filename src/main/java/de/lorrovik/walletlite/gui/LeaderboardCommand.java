/*
 * Ranks known wallets by total value and sends the ten highest to the sender. Ids come from
 * wallets loaded in the cache plus the ".json" file names in its data folder. Each total is the
 * wallet balance plus the combined portfolio value from PortfolioStats. The totals are sorted in
 * descending order and printed between two separator lines, and the command always returns true.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * /walletleaderboard: die zehn groessten Wallets nach Gesamtwert.
 */
public final class LeaderboardCommand implements CommandExecutor {

    private final CoinWallet plugin;

    public LeaderboardCommand(CoinWallet plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every saved wallet counts, plus those loaded but not yet written.
        PlayerDataCache cache = plugin.getPlayerDataManager();
        // A set, so a wallet that is both loaded and saved is counted once.
        Set<UUID> ids = new HashSet<>(cache.players.keySet());
        // listFiles returns null if the folder is missing or can't be read, so only the loaded
        // wallets remain in that case.
        File[] files = cache.dataFolder.listFiles((dir, name) -> name.endsWith(".json"));
        if (files != null) {
            for (File f : files) {
                try {
                    // Cutting the five-character ".json" suffix leaves the UUID. A name that
                    // doesn't parse as one, such as "notes.json", is skipped by the catch.
                    ids.add(UUID.fromString(f.getName().substring(0, f.getName().length() - 5)));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        // Wallet balance plus crypto, stock and ETF holdings at current prices.
        Map<UUID, Double> totals = new HashMap<>();
        for (UUID id : ids) {
            WalletAccount data = cache.getPlayerData(id);
            totals.put(id, data.walletBalance + PortfolioStats.combinedTotals(data, plugin).value);
        }
        List<UUID> ranked = new ArrayList<>(totals.keySet());
        // Comparing b to a sorts from the highest total down.
        ranked.sort((a, b) -> Double.compare(totals.get(b), totals.get(a)));

        sender.sendMessage("§8§m--------------------------------");
        sender.sendMessage("§6§lWallet-Rangliste §7(Top 10)");
        if (ranked.isEmpty()) {
            sender.sendMessage("§7Noch keine Wallets vorhanden.");
        }
        // Caps the output at ten, or at fewer when fewer wallets exist.
        for (int i = 0; i < Math.min(10, ranked.size()); i++) {
            UUID id = ranked.get(i);
            // The name can be null for a player this server doesn't know, and then the UUID is
            // printed instead.
            String name = Bukkit.getOfflinePlayer(id).getName();
            sender.sendMessage("§e#" + (i + 1) + " §f" + (name != null ? name : id) + " §7» §a"
                    + plugin.getCryptoFetcher().formatPrice(totals.get(id)));
        }
        sender.sendMessage("§8§m--------------------------------");
        return true;
    }
}
