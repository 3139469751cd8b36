/*
 * Handles an admin command with two subcommands, info and freeze, for one player given by name or
 * UUID. After checking for op or the coinwallet.admin permission, it resolves the player and loads
 * their WalletAccount from the plugin's player data cache, or uses a fresh one when none is
 * returned. info prints the wallet balance and the crypto and stock holdings valued at current
 * fetcher prices. freeze sets the frozen flag, saves it and drops the cached entry. Every path
 * returns true, so Bukkit never prints the command's usage text.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /<label> <info|freeze> <player> [on|off|toggle]
 */
public final class WalletAdminCommand implements CommandExecutor {
    private final CoinWallet plugin;
    
    public WalletAdminCommand(CoinWallet plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String alias, String[] args) {
        // Either op status or the coinwallet.admin permission is enough.
        boolean isAdmin = sender.isOp() || sender.hasPermission("coinwallet.admin");
        if (!isAdmin) {
            sender.sendMessage(plugin.getPrefix() + "§cKeine Rechte.");
            return true;
        }
        
        // Both subcommands need a player argument; freeze's mode is optional.
        if (args.length < 2) {
            sender.sendMessage(plugin.getPrefix() + "§7Usage: §e/" + alias + " info <player>");
            sender.sendMessage(plugin.getPrefix() + "§7Usage: §e/" + alias + " freeze <player> <on|off|toggle>");
            return true;
        }
        
        String sub = args[0].toLowerCase(Locale.ROOT);
        String name = args[1];
        
        // Resolve player
        boolean byUuid = false;
        OfflinePlayer target;
        try {
            // Input that parses as a UUID is looked up by UUID and skips the not-found check
            // below; any other input is treated as a player name.
            UUID maybe = UUID.fromString(name);
            target = Bukkit.getOfflinePlayer(maybe);
            byUuid = true;
        } catch (IllegalArgumentException ignored) {
            target = Bukkit.getOfflinePlayer(name);
        }
        
        // A name lookup is accepted only if the server knows the name or the player has played
        // before.
        if (target == null || (!byUuid && target.getName() == null && !target.hasPlayedBefore())) {
            sender.sendMessage(plugin.getPrefix() + "§cSpieler nicht gefunden.");
            return true;
        }
        
        WalletAccount data = plugin.getPlayerDataManager().getPlayerData(target.getUniqueId());
        // This fresh account is used only for this command and is not put into the cache here, so
        // info shows zeros for it.
        if (data == null) data = new WalletAccount(target.getUniqueId());
        
        if (sub.equals("info")) {
            double walletBal = data.walletBalance;
            double cryptoVal = 0.0;
            // Only positive holdings count, and a symbol with no price adds 0. Example: 2 units at
            // a price of 30000 add 60000.
            for (var e : data.cryptoBalances.entrySet()) {
                if (e.getValue() != null && e.getValue() > 0.0) {
                    cryptoVal += e.getValue() * plugin.getCryptoFetcher().getPrice(e.getKey().toUpperCase(Locale.ROOT));
                }
            }
            double stockVal = 0.0;
            for (var e : data.stockShares.entrySet()) {
                if (e.getValue() != null && e.getValue() > 0.0) {
                    stockVal += e.getValue() * plugin.getStockFetcher().getPrice(e.getKey().toUpperCase(Locale.ROOT));
                }
            }
            double total = walletBal + cryptoVal + stockVal;
            // Sets online only when the OfflinePlayer is a Player instance that reports itself
            // online.
            boolean online = (target instanceof Player p && p.isOnline());
            
            sender.sendMessage("§8§m--------------------------------");
            sender.sendMessage("§b§lWallet-Admin §7» §f" + (target.getName() != null ? target.getName() : target.getUniqueId()) + " " + (online ? "§a[Online]" : "§7[Offline]"));
            sender.sendMessage("§7Eingefroren: " + (data.frozen ? "§cJA" : "§aNEIN"));
            // All four amounts, including stock value, are formatted with the crypto fetcher's
            // formatPrice.
            sender.sendMessage("§7Wallet-Balance: §a" + plugin.getCryptoFetcher().formatPrice(walletBal));
            sender.sendMessage("§7Krypto-Wert:    §a" + plugin.getCryptoFetcher().formatPrice(cryptoVal));
            sender.sendMessage("§7Aktien-Wert:    §a" + plugin.getCryptoFetcher().formatPrice(stockVal));
            sender.sendMessage("§7Gesamt:         §e" + plugin.getCryptoFetcher().formatPrice(total));
            sender.sendMessage("§8§m--------------------------------");
            return true;
        }
        
        if (sub.equals("freeze")) {
            // A missing mode means toggle.
            String mode = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : "toggle";
            boolean newState;
            if (mode.equals("on") || mode.equals("true")) newState = true;
            else if (mode.equals("off") || mode.equals("false")) newState = false;
            else newState = !data.frozen; // toggle for any other or missing value
            
            // The flag is set on this account object before it is saved by UUID, and the cached
            // entry is removed only after the save.
            data.frozen = newState;
            PlayerDataCache dataManager = plugin.getPlayerDataManager();
            UUID targetId = target.getUniqueId();
            dataManager.savePlayerData(targetId);
            dataManager.players.remove(targetId);
            
            sender.sendMessage(plugin.getPrefix() + "§7Wallet von §e" + (target.getName() != null ? target.getName() : target.getUniqueId()) + "§7 ist jetzt: " + (newState ? "§cEINGEFROREN" : "§aFREI"));
            
            // Only an online target gets a message.
            Player online = Bukkit.getPlayer(target.getUniqueId());
            if (online != null && online.isOnline()) {
                online.sendMessage(plugin.getPrefix() + (newState ? "§cDeine Wallet wurde eingefroren." : "§aDeine Wallet wurde wieder freigeschaltet."));
            }
            return true;
        }
        
        sender.sendMessage(plugin.getPrefix() + "§cUnbekannter Subcommand.");
        return true;
    }
}
