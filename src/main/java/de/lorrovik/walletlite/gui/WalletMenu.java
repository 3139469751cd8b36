/*
 * Builds and opens the 27-slot main wallet menu for one player. It shows the wallet balance and
 * total portfolio, separate value and unrealized P/L tiles for crypto, stocks and ETFs, and
 * buttons for market, history, alerts, tutorial, info and settings. A null account is treated as
 * empty, so every value falls back to zero. A frozen account adds an ice notice at slot 4 and
 * omits only the stock tile. stockValue and etfValue split the account's share holdings by the
 * configured type, so the stock and ETF totals never count the same entry twice. Opening the menu
 * also refreshes the account's spending periods.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;
import de.lorrovik.walletlite.gui.PortfolioStats.Totals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class WalletMenu {
    private final CoinWallet plugin;

    public WalletMenu(CoinWallet plugin) {
        this.plugin = plugin;
    }

    public final void openMenu(Player player) {
        Inventory walletInventory = MenuTitles.createInventory(27, MenuTitles.walletTitle(), MenuTitles.walletTitleLegacy());
        WalletAccount account = plugin.getPlayerDataManager().getPlayerData(player);
        // Frozen is only read when an account exists; a null account never shows the frozen
        // notice.
        if (account != null && account.frozen) {
            ItemStack frozenInfo = createItem(Material.PACKED_ICE,
                    "§c§lWALLET EINGEFROREN", "",
                    "§7Aktionen sind deaktiviert.", "§7Dein Guthaben bleibt erhalten.");
            walletInventory.setItem(4, hideItemFlags(frozenInfo));
        }
        double walletBalance = account != null ? account.walletBalance : 0;
        Totals totalPnl = account != null ? PortfolioStats.combinedTotals(account, plugin) : new Totals(0.0, 0.0);
        // The total is the wallet balance plus crypto, stock and ETF values. For example, 100 + 50
        // + 30 + 20 gives 200.
        double totalPortfolio = walletBalance + (account != null ? account.cryptoValueUsd(plugin.getCryptoFetcher().prices) : 0) + stockValue(account) + etfValue(account);
        ItemStack walletItem = createItem(Material.GOLD_BLOCK,
                "§e§l⬥ §6§lDeine Wallet §e§l⬥", "",
                "§7Wallet-Balance:", "§a" + plugin.getCryptoFetcher().formatPrice(walletBalance), "",
                "§7Gesamtportfolio: §e" + plugin.getCryptoFetcher().formatPrice(totalPortfolio) +
                        " §8(" + CompactNumbers.formatAbbreviated(totalPortfolio) + ")",
                "§7Gesamt-P/L: " + PortfolioStats.formatChangeWithPercent(totalPnl, plugin), "",
                "§aLinksklick: §2Geld einzahlen", "§cRechtsklick: §4Geld auszahlen");
        walletInventory.setItem(10, hideItemFlags(walletItem));
        double cryptoValue = account != null ? account.cryptoValueUsd(plugin.getCryptoFetcher().prices) : 0.0;
        Totals cryptoPnl = account != null ? PortfolioStats.cryptoTotals(account, plugin) : new Totals(0.0, 0.0);
        ItemStack cryptoItem = createItem(Material.GOLD_INGOT,
                "§6§l⬥ §e§lKryptowährungen §6§l⬥",
                "§7Gesamtwert:", "§a" + plugin.getCryptoFetcher().formatPrice(cryptoValue) +
                " §8(" + CompactNumbers.formatAbbreviated(cryptoValue) + ")",
                "§7Unrealized P/L: " + PortfolioStats.formatChangeWithPercent(cryptoPnl, plugin), "",
                "§7Klicke zum Öffnen");
        walletInventory.setItem(12, hideItemFlags(cryptoItem));
        double stockValue = stockValue(account);
        Totals stockPnl = account != null ? PortfolioStats.stockTotals(account, plugin) : new Totals(0.0, 0.0);
        // Hide stocks if frozen
        if (account == null || !account.frozen) {
            ItemStack stockItem = createItem(Material.PAPER,
                    "§e§l⬥ §6§lAktien Portfolio §e§l⬥",
                    "§7Gesamtwert:", "§a" + plugin.getStockFetcher().formatPrice(stockValue) +
                    " §8(" + CompactNumbers.formatAbbreviated(stockValue) + ")",
                    "§7Unrealized P/L: " + PortfolioStats.formatChangeWithPercent(stockPnl, plugin), "",
                    "§7Klicke zum Öffnen");
            walletInventory.setItem(13, hideItemFlags(stockItem));
        }

        double etfValue = etfValue(account);
        Totals etfPnl = account != null ? PortfolioStats.etfTotals(account, plugin) : new Totals(0.0, 0.0);
        ItemStack etfItem = createItem(Material.MAP,
                "§b§l⬥ §3§lETF Portfolio §b§l⬥",
                "§7Gesamtwert:", "§a" + plugin.getStockFetcher().formatPrice(etfValue) +
                " §8(" + CompactNumbers.formatAbbreviated(etfValue) + ")",
                "§7Unrealized P/L: " + PortfolioStats.formatChangeWithPercent(etfPnl, plugin), "",
                "§7Klicke zum Öffnen");
        walletInventory.setItem(14, hideItemFlags(etfItem));

        ItemStack marketItem = createItem(Material.COMPASS,
                "§b§l⬥ §3§lMarkt Übersicht §b§l⬥",
                "§7Aktuelle Preise und Trends", "",
                "§8[§7Crypto & Aktien & ETFs§8]", "",
                "§7Klicke zum Öffnen");
        walletInventory.setItem(16, hideItemFlags(marketItem));
        ItemStack historyMenuItem = createItem(Material.WRITABLE_BOOK,
                "§d§l⬥ §5§lTransaktionshistorie §d§l⬥",
                "§7Alle Einzahlungen, Auszahlungen", "§7sowie Käufe/Verkäufe.", "",
                "§7Klicke zum Öffnen");
        walletInventory.setItem(20, hideItemFlags(historyMenuItem));

        // Price Alerts button
        int alertCount = account != null ? account.alerts.size() : 0;
        // If alerts.max_per_player is missing from the config, the limit shown is 10.
        int maxAlerts = plugin.getConfig().getInt("alerts.max_per_player", 10);
        ItemStack alertsItem = createItem(Material.BELL,
                "§6§l⬥ §e§lPrice Alerts §6§l⬥",
                "§7Aktive Alerts: §e" + alertCount + "§8/§7" + maxAlerts, "",
                "§7Werde benachrichtigt wenn ein", "§7Preis dein Ziel erreicht.", "",
                "§7Klicke zum Verwalten");
        walletInventory.setItem(22, hideItemFlags(alertsItem));

        ItemStack tutorialItem = createItem(Material.KNOWLEDGE_BOOK,
                "§b§l⬥ §3§lTutorial §b§l⬥",
                "§7Begriffe: Entry, P/L, Unrealized...", "",
                "§7Klicke zum Öffnen");
        walletInventory.setItem(24, hideItemFlags(tutorialItem));

        // Erstellt und zeigt den "Informationen" Button im Inventar an
        ItemStack infoItem = createItem(Material.BOOK, "§3§l✦ §b§lInformationen §3§l✦",
                "§7Version: §eWallet-Lite " + plugin.getDescription().getVersion(), "§7Dev: §eMax §7& §eExample-Studios", "", "§6Kryptos: §e" + CoinWallet.CRYPTO_SYMBOLS.size(), "§6Aktien: §e" + CoinWallet.STOCK_SYMBOLS.size(), "§6ETFs: §e" + CoinWallet.ETF_SYMBOLS.size(), "", "§eWochentags: §a0.1% Gebühr", "§eWochenende: §a0.01% Gebühr");
        walletInventory.setItem(26, hideItemFlags(infoItem));
        String limitStr = "§7Keine Limits gesetzt";
        if (account != null) {
            // Stellt sicher, dass die Account-Zeiträume aktuell sind
            account.resetSpendingPeriods(plugin.getZoneId());
            double dailyLimit = account.dailyLimit;
            double weeklyLimit = account.weeklyLimit;
            // A limit of zero or below counts as unset. With daily 500 and weekly 0, the line
            // reads the formatted daily amount and "Woche: unbegrenzt". With both unset, the
            // "Keine Limits gesetzt" text stays.
            if (dailyLimit > 0 || weeklyLimit > 0) {
                String dailyPart = dailyLimit > 0 ? ("§7Tag: §e" + plugin.getCryptoFetcher().formatPrice(dailyLimit)) : "§7Tag: §8unbegrenzt";
                String weeklyPart = weeklyLimit > 0 ? ("§7Woche: §e" + plugin.getCryptoFetcher().formatPrice(weeklyLimit)) : "§7Woche: §8unbegrenzt";
                limitStr = dailyPart + " §8| " + weeklyPart;
            }
        }
        ItemStack settingsItem = createItem(Material.COMPARATOR,
                "§7§l⬥ §f§lEinstellungen §7§l⬥",
                "§7Limits, Alerts & mehr", "", limitStr, "",
                "§7Klicke zum Öffnen");
        walletInventory.setItem(18, hideItemFlags(settingsItem));
        ItemStack emptyPane = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Only empty slots get the gray pane, so this pass must come after every tile is placed.
        for (int i = 0; i < walletInventory.getSize(); i++) {
            if (walletInventory.getItem(i) == null) {
                walletInventory.setItem(i, emptyPane);
            }
        }
        player.openInventory(walletInventory);
    }

    /**
     * Adds the display-hiding flags to the item's own meta and returns the same instance, so calls
     * can be wrapped inline around setItem arguments.
     */
    private static ItemStack hideItemFlags(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS,
                    ItemFlag.HIDE_ATTRIBUTES,
                    ItemFlag.HIDE_UNBREAKABLE,
                    ItemFlag.HIDE_PLACED_ON,
                    ItemFlag.HIDE_DESTROYS);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Sums shares times price over all holdings whose configured type is not ETF. A symbol with no
     * type entry counts as a stock. The result is 0.0 for a null account or no holdings.
     */
    private double stockValue(WalletAccount account) {
        if (account == null) return 0.0;
        Map<String, Double> stockPrices = plugin.getStockFetcher().prices;
        double total = 0.0;
        for (Map.Entry<String, Double> entry : account.stockShares.entrySet()) {
            String sym = entry.getKey().toUpperCase();
            // ETFs nicht dazurechnen – eigene Kategorie
            if ("ETF".equals(plugin.getStockConfig().getString("stocks." + sym + ".type", "STOCK").toUpperCase())) continue;
            // A price in the fetcher's map wins; getPrice supplies the fallback. As a method
            // argument, getPrice is still evaluated for every entry before the lookup.
            double price = stockPrices.getOrDefault(sym, plugin.getStockFetcher().getPrice(sym));
            total += entry.getValue() * price;
        }
        return total;
    }

    /**
     * This mirrors stockValue with the type test inverted, so each holding lands in exactly one of
     * the two totals.
     */
    private double etfValue(WalletAccount account) {
        if (account == null) return 0.0;
        Map<String, Double> stockPrices = plugin.getStockFetcher().prices;
        double total = 0.0;
        for (Map.Entry<String, Double> entry : account.stockShares.entrySet()) {
            String sym = entry.getKey().toUpperCase();
            if (!"ETF".equals(plugin.getStockConfig().getString("stocks." + sym + ".type", "STOCK").toUpperCase())) continue;
            double price = stockPrices.getOrDefault(sym, plugin.getStockFetcher().getPrice(sym));
            total += entry.getValue() * price;
        }
        return total;
    }

    /**
     * Builds an item with a display name and lore lines. The varargs array is copied into a
     * mutable list, and no lore is set when no lines are passed.
     */
    private static ItemStack createItem(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        var meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore.length > 0) meta.setLore(new ArrayList<>(Arrays.asList(lore)));
            item.setItemMeta(meta);
        }
        return item;
    }
}
