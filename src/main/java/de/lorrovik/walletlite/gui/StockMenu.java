/*
 * Builds the trading menus as chest inventories: a six-row portfolio grid of enabled stock
 * entries, and three-row buy and sell screens for one symbol. Each opener loads the player's
 * WalletAccount from the wallet's player data manager and prices from the stock fetcher. It places
 * items built by createItem and createBalanceItem, fills every still-empty slot with a grey pane,
 * then opens the inventory. Buy and sell previews take their fees from one FeeCalculator built
 * around the same wallet. These methods only place display items; no balance or holding is changed
 * here.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Trade menu system with buy/sell interfaces.
 * Provides inventory-based trading UI.
 */
public final class StockMenu {

    /**
     * Shared source for the stock config, player data, price fetchers and price history that all
     * three menus read.
     */
    private final CoinWallet wallet;
    /**
     * Built once from the same wallet and used for every fee shown in the buy and sell previews.
     */
    private final FeeCalculator fees;

    public StockMenu(CoinWallet wallet) {
        this.wallet = wallet;
        this.fees = new FeeCalculator(wallet);
    }

    /**
     * Opens portfolio view showing all holdings with buy/sell options.
     */
    public void openPortfolio(Player player) {
        // Six rows of nine slots; the stock grid below uses only the inner seven columns of rows
        // two to five.
        Inventory inv = MenuTitles.createInventory(54, MenuTitles.stockTitle(), MenuTitles.stockTitleLegacy());
        // The account supplies the balance, the share count per upper-case symbol and the average
        // entry cost used for profit and loss.
        WalletAccount acct = wallet.getPlayerDataManager().getPlayerData(player);

        // Balance display
        inv.setItem(8, createBalanceItem(acct.walletBalance));

        // Info
        inv.setItem(4, createItem(Material.BOOK,
            "§3§lInfo",
            "",
            "§7Hier siehst du dein Portfolio und kannst handeln.",
            "§7Linksklick = Kaufen, Rechtsklick = Verkaufen.",
            "",
            "§7Tipp: Nutze die Markt-Übersicht um Preise zu vergleichen."
        ));

        // Stock symbols list (cached)
        Set<String> stocksSet = StaticCache.getOrCompute("stock.keys", () -> {
            // getKeys(false) returns only the direct children of the stocks section, which are the
            // symbol names; a missing section yields null and no grid is drawn.
            var section = wallet.getStockConfig().getConfigurationSection("stocks");
            return section != null ? section.getKeys(false) : null;
        });
        // With no symbols, the info book, back button and filler are still placed, so the menu
        // opens with an empty grid.
        if (stocksSet != null) {
            int slot = 10;
            for (String symbol : stocksSet) {
                // getBoolean yields false for a missing key, so a symbol is shown only when its
                // enabled flag is set to true.
                if (!wallet.getStockConfig().getBoolean("stocks." + symbol + ".enabled")) continue;

                // Filter out cryptocurrencies - only show stocks
                String type = wallet.getStockConfig().getString("stocks." + symbol + ".type", "STOCK");
                // The type defaults to STOCK and is upper-cased before comparing, so an entry
                // without a type is shown and "stock" matches as well.
                if (!"STOCK".equals(type.toUpperCase())) continue;

                // Config paths use the symbol as written in the config, while account, price and
                // history lookups use the upper-case form.
                String symbolUpper = symbol.toUpperCase();
                String name = wallet.getStockConfig().getString("stocks." + symbol + ".name", symbolUpper);
                String color = wallet.getStockConfig().getString("stocks." + symbol + ".color", "§f");
                String iconName = wallet.getStockConfig().getString("stocks." + symbol + ".icon", "PAPER");
                String exchange = wallet.getStockConfig().getString("stocks." + symbol + ".exchange", "");
                String description = wallet.getStockConfig().getString("stocks." + symbol + ".description", null);

                double shares = acct.getStockShares(symbolUpper);
                // A price of zero or below is treated as not loaded: the lore shows a loading
                // note, and the trend and holding details are skipped.
                double price = wallet.getStockFetcher().getPrice(symbolUpper);
                double marketValue = shares * price;

                Material icon;
                try {
                    // valueOf needs the exact enum constant name; any other icon text throws and
                    // falls back to PAPER instead of breaking the whole menu.
                    icon = Material.valueOf(iconName);
                } catch (IllegalArgumentException e) {
                    icon = Material.PAPER;
                }

                List<String> lore = new ArrayList<>();
                if (description != null && !description.isEmpty()) {
                    lore.add("§8" + description);
                }
                lore.add("§7Symbol: §e" + symbolUpper);
                lore.add("");

                // Show current price
                lore.add("§7Preis:  " + (price > 0 ? "§a" + wallet.getStockFetcher().formatPrice(price) : "§cLädt..."));

                // Show trend
                if (price > 0) {
                    String trend = wallet.getPriceHistory().sparkline(symbolUpper, price);
                    String tLabel = wallet.getPriceHistory().ageLabel(symbolUpper);
                    lore.add("§7Trend:  " + (trend != null ? trend : "§8—") + " §8(" + tLabel + ")");
                }

                // Show change over the full range
                double dp = wallet.getPriceHistory().changePercent(symbolUpper, price, TimeRange.ALL);
                String label = "ALL";
                if (!Double.isNaN(dp) && !Double.isInfinite(dp)) {
                    String c = dp >= 0 ? "§a+" : "§c";
                    lore.add("§7Δ (" + label + "): §f" + c + String.format(Locale.US, "%.2f%%", dp));
                } else {
                    lore.add("§7Δ (" + label + "): §f§8-");
                }

                // Show portfolio info if shares are held
                if (shares > 0 && price > 0) {
                    double avgCost = acct.getStockCostPerShare(symbolUpper);
                    lore.add("§7Entry Ø: " + (avgCost > 0 ? "§e" + wallet.getStockFetcher().formatPrice(avgCost) : "§8-"));
                    String pnlText;
                    // An entry cost of zero or below yields a dash. Example: 4 shares bought at 50
                    // with a price of 60 give a cost basis of 200 and a market value of 240, so
                    // the P/L is +40 and the line reads 20.00% in green.
                    if (shares <= 0 || avgCost <= 0 || price <= 0) {
                        pnlText = "§8-";
                    } else {
                        double costBasis = avgCost * shares;
                        if (costBasis <= 0) {
                            pnlText = "§8-";
                        } else {
                            double pnl = (shares * price) - costBasis;
                            double pct = pnl / costBasis * 100.0;
                            String c = pnl >= 0 ? "§a" : "§c";
                            String sign = pnl >= 0 ? "+" : "-";
                            // The sign is added on its own and both numbers pass through Math.abs,
                            // so a loss shows a single minus and never a doubled one.
                            pnlText = c + sign + wallet.getStockFetcher().formatPrice(Math.abs(pnl)) + " §8(" + c + String.format(Locale.US, "%.2f", Math.abs(pct)) + "%§8)";
                        }
                    }
                    lore.add("§7P/L: " + pnlText);
                    lore.add("");
                    lore.add("§7Anteile: §e" + CompactNumbers.formatPrecise(shares));
                    lore.add("§7Wert: §a" + wallet.getStockFetcher().formatPrice(marketValue) + " §8(" + CompactNumbers.formatAbbreviated(marketValue) + ")");
                } else {
                    lore.add("");
                    lore.add("§7Anteile: §e" + CompactNumbers.formatPrecise(shares));
                    lore.add("§7Wert: §8-");
                }

                lore.add("");
                lore.add("§aLinksklick: §7Kaufen");
                lore.add("§cRechtsklick: §7Verkaufen");

                ItemStack stockItem = createItem(icon, color + "§l" + name, lore.toArray(new String[0]));

                // Add glow if owned
                if (shares > 0) {
                    ItemMeta meta = stockItem.getItemMeta();
                    if (meta != null) {
                        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                        stockItem.setItemMeta(meta);
                    }
                }

                // Slots run 10–16, 19–25, 28–34 and 37–43, skipping the border columns. The loop
                // stops after slot 43, so at most 28 symbols are shown and later ones in the key
                // order are left out.
                inv.setItem(slot, stockItem);
                slot++;
                if (slot == 17) slot = 19;
                if (slot == 26) slot = 28;
                if (slot == 35) slot = 37;
                if (slot > 43) break;
            }
        }

        // Back button at bottom
        inv.setItem(49, createItem(Material.ARROW,
            "§c§l« Zurück",
            "§7Zurück zum Hauptmenü"
        ));

        // Fill empty slots
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        // The filler goes in last and only into null slots, so it never covers a placed item such
        // as the back button in slot 49.
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) inv.setItem(i, filler);
        }

        player.openInventory(inv);
    }

    /**
     * Opens buy menu for a specific stock or crypto.
     */
    public void openBuyMenu(Player player, String symbol) {
        // Three rows of nine slots: row one holds info and balance, row two holds dollar buttons,
        // row three holds share buttons, inputs and back.
        Inventory inv = MenuTitles.createInventory(27, MenuTitles.buyTitle(symbol), MenuTitles.buyTitleLegacy(symbol));

        // Balance display
        WalletAccount acct = wallet.getPlayerDataManager().getPlayerData(player);
        // A missing account only leaves out the balance item; the buy options still show, since
        // they depend on the price alone.
        if (acct != null) {
            inv.setItem(8, createBalanceItem(acct.walletBalance));
        }

        // Get price
        double price = wallet.getStockFetcher().getPrice(symbol);
        // Without a usable price no share count or cost can be derived, so only a notice, the back
        // button and the filler are shown.
        if (price <= 0) {
            inv.setItem(13, createItem(Material.BARRIER,
                "§c§lNicht verfügbar",
                "",
                "§7Preis für §e" + symbol + " §7konnte nicht geladen werden.",
                "§7Bitte später erneut versuchen."
            ));
            inv.setItem(18, createItem(Material.ARROW, "§c§l⬅ Zurück", "", "§7Zurück zur Übersicht"));

            // Fill empty slots
            ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
            for (int i = 0; i < inv.getSize(); i++) {
                if (inv.getItem(i) == null) inv.setItem(i, filler);
            }

            player.openInventory(inv);
            return;
        }

        // Info
        inv.setItem(4, createItem(Material.BOOK,
            "§3§lInfo",
            "",
            "§7Aktueller Kurs: §a" + wallet.getStockFetcher().formatPrice(price),
            "",
            "§7Wähle einen Betrag oder eine Stückzahl.",
            "§7Gebühren werden beim Kauf berücksichtigt."
        ));

        // Dollar amounts
        double[] amounts = {10, 100, 500, 1000, 10000};
        // Dollar buttons fill slots 10, 11 and 12, then jump over 13 to 14 and 15, so the five
        // amounts land left and right of the empty centre slot.
        int slot = 10;
        for (double amount : amounts) {
            // Shares received come from dividing by the price, e.g. $100 at 40 gives 2.5 shares.
            // The fee is charged on top, so the total cost is the amount plus the fee.
            double shares = amount / price;
            double fee = fees.calculateFee(amount);
            double total = amount + fee;

            ItemStack item = createItem(Material.GOLD_NUGGET,
                "§a§lKaufe für §e$" + (int)amount,
                "",
                "§7Erhältst: §e" + CompactNumbers.formatPrecise(shares) + " Anteile",
                "§7Preis pro Anteil: §e" + wallet.getStockFetcher().formatPrice(price),
                "§7Gebühr: §c" + wallet.getStockFetcher().formatPrice(fee) + " " + FeeCalculator.feeLabel(),
                "§7Gesamtkosten: §c" + wallet.getStockFetcher().formatPrice(total) + " §8(" + CompactNumbers.formatAbbreviated(total) + ")",
                "",
                "§7Klicke zum Kaufen"
            );

            inv.setItem(slot, item);
            slot++;
            if (slot == 13) slot = 14; // Skip the middle slot
        }

        // Stock/Crypto amounts
        double[] stockAmounts = {1, 5, 10, 20, 50};
        // The share buttons skip slot 22 and leave slot 25 free for the input sign and the
        // comparator; the loop bound covers both arrays in case their lengths ever differ.
        int[] slots = {19, 20, 21, 23, 24};
        for (int i = 0; i < stockAmounts.length && i < slots.length; i++) {
            double shares = stockAmounts[i];
            int sSlot = slots[i];

            // The cost is the fixed count times the price, e.g. 5 shares at 40 give 200 before the
            // fee is added.
            double amount = shares * price;
            double fee = fees.calculateFee(amount);
            double total = amount + fee;

            ItemStack item = createItem(Material.GOLD_NUGGET,
                "§a§lKaufe §e" + CompactNumbers.formatPrecise(shares) + " §7Anteile",
                "",
                "§7Preis: §c" + wallet.getStockFetcher().formatPrice(amount),
                "§7Gebühr: §c" + wallet.getStockFetcher().formatPrice(fee) + " " + FeeCalculator.feeLabel(),
                "§7Gesamtkosten: §c" + wallet.getStockFetcher().formatPrice(total) + " §8(" + CompactNumbers.formatAbbreviated(total) + ")",
                "",
                "§7Klicke zum Kaufen"
            );

            inv.setItem(sSlot, item);
        }

        // Input options
        inv.setItem(22, createItem(Material.OAK_SIGN,
            "§e§lBetrag eingeben §8($)",
            "",
            "§7Kaufe für einen §aUSD-Betrag.",
            "",
            "§7Klicke zum Eingeben"
        ));

        inv.setItem(25, createItem(Material.COMPARATOR,
            "§b§lAnzahl eingeben §8(Shares)",
            "",
            "§7Kaufe eine genaue §bAnzahl Anteile.",
            "§8z.B. §73,5 Shares",
            "",
            "§7Klicke zum Eingeben"
        ));

        // Back button
        inv.setItem(18, createItem(Material.ARROW, "§c§l⬅ Zurück", "", "§7Zurück zur Übersicht"));

        // Fill empty slots
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) inv.setItem(i, filler);
        }

        player.openInventory(inv);
    }

    /**
     * Opens sell menu for a specific stock or crypto.
     */
    public void openSellMenu(Player player, String symbol) {
        Inventory inv = MenuTitles.createInventory(27, MenuTitles.sellTitle(symbol), MenuTitles.sellTitleLegacy(symbol));

        // Balance display
        WalletAccount acct = wallet.getPlayerDataManager().getPlayerData(player);
        if (acct != null) {
            inv.setItem(8, createBalanceItem(acct.walletBalance));
        }

        // Get portfolio
        double shares = acct != null ? acct.getStockShares(symbol) : 0.0;
        double price = wallet.getStockFetcher().getPrice(symbol);

        if (shares <= 0) {
            inv.setItem(13, createItem(Material.BARRIER,
                "§c§lDu besitzt keine " + symbol,
                "",
                "§7Du kannst nur verkaufen, was du besitzt.",
                "§7Kaufe zuerst Anteile im Portfolio."
            ));
            // These early exits open the inventory without the grey filler, so the unused slots
            // stay empty.
            inv.setItem(18, createItem(Material.ARROW, "§7« §cZurück"));
            player.openInventory(inv);
            return;
        }
        // Without a usable price no sale can be valued, so only a notice is shown, as when buying.
        if (price <= 0) {
            inv.setItem(13, createItem(Material.BARRIER, "§c§lNicht verfügbar", "",
                "§7Preis für §e" + symbol + " §7konnte nicht geladen werden.", "§7Bitte später erneut versuchen."));
            inv.setItem(18, createItem(Material.ARROW, "§7« §cZurück"));
            player.openInventory(inv);
            return;
        }

        // Calculate value
        double marketValue = price > 0 ? shares * price : 0;

        // Info
        inv.setItem(4, createItem(Material.BOOK,
            "§3§lInfo",
            "",
            "§7Deine Stückzahl: §e" + CompactNumbers.formatPrecise(shares),
            "§7Wert aktuell: §a" + wallet.getStockFetcher().formatPrice(marketValue),
            "",
            "§7Wähle einen Prozentsatz zum Verkaufen."
        ));

        // Percentage buttons
        double[] percentages = {0.25, 0.50, 0.75, 1.00};
        String[] labels = {"25%", "50%", "75%", "100%"};
        // The percentage buttons use slots 10–12 and 14, leaving slot 13 to the filler as on the
        // buy screen.
        int[] slots = {10, 11, 12, 14};

        // acct cannot be null here: a null account gives zero shares, and that case has already
        // returned.
        double avgCost = acct.getStockCostPerShare(symbol);
        for (int i = 0; i < percentages.length; i++) {
            // Example: holding 8 shares, the 25% button sells 2; at a price of 60 the gross is 120
            // and the fee is taken off it. With an entry cost of 50 the cost basis is 100, so the
            // P/L is +20, or 20.00%.
            double sellShares = shares * percentages[i];
            double grossValue = sellShares * price;
            double fee = fees.calculateFee(grossValue);
            double netValue = grossValue - fee;
            // Without an entry cost the cost basis and percentage stay at zero, and the lore
            // prints a dash instead of a profit figure.
            double costBasis = avgCost > 0 ? avgCost * sellShares : 0;
            double pnlVal = grossValue - costBasis;
            double pnlPct = costBasis > 0 ? (pnlVal / costBasis) * 100 : 0;
            String pnlColor = pnlVal >= 0 ? "§a" : "§c";
            String pnlSign = pnlVal >= 0 ? "+" : "-";

            ItemStack item = createItem(Material.REDSTONE,
                "§c§lVerkaufe " + labels[i],
                "",
                "§7Anteile: §e" + CompactNumbers.formatPrecise(sellShares),
                "§7Wert: §a" + wallet.getStockFetcher().formatPrice(grossValue) + " §8(" + CompactNumbers.formatAbbreviated(grossValue) + ")",
                (avgCost > 0
                    ? "§7P/L: " + pnlColor + pnlSign + wallet.getStockFetcher().formatPrice(Math.abs(pnlVal)) + " §8(" + pnlColor + String.format(Locale.US, "%.2f", Math.abs(pnlPct)) + "%§8)"
                    : "§7P/L: §8-"),
                "§7Gebühr: §c" + wallet.getStockFetcher().formatPrice(fee) + " " + FeeCalculator.feeLabel(),
                "§7Erhältst: §a" + wallet.getStockFetcher().formatPrice(netValue),
                "",
                "§7Klicke zum Verkaufen"
            );

            inv.setItem(slots[i], item);
        }

        // Input options
        inv.setItem(22, createItem(Material.ANVIL,
            "§e§lBetrag eingeben §8($)",
            "",
            "§7Verkaufe für einen §aUSD-Betrag."
        ));

        // Slot 22 holds the dollar-amount input and slot 23 the share-count input, next to the
        // percentage row.
        inv.setItem(23, createItem(Material.COMPARATOR,
            "§b§lAnzahl eingeben §8(Shares)",
            "",
            "§7Verkaufe eine genaue §bAnzahl Anteile.",
            "§8z.B. §73.5 Shares",
            "",
            "§7Klicke zum Eingeben"
        ));

        inv.setItem(18, createItem(Material.ARROW, "§7« §cZurück"));

        // Fill empty slots
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) inv.setItem(i, filler);
        }

        player.openInventory(inv);
    }

    /**
     * Helper: Creates an item with name and lore.
     */
    private static ItemStack createItem(Material material, String name, String... lore) {
        // The name, lore and flags are applied only when the item has meta. An empty lore list
        // leaves the lore unset, and every item gets its attribute and enchant tooltips hidden,
        // which the glowing items rely on.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null && lore.length > 0) {
                List<String> loreList = new ArrayList<>();
                for (String line : lore) {
                    loreList.add(line);
                }
                meta.setLore(loreList);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Creates a colored balance display item
     */
    private ItemStack createBalanceItem(double balance) {
        // The balance is formatted with the crypto fetcher's formatPrice. An abbreviation is added
        // only from 1000 up: 1500 shows the full value plus the short form, while 999.99 shows the
        // full value alone. A hidden enchant makes the star glow.
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§6§lWallet §8• §eGuthaben");
            List<String> lore = new ArrayList<>();
            lore.add("§7Dein aktuelles Guthaben:");
            String fullPrice = wallet.getCryptoFetcher().formatPrice(balance);
            String abbreviated = CompactNumbers.formatAbbreviated(balance);
            if (balance >= 1000) {
                lore.add("§a" + fullPrice + " §8(" + abbreviated + ")");
            } else {
                lore.add("§a" + fullPrice);
            }
            lore.add("");
            lore.add("§8Info: Wird für Trading genutzt");
            meta.setLore(lore);
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            item.setItemMeta(meta);
        }
        return item;
    }
}
