/*
 * Builds and opens a 27-slot confirmation view for depositing a player's whole economy balance.
 * When the player has a WalletAccount, slot 8 shows its trading balance. Slot 11 holds a glowing
 * confirm item labelled with the economy balance, slot 15 a cancel item, and every other slot gray
 * glass. The method only shows these amounts and moves no money itself.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class DepositConfirmMenu {

    private final CoinWallet wallet;

    public DepositConfirmMenu(CoinWallet wallet) {
        this.wallet = wallet;
    }

    /**
     * Open the confirmation menu for "Deposit All"
     */
    public final void openDepositConfirmMenu(Player player) {
        Inventory inv = MenuTitles.createInventory(
                27,
                MenuTitles.depositAllTitle(),
                MenuTitles.depositAllTitleLegacy()
        );

        // Guthaben-Anzeige (Slot 8)
        WalletAccount account = wallet.getPlayerDataManager().getPlayerData(player);
        // Without account data the balance slot stays empty and later gets glass like any other
        // gap.
        if (account != null) {
            double walletBal = account.walletBalance;
                ItemStack balItem = new ItemStack(Material.NETHER_STAR);
                ItemMeta bm = balItem.getItemMeta();
                if (bm != null) {
                    bm.setDisplayName("§6§lWallet §8• §eGuthaben");
                    List<String> lore = new ArrayList<>();
                    lore.add("§7Aktuell verfügbar:");
                    lore.add("§a" + wallet.getCryptoFetcher().formatPrice(walletBal));
                    lore.add("");
                    lore.add("§8(Trading-Balance)");
                    bm.setLore(lore);
                    balItem.setItemMeta(bm);
                }
            inv.setItem(8, balItem);
        }

        // Confirm button
        double vaultBal = wallet.getEconomy().getBalance(player);
        ItemStack confirm = buildItem(
                Material.LIME_CONCRETE,
                "§a§lBestätigen",
                "",
                "§7Du zahlst folgende Summe ein:",
                "§a" + wallet.getCryptoFetcher().formatPrice(vaultBal),
                "",
                "§8Dies kann nicht rückgängig gemacht werden."
        );
        // Glitzer-Effekt durch Enchantment
        ItemMeta cMeta = confirm.getItemMeta();
        if (cMeta != null) {
            // The enchantment makes the client draw the glint, and hiding enchants keeps its line
            // out of the tooltip; the true argument skips the level restriction check.
            cMeta.addEnchant(Enchantment.UNBREAKING, 1, true);
            cMeta.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS);
            confirm.setItemMeta(cMeta);
        }
        inv.setItem(11, confirm);

        // Cancel button
        inv.setItem(15, buildItem(
                Material.RED_CONCRETE,
                "§c§lAbbrechen",
                "",
                "§7Zurück zur Einzahlen-GUI"
        ));

        // Glass panes
        ItemStack glass = buildItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < inv.getSize(); i++) {
            if (inv.getItem(i) == null) inv.setItem(i, glass);
        }

        player.openInventory(inv);
    }

    private static ItemStack buildItem(Material mat, String name, String... loreLines) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            // Lore lines are copied in order, with empty strings kept as spacer lines; unlike the
            // alerts menu helper, this one adds no item flags.
            if (loreLines.length > 0) {
                List<String> lore = new ArrayList<>();
                for (String line : loreLines) lore.add(line);
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}
