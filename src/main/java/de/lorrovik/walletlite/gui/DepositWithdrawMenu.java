/*
 * Builds two 27-slot chest menus with preset amounts for moving money from the server economy into
 * a player's wallet balance and back out. Each open method creates a new inventory through
 * MenuTitles and reads the player's WalletAccount through the plugin. It then places the preset,
 * custom-entry, all and back items, fills every slot still empty with grey glass, and opens the
 * inventory. The deposit menu judges presets against the economy balance, the withdraw menu
 * against the wallet balance, and both show the wallet balance in slot 8. The shown methods only
 * render items and change no balance.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Menus for moving money between the server economy and the trading wallet. Both use 27 slots,
 * with presets in slots 10 to 15, custom entry at 4, "all" at 16 and back at 22.
 */
public final class DepositWithdrawMenu {

    /**
     * Gives access to player data, the economy and getCryptoFetcher, whose formatPrice formats
     * every amount shown in these menus.
     */
    private final CoinWallet plugin;

    public DepositWithdrawMenu(CoinWallet plugin) {
        this.plugin = plugin;
    }

    /** Einzahlen-Menü */
    public final void openDepositMenu(Player p) {
        Inventory inv = MenuTitles.createInventory(27, MenuTitles.depositTitle(), MenuTitles.depositTitleLegacy());

        // Slot 8 shows the wallet balance here too, although the deposit presets below are judged
        // against the economy balance.
        WalletAccount acc = plugin.getPlayerDataManager().getPlayerData(p);
        inv.setItem(8, createBalanceItem(acc.walletBalance));

        // A deposit takes money from the server economy, so that balance decides which presets are
        // shown as affordable and whether the all item appears.
        double balance = plugin.getEconomy().getBalance(p);

        // The slot counter advances on both branches, so an unaffordable amount keeps its place as
        // a grey dye instead of shifting later presets left. With an economy balance of 300, for
        // example, 10, 50 and 100 show as lime dyes and 500, 1000 and 5000 as grey.
        double[] amounts = {10, 50, 100, 500, 1000, 5000};
        int slot = 10;

        for (double amount : amounts) {
            // The comparison is inclusive, so a balance of exactly 100 still shows the 100 preset
            // as affordable.
            if (balance >= amount) {
                // Hat genug Geld
                inv.setItem(slot, createItem(
                        Material.LIME_DYE,
                        "§a§lEinzahlen: §e" + plugin.getCryptoFetcher().formatPrice(amount),
                        "",
                        "§7Deine Balance: §a" + plugin.getCryptoFetcher().formatPrice(balance),
                        "",
                        "§7Klicke zum Einzahlen"
                ));
            } else {
                // Nicht genug Geld
                inv.setItem(slot, createItem(
                        Material.GRAY_DYE,
                        "§c§lEinzahlen: §7" + plugin.getCryptoFetcher().formatPrice(amount),
                        "",
                        "§c§lNicht genug Geld!",
                        "§7Deine Balance: §c" + plugin.getCryptoFetcher().formatPrice(balance),
                        "",
                        "§7Du brauchst mehr Geld"
                ));
            }
            slot++;
        }

        inv.setItem(4, createItem(
                Material.ANVIL,
                "§e§lBetrag eingeben",
                "",
                "§7Gib einen eigenen Betrag",
                "§7im Chat ein (z.B. §a1000§7)",
                "",
                "§8Abbrechen: §ccancel"
        ));

        // With a zero or negative balance the all item is left out, and the filler pass below
        // turns slot 16 into glass.
        if (balance > 0) {
            inv.setItem(16, createItem(
                    Material.GOLD_INGOT,
                    "§6§lALLES Einzahlen",
                    "",
                    "§7Deine Balance: §a" + plugin.getCryptoFetcher().formatPrice(balance),
                    "",
                    "§7Zahle alles auf deine Wallet ein"
            ));
        }

        inv.setItem(22, createItem(Material.ARROW, "§c§l« Zurück", "§7Zurück zum Hauptmenü"));

        // This pass has to run after every real item is placed, because it fills only slots that
        // are still null. An item set after it would replace glass, but a slot left out on
        // purpose, such as 16, must already be empty when this runs.
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, filler);
            }
        }

        p.openInventory(inv);
    }

    /** Auszahlen-Menü */
    public final void openWithdrawMenu(Player p) {
        Inventory inv = MenuTitles.createInventory(27, MenuTitles.withdrawTitle(), MenuTitles.withdrawTitleLegacy());

        WalletAccount acc = plugin.getPlayerDataManager().getPlayerData(p);
        inv.setItem(8, createBalanceItem(acc.walletBalance));

        // Withdrawals come out of the wallet, so presets and the all item are judged against the
        // same wallet balance that slot 8 shows.
        double balance = acc.walletBalance;

        double[] amounts = {10, 50, 100, 500, 1000, 5000};
        int slot = 10;

        for (double amount : amounts) {
            if (balance >= amount) {
                // Hat genug Geld
                inv.setItem(slot, createItem(
                        Material.RED_DYE,
                        "§c§lAuszahlen: §e" + plugin.getCryptoFetcher().formatPrice(amount),
                        "",
                        "§7Wallet-Balance: §a" + plugin.getCryptoFetcher().formatPrice(balance),
                        "",
                        "§7Klicke zum Auszahlen"
                ));
            } else {
                // Nicht genug Geld
                inv.setItem(slot, createItem(
                        Material.GRAY_DYE,
                        "§c§lAuszahlen: §7" + plugin.getCryptoFetcher().formatPrice(amount),
                        "",
                        "§c§lNicht genug Geld!",
                        "§7Wallet-Balance: §c" + plugin.getCryptoFetcher().formatPrice(balance),
                        "",
                        "§7Du brauchst mehr Geld auf der Wallet"
                ));
            }

            inv.setItem(4, createItem(
                    Material.ANVIL,
                    "§e§lBetrag eingeben",
                    "",
                    "§7Gib einen eigenen Betrag",
                    "§7im Chat ein (z.B. §a1000§7)",
                    "",
                    "§8Abbrechen: §ccancel"
            ));
            slot++;
        }

        // Same rule as the deposit menu: no all item, and glass in slot 16, when the wallet holds
        // nothing.
        if (balance > 0) {
            inv.setItem(16, createItem(
                    Material.GOLD_INGOT,
                    "§6§lALLES Auszahlen",
                    "",
                    "§7Wallet-Balance: §a" + plugin.getCryptoFetcher().formatPrice(balance),
                    "",
                    "§7Zahle alles von deiner Wallet aus"
            ));
        }

        inv.setItem(22, createItem(Material.ARROW, "§c§l« Zurück", "§7Zurück zum Hauptmenü"));

        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) {
                inv.setItem(i, filler);
            }
        }

        p.openInventory(inv);
    }

    /**
     * When the material has no ItemMeta, the plain stack is returned without a name or lore. Lore
     * is set only when at least one line is passed, and empty strings act as spacer lines between
     * groups.
     */
    private static ItemStack createItem(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore.length > 0) {
                List<String> loreList = new ArrayList<>();
                for (String line : lore) {
                    loreList.add(line);
                }
                meta.setLore(loreList);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The enchantment is added and then hidden with HIDE_ENCHANTS, so the star shows the
     * enchantment glint without an enchantment line in its tooltip.
     */
    private ItemStack createBalanceItem(double balance) {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName("§6§lWallet §8• §eGuthaben");

            List<String> lore = new ArrayList<>();
            lore.add("§7Aktuell verfügbar:");
            lore.add("§a" + plugin.getCryptoFetcher().formatPrice(balance));
            lore.add("");
            lore.add("§8(Trading-Balance)");

            meta.setLore(lore);
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);

            item.setItemMeta(meta);
        }

        return item;
    }
}
