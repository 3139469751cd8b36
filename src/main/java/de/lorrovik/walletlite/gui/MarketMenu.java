/*
 * Opens a paged 54-slot market inventory that lists the enabled cryptocurrencies and stocks from
 * their config files, with prices, a sparkline trend and a change figure for the default time
 * range. Both symbol lists are paged together by one page index, 14 per section per page, and the
 * page count follows the longer list. The header, balance, market-info, navigation and back items
 * are placed around them, and every empty slot is then filled with a grey pane. openMarket is the
 * page-0 entry point.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Marktübersicht: zeigt alle Coins und Aktien mit aktuellen Preisen, seitenweise.
 *
 * Layout (54 Slots / 6 Reihen):
 *   Slots  0, 7         : Krypto-Header
 *   Slot   8            : Guthaben
 *   Slots 10–16, 19–25  : Krypto-Coins (max 14 pro Seite)
 *   Slots 27, 35        : Aktien-Header
 *   Slot  31            : Markt-Info (Aktualisierungsintervall + Quelle)
 *   Slot  36            : Zurück
 *   Slots 37–44, 46–52  : Aktien ohne 49 (max 14 pro Seite)
 *   Slots 45, 53        : Seitenwechsel
 *   Slot  49            : Seitenanzeige
 */
public final class MarketMenu {

    /**
     * Source of the configs, player data, both price fetchers and the price history that every
     * item is built from.
     */
    private final CoinWallet plugin;

    public MarketMenu(CoinWallet plugin) {
        this.plugin = plugin;
    }

    public final void openMarket(Player player) { openMarketPage(player, 0); }

    public final void openMarketPage(Player player, int page) {
        FileConfiguration cryptoCfg = plugin.getCryptoConfig();
        // Symbols keep the key order of the config section and are included only when their
        // enabled flag is true; a missing section yields an empty list.
        var cryptoSection = cryptoCfg.getConfigurationSection("cryptocurrencies");
        List<String> cryptoSymbols = new ArrayList<>();
        if (cryptoSection != null) {
            for (String sym : cryptoSection.getKeys(false)) {
                if (cryptoCfg.getBoolean("cryptocurrencies." + sym + ".enabled")) {
                    cryptoSymbols.add(sym);
                }
            }
        }
        FileConfiguration stockCfg = plugin.getStockConfig();
        var stocksSection = stockCfg.getConfigurationSection("stocks");
        List<String> stockSymbols = new ArrayList<>();
        if (stocksSection != null) {
            for (String sym : stocksSection.getKeys(false)) {
                if (stockCfg.getBoolean("stocks." + sym + ".enabled")) {
                    stockSymbols.add(sym);
                }
            }
        }
        int maxItemSlots = 14;
        // Example: 20 enabled coins and 5 stocks give ceil(20/14) = 2 and ceil(5/14) = 1, so there
        // are 2 pages. Empty lists still count as 1 page.
        int cryptoPages = Math.max(1, (int) Math.ceil(cryptoSymbols.size() / (double) maxItemSlots));
        int stockPages = Math.max(1, (int) Math.ceil(stockSymbols.size() / (double) maxItemSlots));
        int totalPages = Math.max(cryptoPages, stockPages);
        // The requested page is clamped into range: -3 becomes 0, and 10 with 2 pages becomes 1,
        // so the slice indexes below stay valid.
        if (page < 0) page = 0;
        if (page > totalPages - 1) page = totalPages - 1;

        Inventory inv = MenuTitles.createInventory(54,
            MenuTitles.marketTitle(page + 1, totalPages),
            MenuTitles.marketTitleLegacy(page + 1, totalPages));

        // Wallet-Balance als Marker (Slot 8 oben)
        WalletAccount account = plugin.getPlayerDataManager().getPlayerData(player);
        double balance = account.walletBalance;
        inv.setItem(8, balanceItem(balance));

        // ── Krypto-Header ─────────────────────────────────────────────────
        ItemStack cryptoHeader = buildItem(Material.GOLD_BLOCK, "§6§l━━━ Kryptowährungen ━━━");
        inv.setItem(0, cryptoHeader);
        inv.setItem(7, cryptoHeader);

        // Krypto-Items (Slots 10–16, 19–25)
        int[] cryptoSlots = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};
        int slotIdx = 0;
        // On a page past the end of one list, start exceeds end and the loop does not run. With 5
        // stocks, page 1 gives start 14 and end 5, so that section stays empty.
        int cryptoStart = page * maxItemSlots;
        int cryptoEnd = Math.min(cryptoSymbols.size(), cryptoStart + maxItemSlots);
        for (int i = cryptoStart; i < cryptoEnd; i++) {
            String sym = cryptoSymbols.get(i);
            String name = cryptoCfg.getString("cryptocurrencies." + sym + ".name", sym);
            String color = cryptoCfg.getString("cryptocurrencies." + sym + ".color", "§f");
            String iconName = cryptoCfg.getString("cryptocurrencies." + sym + ".icon", "GOLD_INGOT");
            double price = plugin.getCryptoFetcher().getPrice(sym);
            Material mat;
            // Enum valueOf needs the exact constant name; any unknown icon name falls back to gold
            // ingot.
            try { mat = Material.valueOf(iconName); }
            catch (IllegalArgumentException e) { mat = Material.GOLD_INGOT; }

            // History is queried only with a positive price. A price of 0 or below shows the
            // loading text and a dash instead of the trend and change.
            String spark = price > 0 ? plugin.getPriceHistory().sparkline(sym, price) : null;
            String timeLabel = plugin.getPriceHistory().ageLabel(sym);

            inv.setItem(cryptoSlots[slotIdx++], buildItem(mat,
                color + "§l" + name + " §8(§e" + sym + "§8)",
                "",
                "§7Preis:  " + (price > 0 ? "§a" + plugin.getCryptoFetcher().formatPrice(price) : "§cLädt..."),
                "§7Trend:  " + (spark != null ? spark : "§8—") + " §8(" + timeLabel + ")",
                price > 0 ? ("§7Δ (" + WalletGuiListener.defaultFilter().label + "): §f" + trendText(sym, price, player)) : "§7Δ: §8-",
                "",
                "§7Klicke um zu handeln"
            ));
        }

        // ── Aktien-Header ─────────────────────────────────────────────────
        ItemStack stockHeader = buildItem(Material.PAPER, "§e§l━━━ Aktien & ETFs ━━━");
        inv.setItem(27, stockHeader);
        inv.setItem(35, stockHeader);

        // ── Markt-Info ────────────────────────────────────────────────────
        String dataSource  = plugin.getConfig().getString("market.price_currency", "EUR");
        String currencySym = plugin.getConfig().getString("currency.symbol", "$");
        String currencyCode = plugin.getConfig().getString("currency.code", "USD");
        // The interval is read in seconds and integer-divided to minutes, with a floor of 1: 600
        // gives 10, and 30 gives 0, which becomes 1.
        int intervalMin = Math.max(1, plugin.getConfig().getInt("market.update_interval", 600) / 60);
        // Fees are stored as fractions and shown as percentages: 0.001 × 100 gives "0.10".
        double weekdayFee = plugin.getConfig().getDouble("trading.fee_percent", 0.001) * 100.0;
        double weekendFee = plugin.getConfig().getDouble("trading.weekend_fee_percent", 0.0001) * 100.0;

        // Shows the newer of the two fetchers' epoch-millisecond timestamps as a local time in the
        // plugin zone without nanoseconds. If neither has a positive timestamp, a dash is shown.
        long lastUpdate = Math.max(plugin.getStockFetcher().lastUpdated, plugin.getCryptoFetcher().lastUpdated);
        String lastUpdateStr = lastUpdate > 0
            ? Instant.ofEpochMilli(lastUpdate)
                .atZone(plugin.getZoneId()).toLocalTime().withNano(0).toString()
            : "—";
        inv.setItem(31, buildItem(Material.CLOCK,
            "§b✦ Markt-Info ✦",
            "",
            "§7Preise werden alle §e" + intervalMin + " Minuten §7aktualisiert",
            "§7Kursquelle: §e" + dataSource,
            "§7Handel in: §a" + currencyCode + " §7(" + currencySym + ")",
            "§7Gebühren: §e" + String.format(Locale.US, "%.2f", weekdayFee) + "% §7Wochentags",
            "§7Gebühren: §a" + String.format(Locale.US, "%.2f", weekendFee) + "% §7am Wochenende",
            "",
            "§7Letzte Aktualisierung:",
            "§8" + lastUpdateStr
        ));

        // ── Aktien-Items ──────────────────────────────────────────────────
        int[] stockSlots = {37, 38, 39, 40, 41, 42, 43, 44, 46, 47, 48, 50, 51, 52};
        int stockIdx = 0;
        int stockStart = page * maxItemSlots;
        int stockEnd = Math.min(stockSymbols.size(), stockStart + maxItemSlots);
        for (int i = stockStart; i < stockEnd; i++) {
            String sym = stockSymbols.get(i);
            String name  = stockCfg.getString("stocks." + sym + ".name", sym);
            String color = stockCfg.getString("stocks." + sym + ".color", "§f");
            String iconName = stockCfg.getString("stocks." + sym + ".icon", "PAPER");
            // The type is uppercased so "etf" also matches. Any value other than ETF is labelled
            // as a share.
            String type    = stockCfg.getString("stocks." + sym + ".type", "STOCK").toUpperCase();
            String desc    = stockCfg.getString("stocks." + sym + ".description", null);
            double price   = plugin.getStockFetcher().getPrice(sym);

            Material mat;
            try { mat = Material.valueOf(iconName); }
            catch (IllegalArgumentException e) { mat = Material.PAPER; }

            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add("§7Typ: " + (type.equals("ETF") ? "§bETF" : "§eAktie"));
            // A blank or missing description adds no line, so stock lore lengths can differ.
            if (desc != null && !desc.isEmpty()) lore.add("§7" + desc);
            lore.add("");
            String spark = price > 0 ? plugin.getPriceHistory().sparkline(sym, price) : null;
            String timeLabel = plugin.getPriceHistory().ageLabel(sym);
            lore.add("§7Kurs:   " + (price > 0 ? "§a" + plugin.getCryptoFetcher().formatPrice(price) : "§cLädt..."));
            lore.add("§7Trend:  " + (spark != null ? spark : "§8—") + " §8(" + timeLabel + ")");
            lore.add(price > 0 ? ("§7Δ (" + WalletGuiListener.defaultFilter().label + "): §f" + trendText(sym, price, player)) : "§7Δ: §8-");
            lore.add("");
            lore.add("§7Klicke um zu handeln");

            inv.setItem(stockSlots[stockIdx++],
                buildItem(mat, color + "§l" + name + " §8(§f" + sym + "§8)", lore));
        }

        // The arrows appear only when a neighbouring page exists; otherwise slots 45 and 53 get
        // the filler pane.
        if (page > 0) {
            inv.setItem(45, buildItem(Material.ARROW, "§7« §fVorherige Seite"));
        }
        if (page < totalPages - 1) {
            inv.setItem(53, buildItem(Material.ARROW, "§fNächste Seite §7»"));
        }

        inv.setItem(49, buildItem(Material.LIGHT_BLUE_STAINED_GLASS_PANE,
            "§7Seite §f" + (page + 1) + "§7/§f" + totalPages));
        inv.setItem(36, buildItem(Material.BARRIER, "§c« Zurück"));

        // Dekoration
        ItemStack deco = buildItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) inv.setItem(i, deco);
        }

        player.openInventory(inv);
    }

    /**
     * Gets the change for the default time range and returns a dash when the history has no
     * result. Colour and sign come from delta, and the absolute values are formatted with the sign
     * added in front, so a delta of 0 counts as a green "+". Example: delta -12.5 and percent
     * -3.456 give red "-", the formatted 12.5 and "(3.46%)".
     */
    private String trendText(String symbol, double currentPrice, Player player) {
        TimeRange filter = WalletGuiListener.defaultFilter();

        var change = plugin.getPriceHistory().changeSince(symbol, filter, currentPrice);
        if (change == null) {
            return "§8—";
        }
        String color = change.delta >= 0 ? "§a" : "§c";
        String sign  = change.delta >= 0 ? "+" : "-";
        return color + sign + plugin.getCryptoFetcher().formatPrice(Math.abs(change.delta))
                + " §8(" + color + String.format(Locale.US, "%.2f", Math.abs(change.percent)) + "%§8)";
    }

    // ── Hilfsmethoden ─────────────────────────────────────────────────────

    private static ItemStack buildItem(Material m, String name, String... lore) {
        ItemStack item = new ItemStack(m);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore.length > 0) {
                List<String> loreList = new ArrayList<>();
                for (String l : lore) loreList.add(l);
                meta.setLore(loreList);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    private static ItemStack buildItem(Material m, String name, List<String> lore) {
        return buildItem(m, name, lore.toArray(new String[0]));
    }

    private ItemStack balanceItem(double balance) {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§6§lWallet §8• §eGuthaben");
            List<String> lore = new ArrayList<>();
            lore.add("§7Dein aktuelles Guthaben:");
            lore.add("§a" + plugin.getCryptoFetcher().formatPrice(balance));
            lore.add("");
            lore.add("§8Info: Wird für Trading genutzt");
            meta.setLore(lore);
            // The hidden enchantment gives the star an enchanted glint without any enchantment
            // text in its tooltip. The true argument allows the level regardless of the
            // enchantment's normal limits.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            item.setItemMeta(meta);
        }
        return item;
    }
}
