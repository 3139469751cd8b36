/*
 * Renders the trading menus: a 54-slot overview of every enabled coin in the crypto config, and
 * 27-slot buy and sell menus for one symbol. Each method builds a new inventory through MenuTitles
 * and reads prices from getCryptoFetcher. It reads holdings and average entry cost from the
 * player's WalletAccount and prices each preset through the one FeeCalculator this object owns. It
 * then fills leftover slots with glass and opens the inventory. When a symbol has no positive
 * price, the overview shows a barrier for that coin, and the buy and sell menus show only a notice
 * and a back arrow. Price history supplies the sparkline, data age and change line on the
 * overview.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import java.math.BigDecimal;
import java.math.RoundingMode;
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

public final class TradeMenu {

    private final CoinWallet plugin;
    /**
     * Created once per TradeMenu and used by both the buy and sell menus, so every preset is
     * priced by the same fee rules.
     */
    private final FeeCalculator fees;

    public TradeMenu(CoinWallet plugin) {
        this.plugin = plugin;
        this.fees = new FeeCalculator(plugin);
    }

    /** Hauptmenü Trading (Kaufen/Verkaufen) */
    public final void openMainMenu(Player p) {
        Inventory inv = MenuTitles.createInventory(54, MenuTitles.cryptoTitle(), MenuTitles.cryptoTitleLegacy());
        WalletAccount acc = plugin.getPlayerDataManager().getPlayerData(p);

        // Balance-Anzeige oben
        inv.setItem(8, createBalanceItem(acc.walletBalance));

        // The supplier reads only the top-level symbol names of the cryptocurrencies section
        // (getKeys(false) skips nested keys). The result is obtained through StaticCache under the
        // key crypto.keys instead of being read from the section on every open.
        Set<String> coins = StaticCache.getOrCompute("crypto.keys",
                () -> plugin.getCryptoConfig().getConfigurationSection("cryptocurrencies").getKeys(false));

        int slot = 10;
        for (String symbol : coins) {
            // Disabled coins are skipped before the slot counter moves, so they leave no gaps in
            // the grid.
            if (!plugin.getCryptoConfig().getBoolean("cryptocurrencies." + symbol + ".enabled")) continue;

            String name = plugin.getCryptoConfig().getString("cryptocurrencies." + symbol + ".name");
            // Missing color and icon entries fall back to white text and a gold ingot.
            String color = plugin.getCryptoConfig().getString("cryptocurrencies." + symbol + ".color", "§f");
            String iconName = plugin.getCryptoConfig().getString("cryptocurrencies." + symbol + ".icon", "GOLD_INGOT");

            double balance = acc.getCryptoBalance(symbol);
            double price = plugin.getCryptoFetcher().getPrice(symbol);
            // Value is held coins times the current price, for example 0.5 coins at 60000 gives
            // 30000.
            double value = balance * price;

            Material icon;
            try {
                // Material.valueOf throws IllegalArgumentException for a name that matches no
                // constant, so a misspelled icon in the config shows a gold ingot instead of
                // breaking the menu. The icon is used only on the branch where a price is
                // available.
                icon = Material.valueOf(iconName);
            } catch (IllegalArgumentException e) {
                icon = Material.GOLD_INGOT;
            }

            // Preis nicht verfügbar: Barriere statt Werten anzeigen
            ItemStack item;
            // A zero or negative price is treated as having no price at all, so no balance, value
            // or P/L is computed from it.
            if (price <= 0) {
                item = createItem(
                        Material.BARRIER,
                        color + "§l✦ " + name + " " + color + "§l✦",
                        "§7Symbol: §e" + symbol,
                        "",
                        "§cPreis gerade nicht verfügbar",
                        "§7Bitte kurz warten..."
                );
            } else {
            	// Trend-Sparkline und Alter der Daten
            	String spark = plugin.getPriceHistory().sparkline(symbol, price);
            	String ageLabel = plugin.getPriceHistory().ageLabel(symbol);
            	// Trend-Wert (Δ) im Standard-Zeitraum
            	String trDefault = "§7Δ (" + WalletGuiListener.defaultFilter().label + "): ";
            	PriceHistory.PriceChange ch =
            			plugin.getPriceHistory().changeSince(symbol, WalletGuiListener.defaultFilter(), price);
            	// No recorded change gives a grey dash. Otherwise the sign is chosen from delta
            	// and written separately, and the absolute delta and percent are formatted.
            	// Locale.US keeps a decimal point in the percentage whatever the server locale is.
            	String trVal = (ch == null) ? "§8—"
            			: (ch.delta >= 0 ? "§a" : "§c")
                      + (ch.delta >= 0 ? "+" : "-") + plugin.getCryptoFetcher().formatPrice(Math.abs(ch.delta))
                      + " §8(" + (ch.delta >= 0 ? "§a" : "§c")
                      + String.format(Locale.US, "%.2f", Math.abs(ch.percent)) + "%§8)";

            	// Durchschnittlicher Kaufpreis (Entry) und offener P/L auf dem Bestand
            	double entry = acc.getCryptoCostPerUnit(symbol);
            	String entryLine = entry > 0 ? "§7Entry Ø: §e" + plugin.getCryptoFetcher().formatPrice(entry)
            	        : "§7Entry Ø: §8-";
            	String plLine;
            	// P/L needs held coins and a known entry price, and the check on entry also keeps
            	// the percentage from dividing by zero. With entry 100, balance 2 and price 150:
            	// cost 200, P/L 300 − 200 = +100, shown as 50.00%.
            	if (balance > 0 && price > 0 && entry > 0) {
            	    double cost = entry * balance;
            	    double pl = (price * balance) - cost;
            	    double plPct = (pl / cost) * 100.0;
            	    String plC = pl >= 0 ? "§a" : "§c";
            	    plLine = "§7P/L:     " + plC + (pl >= 0 ? "+" : "-") + plugin.getCryptoFetcher().formatPrice(Math.abs(pl))
            	            + " §8(" + plC + String.format(Locale.US, "%.2f", Math.abs(plPct)) + "%§8)";
            	} else {
            	    plLine = "§7P/L:     §8-";
            	}

            	item = createItem(icon,
                        color + "§l✦ " + name + " " + color + "§l✦",
                        "§7Symbol: §e" + symbol,
                        "",
                        "§7Balance: §e" + CompactNumbers.formatCompact(balance) + " " + symbol,
                        "§7Preis:   §a" + plugin.getCryptoFetcher().formatPrice(price),
                        "§7Trend:   " + (spark != null ? spark : "§8—") + " §8(" + ageLabel + ")",
                        trDefault + trVal,
                        entryLine,
                        plLine,
                        "§7Wert:    §a" + plugin.getCryptoFetcher().formatPrice(value)
                                + " §8(" + CompactNumbers.formatAbbreviated(value) + ")",
                        "",
                        "§aLinksklick: §7Kaufen",
                        "§cRechtsklick: §7Verkaufen"
                );
            }
            // Coins are placed in columns 1 to 7 of the grid: after slot 16 the counter jumps to
            // 19, after 25 to 28 and after 34 to 37. This skips the left and right border columns,
            // so the eighth coin lands in 19 and the fifteenth in 28.
            inv.setItem(slot, item);

            slot++;
            if (slot == 17) slot = 19;
            if (slot == 26) slot = 28;
            if (slot == 35) slot = 37;
        }

        // Slot 49 is the bottom row's middle in the 54-slot layout.
        inv.setItem(49, createItem(Material.ARROW, "§c§l« Zurück", "§7Zurück zum Hauptmenü"));

        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) inv.setItem(i, filler);
        }

        p.openInventory(inv);
    }

    /** Kauf-Menü (mit MIN_TOTAL_USD-Filter) */
    public final void openBuyMenu(Player p, String symbol) {
        Inventory inv = MenuTitles.createInventory(27, MenuTitles.buyTitle(symbol), MenuTitles.buyTitleLegacy(symbol));

        double price = plugin.getCryptoFetcher().getPrice(symbol);
        // Without a price no preset can be computed, so the menu opens with only a notice in the
        // centre and the back arrow in slot 18.
        if (price <= 0) {
            inv.setItem(13, createItem(
                    Material.BARRIER,
                    "§c§lNicht verfügbar",
                    "",
                    "§7Preis für §e" + symbol + " §7konnte nicht geladen werden.",
                    "§7Bitte später erneut versuchen."
            ));
            inv.setItem(18, createItem(Material.ARROW, "§c§l⬅ Zurück", "", "§7Zurück zur Übersicht"));
            fillEmptySlots(inv);
            p.openInventory(inv);
            return;
        }

        // USD-Vorschläge
        double[] usdAmounts = {10, 100, 1000, 5000, 10000};
        int slot = 10;
        for (double usd : usdAmounts) {
            // Coin count for a fixed dollar amount. The value from calculateFee is added on top, so
            // the total is above the preset.
            double coins = usd / price;
            // With usd 100 and price 50000 the player gets 0.002 coins. Whatever calculateFee
            // returns is added on top, so the total shown exceeds the preset.
            double fee = fees.calculateFee(usd);
            double total = usd + fee;

            inv.setItem(slot, createItem(
                    Material.GOLD_NUGGET,
                    "§a§lKaufe für §e$" + (int) usd,
                    "",
                    "§7Erhältst: §e" + CompactNumbers.formatCompact(coins) + " " + symbol,
                    "§7Preis/Einheit: §e" + plugin.getCryptoFetcher().formatPrice(price),
                    "§7Gebühr: §c" + plugin.getCryptoFetcher().formatPrice(fee) + " " + FeeCalculator.feeLabel(),
                    "§7Gesamt: §c" + plugin.getCryptoFetcher().formatPrice(total) + " §8(" + CompactNumbers.formatAbbreviated(total) + ")",
                    "",
                    "§7Klicke zum Kaufen"
            ));
            slot++;
        }

        // Coin-Vorschläge (MIN_TOTAL_USD filter)
        // Schwelle (trading.min_total_usd) für die Coin-Stückelung
        final double MIN_TOTAL_USD = plugin.getConfig().getDouble("trading.min_total_usd", 1.0);

        double[] coinAmounts;
        if (price <= 0) {
            // Because the method has already returned for a non-positive price, this branch is not
            // reached on the shown paths.
            coinAmounts = new double[] {1};
        } else if ("BTC".equalsIgnoreCase(symbol)) {
            // Only fixed BTC sizes whose dollar value reaches the threshold are kept. At a price
            // of 60000 and threshold 1, all four are kept, since even 0.001 is worth 60. If none
            // qualify, a single rounded-up amount that reaches the threshold is used, so at least
            // one preset always appears.
            double[] btcAmounts = {0.001, 0.01, 0.1, 1.0};
            ArrayList<Double> filtered = new ArrayList<>();
            for (double amount : btcAmounts) {
                if (amount * price >= MIN_TOTAL_USD) filtered.add(amount);
            }
            if (filtered.isEmpty()) {
                filtered.add(roundToNiceValue(MIN_TOTAL_USD / price));
            }
            coinAmounts = filtered.stream().mapToDouble(x -> x).toArray();
        } else {
            // For other coins the threshold in coins is rounded up to a nice value and multiplied.
            // At price 0.15 and threshold 1: 1 / 0.15 ≈ 6.67 rounds to 10, giving 10, 20, 50, 100
            // and 200 coins.
            double base = roundToNiceValue(MIN_TOTAL_USD / price);
            double[] mult = {1, 2, 5, 10, 20};
            coinAmounts = new double[mult.length];
            for (int i = 0; i < mult.length; i++) {
                coinAmounts[i] = base * mult[i];
            }
        }

        // Coin presets use the second row starting at slot 19: four slots at most for BTC, five
        // for other coins.
        slot = 19;
        for (double coins : coinAmounts) {
            double usd = coins * price;
            double fee = fees.calculateFee(usd);
            double total = usd + fee;

            // BigDecimal.valueOf goes through the double's shortest decimal form, so 0.005 stays
            // 0.005 and does not gain binary noise. Digits past eight places are cut off rather
            // than rounded, and toPlainString keeps a stripped 10 from printing as 1E+1.
            String coinsFormatted = BigDecimal.valueOf(coins)
                    .setScale(8, RoundingMode.DOWN)
                    .stripTrailingZeros()
                    .toPlainString();
            // Rounding a tiny negative value down can leave a negative zero, which is shown as 0
            // instead.
            if (coinsFormatted.equals("-0")) coinsFormatted = "0";

            inv.setItem(slot, createItem(
                    Material.GOLD_NUGGET,
                    "§a§lKaufe §e" + coinsFormatted.replace('.', ',') + " " + symbol,
                    "",
                    "§7Preis: §c" + plugin.getCryptoFetcher().formatPrice(usd),
                    "§7Gebühr: §c" + plugin.getCryptoFetcher().formatPrice(fee) + " " + FeeCalculator.feeLabel(),
                    "§7Gesamt: §c" + plugin.getCryptoFetcher().formatPrice(total) + " §8(" + CompactNumbers.formatAbbreviated(total) + ")",
                    "",
                    "§7Klicke zum Kaufen"
            ));
            slot++;
        }

        // Slots 8 and 7 hold the free-entry options, for a dollar amount and for an exact coin
        // count.
        inv.setItem(8, createItem(
                Material.OAK_SIGN,
                "§e§lBetrag eingeben §8($)",
                "",
                "§7Kaufe für einen §aUSD-Betrag.",
                "",
                "§7Klicke zum Eingeben"
        ));

        inv.setItem(7, createItem(
                Material.COMPARATOR,
                "§b§lAnzahl eingeben §8(Coins)",
                "",
                "§7Kaufe eine genaue §bCoin-Anzahl.",
                "§8z.B. §70,5 BTC §8oder §71000 DOGE",
                "",
                "§7Klicke zum Eingeben"
        ));

        inv.setItem(18, createItem(Material.ARROW, "§c§l⬅ Zurück", "", "§7Zurück zur Übersicht"));

        fillEmptySlots(inv);
        p.openInventory(inv);
    }

    /** Verkauf-Menü */
    public final void openSellMenu(Player p, String symbol) {
        Inventory inv = MenuTitles.createInventory(27, MenuTitles.sellTitle(symbol), MenuTitles.sellTitleLegacy(symbol));
        WalletAccount acc = plugin.getPlayerDataManager().getPlayerData(p);
        inv.setItem(8, createBalanceItem(acc.walletBalance));

        double balance = acc.getCryptoBalance(symbol);
        double price = plugin.getCryptoFetcher().getPrice(symbol);

        // With no holdings the method sends a chat message and returns before opening anything.
        // The inventory built above is discarded.
        if (balance <= 0) {
            p.sendMessage(plugin.getPrefix() + "§cDu besitzt kein " + symbol + "!");
            return;
        }
        // Without a price no sale can be valued, so only a notice and the back arrow are shown, as
        // in the buy menu.
        if (price <= 0) {
            inv.setItem(13, createItem(Material.BARRIER, "§c§lNicht verfügbar", "",
                    "§7Preis für §e" + symbol + " §7konnte nicht geladen werden.", "§7Bitte später erneut versuchen."));
            inv.setItem(18, createItem(Material.ARROW, "§c§l⬅ Zurück", "", "§7Zurück zur Übersicht"));
            fillEmptySlots(inv);
            p.openInventory(inv);
            return;
        }

        // The four shares fill slots 10 to 13, and labels is matched to percentages by index, so
        // both arrays must keep the same length and order.
        double[] percentages = {0.25, 0.50, 0.75, 1.00};
        String[] labels = {"25%", "50%", "75%", "100%"};

        int slot = 10;
        double entryCost = acc.getCryptoCostPerUnit(symbol);
        for (int i = 0; i < percentages.length; i++) {
            // With a balance of 2 and price 150, the 25% preset sells 0.5 coins worth 75. The fee
            // is subtracted here rather than added, so the player receives less than the shown
            // value.
            double coins = balance * percentages[i];
            double usd = coins * price;
            double fee = fees.calculateFee(usd);
            double finalUsd = usd - fee;

            // P/L für diesen Verkaufsanteil gegen den durchschnittlichen Kaufpreis
            String plLine;
            // The cost basis covers only the part being sold. With entry 100, 0.5 coins cost 50,
            // so selling for 75 shows a P/L of +25 (50.00%). Requiring cost > 0 keeps the
            // percentage from dividing by zero.
            double cost = entryCost * coins;
            if (entryCost > 0 && usd > 0 && cost > 0) {
                double pl = usd - cost;
                double plPct = (pl / cost) * 100.0;
                String plC = pl >= 0 ? "§a" : "§c";
                plLine = "§7P/L: " + plC + (pl >= 0 ? "+" : "-") + plugin.getCryptoFetcher().formatPrice(Math.abs(pl))
                        + " §8(" + plC + String.format(Locale.US, "%.2f", Math.abs(plPct)) + "%§8)";
            } else {
                plLine = "§7P/L: §8-";
            }

            inv.setItem(slot, createItem(
                    Material.GOLD_NUGGET,
                    "§c§lVerkaufe " + labels[i],
                    "",
                    "§7Menge: §e" + String.format("%.8f", coins) + " " + symbol,
                    "§7Wert: §a" + plugin.getCryptoFetcher().formatPrice(usd) + " §8(" + CompactNumbers.formatAbbreviated(usd) + ")",
                    plLine,
                    "§7Gebühr: §c" + plugin.getCryptoFetcher().formatPrice(fee) + " " + FeeCalculator.feeLabel(),
                    "§7Erhältst: §a" + plugin.getCryptoFetcher().formatPrice(finalUsd),
                    "",
                    "§7Klicke zum Verkaufen"
            ));
            slot++;
        }

        // Slots 15 and 16 offer free entry by dollar amount and by coin count, right after the
        // four percentage presets.
        inv.setItem(15, createItem(
                Material.OAK_SIGN,
                "§e§lBetrag eingeben §8($)",
                "",
                "§7Verkaufe für einen §aUSD-Betrag.",
                "",
                "§7Klicke zum Eingeben"
        ));

        inv.setItem(16, createItem(
                Material.COMPARATOR,
                "§b§lAnzahl eingeben §8(Coins)",
                "",
                "§7Verkaufe eine genaue §bCoin-Anzahl.",
                "§8z.B. §70.5 BTC§8, §71000 DOGE",
                "",
                "§7Klicke zum Eingeben"
        ));

        inv.setItem(18, createItem(Material.ARROW, "§c§l⬅ Zurück", "", "§7Zurück zur Übersicht"));

        fillEmptySlots(inv);
        p.openInventory(inv);
    }

    /**
     * Rounds a positive value up to 1, 2, 5 or 10 times its power of ten. For 0.0034: log10 ≈
     * −2.47 floors to −3, so p = 0.001, n = 3.4 rounds up to 5 and the result is 0.005. Zero or
     * negative input returns 1.
     */
    private static double roundToNiceValue(double value) {
        if (value <= 0) return 1;
        double p = Math.pow(10, Math.floor(Math.log10(value)));
        double n = value / p;
        double niceN = (n <= 1) ? 1 : (n <= 2 ? 2 : (n <= 5 ? 5 : 10));
        return niceN * p;
    }

    /**
     * Must be called after every real item is placed, since it fills only slots that are still
     * null.
     */
    private static void fillEmptySlots(Inventory inv) {
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) inv.setItem(i, filler);
        }
    }

    /**
     * Unlike the copy in DepositWithdrawMenu, null lines are dropped here, so a caller can pass an
     * optional lore line as null to leave it out.
     */
    private static ItemStack createItem(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore.length > 0) {
                // null-Zeilen werden übersprungen
                List<String> loreList = new ArrayList<>();
                for (String line : lore) {
                    if (line != null) loreList.add(line);
                }
                meta.setLore(loreList);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Same glint trick as the deposit menu: the Unbreaking enchantment is hidden, so only the
     * shimmer shows. The lore text here differs from that copy.
     */
    private ItemStack createBalanceItem(double balance) {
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
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            item.setItemMeta(meta);
        }
        return item;
    }
}
