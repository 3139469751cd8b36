/*
 * Builds and opens a 54-slot ETF trading menu for one player from the stock configuration and the
 * player's account. The wallet balance tile, info tile and back button sit at fixed slots, and
 * each enabled ETF entry gets a tile in the inner area. An ETF tile shows price, trend, all-time
 * change and, when the player holds shares at a known price, the average entry, profit/loss and
 * position value. Every slot still empty at the end is filled with a gray pane, so all tiles must
 * be placed before that pass. createItem supplies the shared item building.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;

/**
 * Holds the plugin handle used for player data, prices, history and config lookups while the menu
 * is built.
 */
public final class EtfMenu {
    private final CoinWallet plugin;
    private final FeeCalculator calculator;

    public EtfMenu(CoinWallet plugin) {
        this.plugin = plugin;
        this.calculator = new FeeCalculator(plugin);
    }

    public final void openMenu(Player player) {
        Inventory etfInventory = MenuTitles.createInventory(54, MenuTitles.etfTitle(), MenuTitles.etfTitleLegacy());
        WalletAccount playerAccount = plugin.getPlayerDataManager().getPlayerData(player);
        double walletBalance = playerAccount.walletBalance;

        // Wallet-Balance oben rechts anzeigen
        ItemStack walletBalanceItem = new ItemStack(Material.NETHER_STAR);
        var walletMeta = walletBalanceItem.getItemMeta();
        if (walletMeta != null) {
            walletMeta.setDisplayName("§6§lWallet §8• §eGuthaben");
            List<String> walletLore = new ArrayList<>();
            walletLore.add("§7Dein aktuelles Guthaben:");
            String walletUsd = plugin.getCryptoFetcher().formatPrice(walletBalance);
            String walletAbbrev = CompactNumbers.formatAbbreviated(walletBalance);
            // The abbreviated form is appended only from 1000 upward, so smaller balances show
            // just the full formatted price.
            if (walletBalance >= 1000) {
                walletLore.add("§a" + walletUsd + " §8(" + walletAbbrev + ")");
            } else {
                walletLore.add("§a" + walletUsd);
            }
            walletLore.add("");
            walletLore.add("§8Info: Wird für Trading genutzt");
            walletMeta.setLore(walletLore);
            // Adding an enchantment and then hiding it gives the item the enchanted glint without
            // showing the enchantment text.
            walletMeta.addEnchant(Enchantment.UNBREAKING, 1, true);
            walletMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            walletBalanceItem.setItemMeta(walletMeta);
        }
        etfInventory.setItem(8, walletBalanceItem);

        // Portfolio-Info oben mittig
        ItemStack portfolioInfo = createItem(Material.BOOK, "§3§lInfo", "",
                "§7Hier siehst du dein Portfolio und kannst handeln.",
                "§7Linksklick = Kaufen, Rechtsklick = Verkaufen.", "",
                "§7Tipp: Nutze die Markt-Übersicht um Preise zu vergleichen.");
        etfInventory.setItem(4, portfolioInfo);

        // Fügt für jeden aktiven ETF das entsprechende Item hinzu
        ConfigurationSection stocksSection = plugin.getStockConfig().getConfigurationSection("stocks");
        if (stocksSection != null) {
            // ETF tiles fill the inner 7×4 block: 10–16, 19–25, 28–34 and 37–43, with the jumps
            // below skipping the border columns.
            int slot = 10; // Start im Inneren des Inventars
            for (String symbol : stocksSection.getKeys(false)) {
                // Entries whose enabled flag is not true are skipped entirely and take no slot.
                if (!plugin.getStockConfig().getBoolean("stocks." + symbol + ".enabled")) continue;
                // Uppercasing the type lets "etf" in the config match; entries with no type count
                // as STOCK and are skipped here.
                String type = plugin.getStockConfig().getString("stocks." + symbol + ".type", "STOCK").toUpperCase();
                if (!type.equals("ETF")) continue;
                String upperSymbol = symbol.toUpperCase();
                String name = plugin.getStockConfig().getString("stocks." + symbol + ".name", upperSymbol);
                String color = plugin.getStockConfig().getString("stocks." + symbol + ".color", "§f");
                String icon = plugin.getStockConfig().getString("stocks." + symbol + ".icon", "PAPER");
                String exchangeName = plugin.getStockConfig().getString("stocks." + symbol + ".exchange", "");
                String description = plugin.getStockConfig().getString("stocks." + symbol + ".description", null);
                // Holdings and prices are looked up with the uppercased symbol, while config paths
                // use the key as written.
                double shares = playerAccount.getStockShares(upperSymbol);
                double price = plugin.getStockFetcher().getPrice(upperSymbol);
                double portfolioValue = shares * price;
                // Benutzt den Namen in Material, Standard PAPER
                Material iconMaterial;
                try {
                    // The icon name must match a Material constant exactly; any unknown name falls
                    // back to PAPER.
                    iconMaterial = Material.valueOf(icon);
                } catch (IllegalArgumentException e) {
                    iconMaterial = Material.PAPER;
                }
                List<String> lore = new ArrayList<>();
                if (description != null && !description.isEmpty()) {
                    lore.add("§8" + description);
                }
                lore.add("§7Symbol: §e" + upperSymbol);
                lore.add("");
                // A price of zero or below counts as not yet loaded, which also suppresses the
                // trend line.
                lore.add("§7Preis:  " + (price > 0 ? ("§a" + plugin.getStockFetcher().formatPrice(price)) : "§cLädt..."));
                if (price > 0) {
                    String trend = plugin.getPriceHistory().sparkline(upperSymbol, price);
                    lore.add("§7Trend:  " + (trend != null ? trend : "§8—") + " §8(" + plugin.getPriceHistory().ageLabel(upperSymbol) + ")");
                }
                double ch = plugin.getPriceHistory().changePercent(upperSymbol, price, TimeRange.ALL);
                // NaN or infinite change values print as "-"; otherwise two decimals with a US
                // decimal point, e.g. 3.456 becomes "+3.46%" in green and -1.2 becomes "-1.20%" in
                // red.
                lore.add("§7Δ (ALL): §f" + ((Double.isNaN(ch) || Double.isInfinite(ch)) ? "§8-" : ((ch >= 0.0 ? "§a+" : "§c") + String.format(Locale.US, "%.2f%%", ch))));
                // Entry, P/L and value lines appear only for a held position with a known price;
                // everything else gets the zero-share placeholder lines.
                if (shares > 0.0 && price > 0) {
                    double entry = playerAccount.getStockCostPerShare(upperSymbol);
                    // A missing or zero average entry price shows "-" instead of a price.
                    lore.add("§7Entry Ø: " + (entry > 0.0 ? ("§e" + plugin.getStockFetcher().formatPrice(entry)) : "§8-"));
                    String plStr;
                    if (shares <= 0.0 || entry <= 0.0 || price <= 0) {
                        // fehlende Daten oder Preis
                        plStr = "§8-";
                    } else {
                        double stockVal = shares * price;
                        double stockCost = shares * entry;
                        if (stockCost <= 0.0) {
                            plStr = "§8-";
                        } else {
                            double diff = stockVal - stockCost;
                            // Example: 2 shares at price 110 with entry 100 give value 220, cost
                            // 200, diff 20 and 10%. At price 90 the diff is -20, shown as red "-"
                            // plus the price of 20 and "10.00%"; the percentage is absolute and
                            // only its color marks the sign.
                            double diffPct = (diff / stockCost) * 100.0;
                            String sign = diff >= 0 ? "§a" : "§c";
                            plStr = (diff >= 0 ? ("§a+") : ("§c-")) + plugin.getStockFetcher().formatPrice(Math.abs(diff)) +
                                    " §8(" + sign + String.format(Locale.US, "%.2f", Math.abs(diffPct)) + "%§8)";
                        }
                    }
                    lore.add("§7P/L: " + plStr);
                    lore.add("");
                    lore.add("§7Anteile: §e" + CompactNumbers.formatPrecise(shares));
                    lore.add("§7Wert: §a" + plugin.getStockFetcher().formatPrice(portfolioValue) +
                            " §8(" + CompactNumbers.formatAbbreviated(portfolioValue) + ")");
                } else {
                    lore.add("");
                    lore.add("§7Anteile: §e0");
                    lore.add("§7Wert: §8-");
                }
                lore.add("");
                lore.add("§aLinksklick: §7Kaufen");
                lore.add("§cRechtsklick: §7Verkaufen");
                ItemStack etfItem = createItem(iconMaterial, color + "§l" + name, lore.toArray(new String[0]));
                // Added enchant for owned ETFs
                if (shares > 0.0) {
                    var etfMeta = etfItem.getItemMeta();
                    if (etfMeta != null) {
                        etfMeta.addEnchant(Enchantment.UNBREAKING, 1, true);
                        etfMeta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                        etfItem.setItemMeta(etfMeta);
                    }
                }
                etfInventory.setItem(slot, etfItem);
                slot++;
                // Randspalten überspringen
                if (slot == 17) slot = 19;
                if (slot == 26) slot = 28;
                if (slot == 35) slot = 37;
                // After slot 43 the loop stops, so ETF entries beyond the 28th enabled one get no
                // tile.
                if (slot > 43) break;
            }
        }
        // Zurück Button unten mittig
        etfInventory.setItem(49, createItem(Material.ARROW, "§c§l« Zurück", "§7Zurück zum Hauptmenü"));
        ItemStack emptyPane = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Only empty slots get the pane, so the tiles placed above are kept.
        for (int i = 0; i < etfInventory.getSize(); i++) {
            if (etfInventory.getItem(i) == null) {
                etfInventory.setItem(i, emptyPane);
            }
        }
        player.openInventory(etfInventory);
    }

    /**
     * Builds an item with the given display name and lore lines, hiding attributes and
     * enchantments. Lore is set only when at least one line is given. If the material has no item
     * meta, the bare item is returned unchanged.
     */
    private static ItemStack createItem(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        var meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null && lore.length > 0) {
                List<String> loreList = new ArrayList<>();
                for (String line : lore) {
                    loreList.add(line);
                }
                meta.setLore(loreList);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS);
            item.setItemMeta(meta);
        }
        return item;
    }
}
