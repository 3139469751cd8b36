/*
 * Lets a sender with the coinwallet.reload permission or operator status reload the plugin through
 * CoinWallet.reloadPlugin, then confirms the reload.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Reload-Befehl: lädt die Plugin-Konfiguration neu.
 */
public final class ReloadCommand implements CommandExecutor {

    private final CoinWallet plugin;

    public ReloadCommand(CoinWallet plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Either the permission or op status is enough.
        if (!sender.hasPermission("coinwallet.reload") && !sender.isOp()) {
            sender.sendMessage(plugin.getPrefix() + "§cKeine Berechtigung.");
            return true;
        }

        plugin.reloadPlugin();
        sender.sendMessage(plugin.getPrefix() + "§aConfig neu geladen. §7API-Update wird ggf. verzögert (Cooldown).");
        // Returning true on both paths keeps Bukkit from printing the command's usage text.
        return true;
    }
}
