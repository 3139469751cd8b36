/*
 * Builds an inventory item of a given material with a display name and optional lore lines, as a
 * static helper that needs no instance.
 */
package de.lorrovik.walletlite.gui;

import de.lorrovik.coinwallet.CoinWallet;

import java.util.ArrayList;
import java.util.List;

public final class ItemBuilder {
  private final CoinWallet wallet;

  public ItemBuilder(CoinWallet wallet) {
    this.wallet = wallet;
  }

  public static org.bukkit.inventory.ItemStack createItem(org.bukkit.Material material, String name, String... lore) {
    org.bukkit.inventory.ItemStack it = new org.bukkit.inventory.ItemStack(material);
    org.bukkit.inventory.meta.ItemMeta meta = it.getItemMeta();
    if (meta != null) {
      meta.setDisplayName(name);
      // With no lore arguments the lore is left unset rather than set to an empty list.
      if (lore.length > 0) {
        List<String> l = new ArrayList<>();
        for (String s : lore)
          l.add(s);
        meta.setLore(l);
      }
      it.setItemMeta(meta);
    }
    return it;
  }
}
