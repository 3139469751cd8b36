/*
 * Handles the /wallet command for players: with no arguments or an unrecognised first argument it
 * opens WalletMenu, and with "alert" it hands off to handleAlert. handleAlert checks the
 * wallet.alert permission, the alerts.enabled config flag and the presence of an AlertManager. It
 * then shows help, lists, clears or removes alerts through that manager, or creates a new alert
 * from a symbol and a price. A new alert needs a symbol from the plugin's crypto, stock or ETF
 * sets and a positive current price, and it is appended straight to the player's data list up to
 * alerts.max_per_player. Tab completion offers the same words and symbols, filtered
 * case-insensitively by what was typed.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command handler for /wallet alert subcommands.
 *
 * <pre>
 *   /wallet alert BTC 70000   → set alert
 *   /wallet alert             → show help
 *   /wallet alert list        → show all alerts
 *   /wallet alert clear       → remove all alerts
 *   /wallet alert remove N    → remove alert #N
 * </pre>
 */
public final class AlertCommand implements CommandExecutor, TabCompleter {

    private final CoinWallet plugin;

    public AlertCommand(CoinWallet plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The pattern binding supplies the Player cast, so console and command-block senders only
        // get the error line.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cDieser Befehl kann nur von Spielern ausgeführt werden!");
            return true;
        }
        // wallet.use gates the whole command, the menu included; wallet.alert is checked
        // separately in handleAlert.
        if (!player.hasPermission("wallet.use")) {
            player.sendMessage(plugin.getPrefix() + plugin.getMessage("no_permission"));
            return true;
        }

        if (args.length == 0) {
            // No subcommand → open menu
            new WalletMenu(plugin).openMenu(player);
            return true;
        }

        // Only "alert" is a recognised first argument, matched case-insensitively; anything else,
        // e.g. /wallet foo, falls through to the menu.
        if (args[0].equalsIgnoreCase("alert")) {
            return handleAlert(player, args);
        }

        // Default: open menu
        new WalletMenu(plugin).openMenu(player);
        // Every branch returns true, so Bukkit never prints the usage text from the command's
        // registration.
        return true;
    }

    // ─── /wallet alert … ─────────────────────────────────────────────────────

    private boolean handleAlert(Player player, String[] args) {
        if (!player.hasPermission("wallet.alert")) {
            player.sendMessage(plugin.getPrefix() + "§cKeine Berechtigung für Price Alerts.");
            return true;
        }

        // Check if alerts are enabled globally
        if (!plugin.getConfig().getBoolean("alerts.enabled", true)) {
            player.sendMessage(plugin.getPrefix() + "§cPrice Alerts sind deaktiviert.");
            return true;
        }

        // A null manager is reported here, before the list, clear and remove branches call it.
        AlertManager alertManager = plugin.getAlertManager();
        if (alertManager == null) {
            player.sendMessage(plugin.getPrefix() + "§cAlerts sind nicht verfügbar.");
            return true;
        }

        if (args.length == 1) {
            // /wallet alert (help)
            sendAlertHelp(player);
            return true;
        }

        // Root-locale lowercasing makes the subcommand words case-insensitive, so LIST and List
        // both match whatever the server's default locale is.
        String sub = args[1].toLowerCase(Locale.ROOT);

        if (sub.equals("list")) {
            List<PriceAlert> alerts = plugin.getAlertManager().getAlerts(player);
            if (alerts.isEmpty()) {
                player.sendMessage(plugin.getPrefix() + "§7Du hast keine aktiven Price Alerts.");
                player.sendMessage(plugin.getPrefix() + "§7Erstelle einen mit: §e/wallet alert <symbol> <preis>");
                return true;
            }

            player.sendMessage("§8§m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            player.sendMessage("§6§l  Deine Price Alerts §8(§7" + alerts.size() + "§8)");
            player.sendMessage("§8§m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            for (int i = 0; i < alerts.size(); i++) {
                PriceAlert a = alerts.get(i);
                // The crypto fetcher is asked first and a non-positive result counts as unknown,
                // so the stock fetcher is tried; if both give 0 or less, the line shows N/A.
                double cur = plugin.getCryptoFetcher().getPrice(a.symbol);
                if (cur <= 0) cur = plugin.getStockFetcher().getPrice(a.symbol);
                String curStr = cur > 0 ? plugin.getCryptoFetcher().formatPrice(cur) : "§8N/A";
                // Numbering starts at 1, the same numbering that remove expects.
                player.sendMessage("  §8" + (i + 1) + ". " + a.describe()
                        + " §e" + a.symbol + " §8→ §7Ziel: §e"
                        + plugin.getCryptoFetcher().formatPrice(a.targetPrice)
                        + " §8(§7Jetzt: §e" + curStr + "§8)");
            }
            player.sendMessage("§8§m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
            player.sendMessage("  §7Löschen: §e/wallet alert remove <nr> §8| §e/wallet alert clear");
            return true;
        }

        if (sub.equals("clear")) {
            // The returned count chooses the message: 0 gives the nothing-to-delete line.
            int count = plugin.getAlertManager().clearAlerts(player);
            if (count > 0) {
                player.sendMessage(plugin.getPrefix() + "§a" + count + " Alert(s) gelöscht.");
            } else {
                player.sendMessage(plugin.getPrefix() + "§7Keine Alerts vorhanden.");
            }
            return true;
        }

        if (sub.equals("remove") || sub.equals("delete")) {
            if (args.length < 3) {
                player.sendMessage(plugin.getPrefix() + "§7Verwendung: §e/wallet alert remove <nummer>");
                return true;
            }
            try {
                // The shown number is 1-based: /wallet alert remove 2 gives index 1. removeAlert
                // decides whether the index is valid, and a false result gives the invalid-index
                // message. Non-numeric input such as "x" is caught below.
                int index = Integer.parseInt(args[2]) - 1;
                if (alertManager.removeAlert(player, index)) {
                    player.sendMessage(plugin.getPrefix() + "§aAlert #" + (index + 1) + " entfernt.");
                } else {
                    player.sendMessage(plugin.getPrefix() + "§cUngültiger Alert-Index.");
                }
            } catch (NumberFormatException e) {
                player.sendMessage(plugin.getPrefix() + "§cBitte gib eine gültige Nummer ein.");
            }
            return true;
        }

        // Assume sub = symbol, args[2] = price → /wallet alert BTC 70000
        // Treat args[1] as symbol
        if (args.length < 3) {
            // Reaching this point means args[1] was no known subcommand, so it is read as a
            // symbol; without a price, e.g. /wallet alert BTC, the help is shown instead.
            sendAlertHelp(player);
            return true;
        }

        // The symbol is uppercased before the lookup in the three CoinWallet sets, so btc is
        // accepted as BTC.
        String symbol = args[1].toUpperCase(Locale.ROOT);
        boolean valid = CoinWallet.CRYPTO_SYMBOLS.contains(symbol)
                || CoinWallet.STOCK_SYMBOLS.contains(symbol)
                || CoinWallet.ETF_SYMBOLS.contains(symbol);
        if (!valid) {
            player.sendMessage(plugin.getPrefix() + "§cUnbekanntes Symbol: §e" + symbol);
            player.sendMessage(plugin.getPrefix() + "§7Verfügbar: §eBTC, ETH, SOL, DOGE, BNB, DOT, AAPL, GOOGL, NVDA, ...");
            return true;
        }

        double targetPrice;
        try {
            // A NumberFormatException from AmountParser ends the command with an error, and no
            // alert is created.
            targetPrice = AmountParser.parseAmount(args[2]);
        } catch (NumberFormatException e) {
            player.sendMessage(plugin.getPrefix() + "§cUngültiger Preis: §e" + args[2]);
            return true;
        }

        // Zero and negative targets are refused after parsing.
        if (targetPrice <= 0) {
            player.sendMessage(plugin.getPrefix() + "§cDer Preis muss größer als 0 sein.");
            return true;
        }

        // Get current price
        double currentPrice = plugin.getCryptoFetcher().getPrice(symbol);
        // This uses the same crypto-then-stock fallback as the list view. The value only feeds the
        // direction text and the current-price line.
        if (currentPrice <= 0) currentPrice = plugin.getStockFetcher().getPrice(symbol);
        if (currentPrice <= 0) {
            player.sendMessage(plugin.getPrefix() + "§cAktueller Preis von §e" + symbol + " §cnicht verfügbar. Versuche es später erneut.");
            return true;
        }

        // Store the alert unless the player's limit is reached or no base price is known
        int maxAlerts = plugin.getConfig().getInt("alerts.max_per_player", 10);
        // With the default limit of 10, a player who already holds 10 alerts is refused, and a
        // limit of 0 refuses every new alert.
        List<PriceAlert> playerAlerts = plugin.getPlayerDataManager().getPlayerData(player).alerts;
        boolean set;
        if (playerAlerts.size() >= maxAlerts) {
            set = false;
        } else {
            // The base price stored with the alert comes from the alert manager, not from the
            // fetcher value above, so it is checked separately.
            double basePrice = alertManager.getCurrentPrice(symbol);
            if (basePrice <= 0) {
                player.sendMessage(plugin.getPrefix() + "§cAktueller Preis von §e" + symbol + " §cnicht verfügbar. Versuche es später erneut.");
                return true;
            } else {
                playerAlerts.add(new PriceAlert(symbol, targetPrice, basePrice));
                // The list is changed in place, so the player's UUID is passed to markDirty after
                // the add.
                plugin.getPlayerDataManager().markDirty(player.getUniqueId());
                set = true;
            }
        }
        if (set) {
            // A target at or above the current price counts as rising: with a current price of
            // 65000, a target of 70000 shows ▲ and a target of 60000 shows ▼.
            String direction = targetPrice >= currentPrice ? "§a▲ steigt auf" : "§c▼ fällt auf";
            player.sendMessage(plugin.getPrefix() + "§a✓ Alert gesetzt!");
            player.sendMessage(plugin.getPrefix() + "§e" + symbol + " §8» §7Benachrichtigung wenn Preis " + direction + " §e"
                    + plugin.getCryptoFetcher().formatPrice(targetPrice));
            player.sendMessage(plugin.getPrefix() + "§7Aktueller Preis: §e"
                    + plugin.getCryptoFetcher().formatPrice(currentPrice));
        } else {
            // set is false only when the limit was hit, so this branch reports the configured
            // maximum, read again with the same default.
            int max = plugin.getConfig().getInt("alerts.max_per_player", 10);
            player.sendMessage(plugin.getPrefix() + "§cMaximale Anzahl an Alerts erreicht (" + max + "). §7Lösche alte mit §e/wallet alert clear");
        }
        return true;
    }

    private static void sendAlertHelp(Player player) {
        player.sendMessage("§8§m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        player.sendMessage("§6§l  Price Alerts §8— §7Hilfe");
        player.sendMessage("§8§m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
        player.sendMessage("  §e/wallet alert <symbol> <preis> §8— §7Neuen Alert setzen");
        player.sendMessage("  §e/wallet alert list §8— §7Alle Alerts anzeigen");
        player.sendMessage("  §e/wallet alert remove <nr> §8— §7Alert entfernen");
        player.sendMessage("  §e/wallet alert clear §8— §7Alle Alerts löschen");
        player.sendMessage("");
        player.sendMessage("  §7Beispiel: §e/wallet alert BTC 70000");
        player.sendMessage("  §8→ §7Alert wenn BTC ab 70.000$ erreicht.");
        player.sendMessage("§8§m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━");
    }

    // ─── Tab Completion ──────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player)) return Collections.emptyList();

        if (args.length == 1) {
            // For the first argument only "alert" is offered; typing "al" or nothing yields it.
            return filterByPrefix(List.of("alert"), args[0]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("alert")) {
            // The second argument mixes the three subcommands with every symbol, so "c" can match
            // "clear" and any symbol starting with C.
            List<String> subCmds = new ArrayList<>(List.of("list", "clear", "remove"));
            subCmds.addAll(allSymbols()); // also allow direct symbol
            return filterByPrefix(subCmds, args[1]);
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("alert")) {
            // For the third argument a placeholder is suggested only after a recognised symbol;
            // after list, clear or remove nothing is offered.
            String sub = args[1].toUpperCase(Locale.ROOT);
            if (allSymbols().contains(sub)) {
                // Suggest a placeholder hint
                return List.of("<preis>");
            }
        }

        return Collections.emptyList();
    }

    /**
     * A fresh list is built on each call, in crypto, stock, ETF order.
     */
    private static List<String> allSymbols() {
        List<String> all = new ArrayList<>();
        all.addAll(CoinWallet.CRYPTO_SYMBOLS);
        all.addAll(CoinWallet.STOCK_SYMBOLS);
        all.addAll(CoinWallet.ETF_SYMBOLS);
        return all;
    }

    private static List<String> filterByPrefix(List<String> list, String prefix) {
        // Both sides are lowercased, so matching ignores case while suggestions keep their
        // original spelling; an empty prefix keeps every entry.
        String p = prefix.toLowerCase(Locale.ROOT);
        return list.stream()
                .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(p))
                .collect(Collectors.toList());
    }
}
